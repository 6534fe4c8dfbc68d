/*
 * Checks BasicDoseReading with the same pattern of tests as the dose rate tests but with dose UOM
 * types: each test constructs a new reading, calls updateValue one or more times, and asserts on
 * the rendered value and UOM or on hasReadingChanged. Input and output arrays are parallel and
 * indexed together by the loop counter, so they must keep the same length and order.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.DoseUOMType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicDoseReading;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test of the BasicDoseReading class
 */
public class BasicDoseReadingTest
{
    private static final String DOSE_ID = "Dose";
    
    /**
     * Ten inputs from 0.123 to 123,000,000, one power of ten apart.
     */
    private static final String[] DOSE_VALUES = {"0.123E0", "0.123E1", "0.123E2", "0.123E3",
                                                                "0.123E4", "0.123E5", "0.123E6", "0.123E7",
                                                                "0.123E8", "0.123E9"};
    
    /**
     * Default rendering without formatting: no trailing zeros, and from 1000 upward an exponent in
     * steps of three, e.g. 0.123E7 = 1,230,000 gives 1.23E+6.
     */
    private static final String[] DOSE_OUTVALUES = {"0.123UGY", "1.23UGY", "12.3UGY", "123UGY",
                                                                   "1.23E+3UGY", "12.3E+3UGY", "123E+3UGY", "1.23E+6UGY", 
                                                                   "12.3E+6UGY", "123E+6UGY"};
    
    /**
     * Expected rendering after updateScaleTest's formatting and ranges: three decimals, e.g.
     * 0.123E5 = 12,300 UGY in the middle range gives 1.230CGY.
     */
    private static final String[] DOSE_SCALE_OUTVALUES = {"0.123UGY", "1.230UGY", "12.300UGY", "123.000UGY",
                                                          "0.123CGY", "1.230CGY", "12.300CGY", "123.000CGY",
                                                          "12.300GY", "123.000GY"};
    
    public BasicDoseReadingTest()
    {
    }

    @Test
    /**
     * Simple update test
     */
    public void updateTest()
    {
        BasicDoseReading doseReading = new BasicDoseReading(DOSE_ID);
        for (int idx = 0; idx < DOSE_VALUES.length; idx++)
        {
            // getValue and getUOM are concatenated so one assertEquals checks both.
            doseReading.updateValue(DOSE_VALUES[idx], DoseUOMType.UGY, false);
            String valueAndUOM = doseReading.getValue() + doseReading.getUOM();
            Assert.assertEquals(DOSE_OUTVALUES[idx], valueAndUOM);
        }
    }
    
    @Test
    /**
     * Update with scaling test
     */
    public void updateScaleTest()
    {
        BasicDoseReading doseReading = new BasicDoseReading(DOSE_ID);
        // Sets the output to three decimals; each expected entry has them, such as 12.300.
        doseReading.setFormatting(1, 3);
        // Consecutive ranges cover 0 to 1000, 1000 to 10000000 and 10000000 to 1000000000 UGY; no
        // test input sits on a boundary, so which range owns an edge value is not exercised here.
        doseReading.setScaling(0.0E0, 1000.0E0 , DoseUOMType.UGY, DoseUOMType.UGY);
        // Inputs in this range are shown divided by 10000, e.g. 123,000 UGY becomes 12.300CGY.
        doseReading.setScaling(1000.0E0, 10000000.0E0 , DoseUOMType.UGY, DoseUOMType.CGY);
        // Inputs here are shown divided by 1,000,000, e.g. 123,000,000 UGY becomes 123.000GY.
        doseReading.setScaling(10000000.0E0, 1000000000.0E0 , DoseUOMType.UGY, DoseUOMType.GY);
        for (int idx = 0; idx < DOSE_VALUES.length; idx++)
        {
            doseReading.updateValue(DOSE_VALUES[idx], DoseUOMType.UGY, false);
            String valueAndUOM = doseReading.getValue() + doseReading.getUOM();
            Assert.assertEquals(DOSE_SCALE_OUTVALUES[idx], valueAndUOM);
        }
    }
    
    @Test
    /**
     * Test: Has test changed when UOM changes
     */
    public void hasReadingChangedUOMTest()
    {
        BasicDoseReading doseReading = new BasicDoseReading(DOSE_ID);
        // Trend is off so the assertions depend only on value and UOM.
        doseReading.activateTrendCalculation(false);
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        // Only the UOM type changes here, and that alone is expected to report a change.
        doseReading.updateValue("1.0", DoseUOMType.USV, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.USV, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
    }
    
    @Test
    /**
     * Test: Has test changed when value changes
     */
    public void hasReadingChangedValueTest()
    {
        BasicDoseReading doseReading = new BasicDoseReading(DOSE_ID);
        doseReading.activateTrendCalculation(false);
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        // The value changes with the UOM held, so a change is reported once, then not again for
        // the repeat.
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
    }

    @Test
    /**
     * Test: Has test changed when trend changes
     */
    public void hasReadingChangedTrendTest()
    {
        BasicDoseReading doseReading = new BasicDoseReading(DOSE_ID);
        // First run, trend off: after the first update, equal values never report a change.
        doseReading.activateTrendCalculation(false);
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        
        doseReading = new BasicDoseReading(DOSE_ID);
        // Second run on a fresh reading, so the earlier updates leave no history; with a trend
        // window of two, the third equal update of 1.0 and of 2.0 reports a change.
        doseReading.activateTrendCalculation(true);
        doseReading.setTrendWindowSize(2);
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("1.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertTrue(doseReading.hasReadingChanged());
        doseReading.updateValue("2.0", DoseUOMType.UGY, false);
        Assert.assertFalse(doseReading.hasReadingChanged());
    }

}
