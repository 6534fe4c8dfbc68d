/*
 * Checks that SensorType.valueOfNoCase maps a name to its constant regardless of letter case. Each
 * test method covers one constant with an all-lowercase, a mixed-case and an all-uppercase
 * spelling, asserting the same constant for all three.
 */
package test.bruhnNewtech.sensorserver.server;

import com.bruhnNewtech.sensorserver.server.SensorType;

import org.junit.Assert;
import org.junit.Test;

public class SensorTypeTest {

	private static final String NUC_LOWER = "nuc";
	private static final String CHEM_LOWER = "chem";
	private static final String BIO_LOWER = "bio";
	private static final String MET_LOWER = "met";
	private static final String EXPLOSIVE_LOWER = "explosive";
	private static final String GPS_LOWER = "gps";
	
	private static final String NUC_UPPER = "NUC";
	private static final String CHEM_UPPER = "CHEM";
	private static final String BIO_UPPER = "BIO";
	private static final String MET_UPPER = "MET";
	private static final String EXPLOSIVE_UPPER = "EXPLOSIVE";
	private static final String GPS_UPPER = "GPS";

	/**
	 * The mixed spellings put the capitals in different places, such as "chEM" versus "MeT", so a
	 * lookup that only handled a leading capital would fail some of them.
	 */
	private static final String NUC_MIXED = "Nuc";
	private static final String CHEM_MIXED = "chEM";
	private static final String BIO_MIXED = "bIO";
	private static final String MET_MIXED = "MeT";
	private static final String EXPLOSIVE_MIXED = "exPLOSIVE";
	private static final String GPS_MIXED = "GpS";
	
	@Test
	public void nucTest() {
		Assert.assertEquals("NUC lower", SensorType.NUC, SensorType.valueOfNoCase(NUC_LOWER));
		Assert.assertEquals("NUC mixed", SensorType.NUC, SensorType.valueOfNoCase(NUC_MIXED));
		Assert.assertEquals("NUC upper", SensorType.NUC, SensorType.valueOfNoCase(NUC_UPPER));
	}

	@Test
	public void chemTest() {
		Assert.assertEquals("CHEM lower", SensorType.CHEM, SensorType.valueOfNoCase(CHEM_LOWER));
		Assert.assertEquals("CHEM mixed", SensorType.CHEM, SensorType.valueOfNoCase(CHEM_MIXED));
		Assert.assertEquals("CHEM upper", SensorType.CHEM, SensorType.valueOfNoCase(CHEM_UPPER));
	}

	@Test
	public void bioTest() {
		Assert.assertEquals("BIO lower", SensorType.BIO, SensorType.valueOfNoCase(BIO_LOWER));
		Assert.assertEquals("BIO mixed", SensorType.BIO, SensorType.valueOfNoCase(BIO_MIXED));
		Assert.assertEquals("BIO upper", SensorType.BIO, SensorType.valueOfNoCase(BIO_UPPER));
	}

	@Test
	public void metTest() {
		Assert.assertEquals("MET lower", SensorType.MET, SensorType.valueOfNoCase(MET_LOWER));
		Assert.assertEquals("MET mixed", SensorType.MET, SensorType.valueOfNoCase(MET_MIXED));
		Assert.assertEquals("MET upper", SensorType.MET, SensorType.valueOfNoCase(MET_UPPER));
	}

	@Test
	public void explosiveTest() {
		Assert.assertEquals("EXPLOSIVE lower", SensorType.EXPLOSIVE, SensorType.valueOfNoCase(EXPLOSIVE_LOWER));
		Assert.assertEquals("EXPLOSIVE mixed", SensorType.EXPLOSIVE, SensorType.valueOfNoCase(EXPLOSIVE_MIXED));
		Assert.assertEquals("EXPLOSIVE upper", SensorType.EXPLOSIVE, SensorType.valueOfNoCase(EXPLOSIVE_UPPER));
	}

	/**
	 * This method covers the GPS constant, and its assertion messages say POSITION even though the
	 * input strings spell gps.
	 */
	@Test
	public void positionTest() {
		Assert.assertEquals("POSITION lower", SensorType.GPS, SensorType.valueOfNoCase(GPS_LOWER));
		Assert.assertEquals("POSITION mixed", SensorType.GPS, SensorType.valueOfNoCase(GPS_MIXED));
		Assert.assertEquals("POSITION upper", SensorType.GPS, SensorType.valueOfNoCase(GPS_UPPER));
	}
}
