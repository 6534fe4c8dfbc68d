/*
 * Checks a Modbus connection filter by building request frames byte by byte, passing them to the
 * filter, and comparing the reply frame it captures with a frame the test builds itself. A test
 * first calls setupFilter, which configures a subclass that swaps the real sender for one writing
 * into an in-memory stream, so getAndClearOutput can read the reply back. Register contents are
 * loaded by dispatching an XML update request, which goes to the sender's work queue and so needs
 * a pause before reading. Write tests also wait for the event the filter passes back and compare
 * it with a stored reference document.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.ModbusCRC16;
import com.bruhnNewtech.sensorserver.filter.connection.ModbusConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each test builds its own filter through setupFilter, and the base test class tears down the
 * pipes after each test.
 */
public class ModbusConnectionFilterTest extends BasicTestFilter {

	/**
	 * These patterns name attributes that change from run to run (ids, timestamps, message ids),
	 * so reference comparisons skip them; square brackets are escaped, and "." stands for any
	 * single index.
	 */
	public ModbusConnectionFilterTest() {
		super();
		standardIgnoreList = new ArrayList<String>();
		standardIgnoreList
				.add("//Broadcast/Payload\\[1\\]/SensorData\\[1\\]/@id");
		standardIgnoreList
				.add("//Broadcast/Payload\\[1\\]/SensorData\\[1\\]/@time");
		standardIgnoreList
				.add("//Broadcast/Payload\\[.\\]/SensorData\\[.\\]/Reading\\[.\\]/@time");
		standardIgnoreList.add("//Broadcast/@filterId");
		standardIgnoreList.add("//Broadcast/@time");
		standardIgnoreList.add("//Broadcast/@messageId");
	}

	/**
	 * The same instance that setupFilter registers with the base class, kept typed as the subclass
	 * so tests can call payLoadReady and getAndClearOutput on it directly.
	 */
	private ModbusConnectionFilterTest.TestModbusConnectionFilter modbusfilter = null;
	/**
	 * Java runs this null initializer right after super() and before the constructor body, so the
	 * list built in the constructor is what remains.
	 */
	private ArrayList<String> standardIgnoreList = null;

	/**
	 * Default layout: 0x0C (12) readable registers from 0x5000 to 0x500B, and 8 writable registers
	 * from 0x5100 to 0x5107, on device 0x01.
	 */
	private static final String DEFAULT_DEVICE_ADDRESS = "0x01";
	private static final String DEFAULT_READ_START_ADDRESS = "0x5000";
	private static final String DEFAULT_READ_NO_OF_REGISTERS = "0x0C";
	private static final String DEFAULT_WRITE_START_ADDRESS = "0x5100";
	private static final String DEFAULT_WRITE_NO_OF_REGISTERS = "0x08";

	private static final String READ_ADDRESS_5001 = "0x5001";
	private static final String READ_ADDRESS_5002 = "0x5002";
	private static final String READ_ADDRESS_5003 = "0x5003";

	private static final String READ_01_REGISTER = "0x01";
	private static final String READ_02_REGISTER = "0x02";


	/**
	 * Positional slots: %1$s is the start address, %2$s the register count, and %3$s the hex text
	 * of the register values placed as the element body.
	 */
	private static String updateReadRegisterRequestTemplate;
	static {
		// create the input template

		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"Update\" messageId=\"1\" time=\"\" from=\"SMSParser\" to=\"\">");
		sb.append("<RegisterUpdate type=\"read\" startAddress=\"%1$s\" noOfRegisters=\"%2$s\">%3$s</RegisterUpdate>");
		sb.append("</Request>");
		updateReadRegisterRequestTemplate = sb.toString();
	}

	/**
	 * A single CRC instance shared by every frame builder, so each builder resets it before use
	 * and must not be called from two threads at once.
	 */
	private static ModbusCRC16 checkSum = new ModbusCRC16();

	@BeforeClass
	public static final void initTestClass() throws Exception {

	}

	@Before
	public final void initTest() throws Exception {
	}

	@After
	public final void finalizeTest() throws Exception {
		// Runs after each test so the next setupFilter starts without pipes left open by the
		// previous filter.
		closePipes();
	}

	@Test
	public final void testInvalidFunction() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// Not a function code the filter handles, so the expected reply is an exception frame.
		String invalidFunction = "0x6C";

		byte[] invalidFunctionPayloadBytes = getInvalidFunctionPayload(
				DEFAULT_DEVICE_ADDRESS, invalidFunction);
		ProtocolPayLoadEvent invalidFunctionPayload = new ProtocolPayLoadEvent(
				modbusfilter, invalidFunctionPayloadBytes,
				PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(invalidFunctionPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// Expected reply: device 0x01, 0x80 + 0x6C = 0xEC as the function byte, error code 0x01,
		// then the CRC.
		byte[] expectedOutput = getExpectedInvalidFunctionResponse(
				DEFAULT_DEVICE_ADDRESS, invalidFunction);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

	}

	@Test
	public final void testReadRegisterFailure() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// Start address 0x0000 lies outside the configured read range 0x5000 to 0x500B, so the
		// filter must answer with an exception instead of data.
		byte[] readRegisterPayloadBytes = getReadRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, "0x0000", DEFAULT_READ_NO_OF_REGISTERS);
		ProtocolPayLoadEvent readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload for an address outside the configured range
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// Fixed expected frame: device 0x01, 0x83 (0x80 + the read function 0x03), error code
		// 0x02, then two checksum bytes.
		byte[] expectedOutput = { (byte) 0x1, (byte) 0x83, (byte) 0x2,
				(byte) 0xc0, (byte) 0xf1 };

		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

	}

	@Test
	public final void testWriteRegisterFailure() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// 32 hex digits give 16 bytes, which the payload builder turns into 8 registers, matching
		// the configured write count.
		String someWriteRegisterValues = "2EF010203040506046474849F3F4F5C0";

		byte[] writeRegisterPayloadBytes = getWriteRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, "0x0000", someWriteRegisterValues);
		ProtocolPayLoadEvent writeRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, writeRegisterPayloadBytes, PayloadType.BINARY);

		// send payload for an address outside the configured range
		modbusfilter.payLoadReady(writeRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// Same exception layout as the read case, with 0x90 = 0x80 + the write function 0x10 and
		// error code 0x02.
		byte[] expectedOutput = { (byte) 0x01, (byte) 0x90, (byte) 0x02,
				(byte) 0xCD, (byte) 0xC1 };

		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

	}

	@Test
	public final void testUpdateAndReadRegisters() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		String someReadRegisterValues = "AB4312EF010203040506074546474849F3F4F5C09C9D9E9F";

		// create update request
		Document updateReadRegisterRequestDocument = getUpdateReadRegisterRequest(
				DEFAULT_READ_START_ADDRESS, DEFAULT_READ_NO_OF_REGISTERS,
				someReadRegisterValues);

		// wrap the request in a FilterEvent
		FilterEvent filterEvent = new FilterEvent(
				updateReadRegisterRequestDocument);

		// dispatch event
		dispatchPrevious(filterEvent);

		// wait for some to be processed
		Thread.sleep(1000l);

		// The update went to the sender's work queue on another thread, which the sleep above
		// waits for; without it the read could see empty registers. The 48 hex digits are 24
		// bytes, that is 12 registers, matching the 0x0C count.
		byte[] readRegisterPayloadBytes = getReadRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS);
		ProtocolPayLoadEvent readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// The expected reply holds all 24 data bytes behind a byte count of 2 * 0x0C = 24.
		byte[] expectedOutput = getExpectedReadRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_NO_OF_REGISTERS,
				someReadRegisterValues);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));
	}

	/**
	 * Two updates are queued back to back, and only one sleep follows, so the result depends on
	 * the sender applying them in the order they were added.
	 */
	@Test
	public final void testUpdateAndReadPartialRegisters() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		String someReadRegisterValues = "AB4312EF010203040506074546474849F3F4F5C09C9D9E9F";

		// create update request
		Document updateReadRegisterRequestDocument = getUpdateReadRegisterRequest(
				DEFAULT_READ_START_ADDRESS, DEFAULT_READ_NO_OF_REGISTERS,
				someReadRegisterValues);

		// wrap the request in a FilterEvent
		FilterEvent filterEvent = new FilterEvent(
				updateReadRegisterRequestDocument);

		// dispatch event
		dispatchPrevious(filterEvent);

		// set some first register values
		String somePartialReadRegisterValues = "0001";

		// create partial update request
		Document updatePartialReadRegisterRequestDocument = getUpdateReadRegisterRequest(
				DEFAULT_READ_START_ADDRESS, READ_01_REGISTER,
				somePartialReadRegisterValues);

		// wrap the request in a FilterEvent
		FilterEvent partialfilterEvent = new FilterEvent(
				updatePartialReadRegisterRequestDocument);

		// dispatch event
		dispatchPrevious(partialfilterEvent);

		// wait for some to be processed
		Thread.sleep(1000l);

		// adjust expectation accordingly to partial change
		String finalReadRegisterValues = "000112EF010203040506074546474849F3F4F5C09C9D9E9F";

		// The second update wrote "0001" to register 0x5000 only, so only the first register
		// (AB43) changes and the other eleven keep the first update's values.
		byte[] readRegisterPayloadBytes = getReadRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS);
		ProtocolPayLoadEvent readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		byte[] expectedOutput = getExpectedReadRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_NO_OF_REGISTERS,
				finalReadRegisterValues);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));
	}
	
	@Test
	public final void testReadPartialRegisters() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		String someReadRegisterValues = "AB4312EF010203040506074546474849F3F4F5C09C9D9E9F";

		// create update request
		Document updateReadRegisterRequestDocument = getUpdateReadRegisterRequest(
				DEFAULT_READ_START_ADDRESS, DEFAULT_READ_NO_OF_REGISTERS,
				someReadRegisterValues);

		// wrap the request in a FilterEvent
		FilterEvent filterEvent = new FilterEvent(
				updateReadRegisterRequestDocument);

		// dispatch event
		dispatchPrevious(filterEvent);
		
		// wait for some to be processed
		Thread.sleep(1000l);

		// read one register
		String finalReadRegisterValues = "0102";

		// Reading from 0x5002 skips two registers (AB43 at 0x5000, 12EF at 0x5001), so one
		// register gives 0102 and two give 01020304.
		byte[] readRegisterPayloadBytes = getReadRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, READ_ADDRESS_5002, READ_01_REGISTER);
		ProtocolPayLoadEvent readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		byte[] expectedOutput = getExpectedReadRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, READ_01_REGISTER,
				finalReadRegisterValues);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));
		
		// read two registers
		 finalReadRegisterValues = "01020304";

		 // Output was cleared after the first read, so this check sees only the reply to the
		 // two-register request.
		 readRegisterPayloadBytes = getReadRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, READ_ADDRESS_5002, READ_02_REGISTER);
		 readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		output = modbusfilter.getAndClearOutput();
		expectedOutput = getExpectedReadRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, READ_02_REGISTER,
				finalReadRegisterValues);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));
	}
	

	@Test
	public final void testWriteRegisters() throws Exception {
		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		String someWriteRegisterValues = "2EF010203040506046474849F3F4F5C0";

		// The request carries 8 registers starting at 0x5100, which fills the whole configured
		// write block.
		byte[] writeRegisterPayloadBytes = getWriteRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_WRITE_START_ADDRESS,
				someWriteRegisterValues);
		ProtocolPayLoadEvent writeRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, writeRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(writeRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// A write reply echoes the start address and register count instead of the data, so 0x5100
		// and 0x08 are expected.
		byte[] expectedOutput = getExpectedWriteRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

		// Beyond the serial reply, the filter is expected to pass one event back toward the
		// previous filter; it is compared with the stored reference, skipping the attributes in
		// standardIgnoreList.
		waitForEvents(Direction.PREVIOUS, 1, 1000);
		compareResultWithRef(
				"modbus_connection_filter_test_write_registers_standard", 0,
				Direction.PREVIOUS, standardIgnoreList, false, true);

	}

	@Test
	public final void testWriteRegistersPartial() throws Exception {
		String writeStartAddress = DEFAULT_WRITE_START_ADDRESS;
		// One register past the block start, so a two-register write covers 0x5101 and 0x5102 and
		// stays inside the 0x5100 to 0x5107 range.
		String writeStartAddressPlusOne = "0x5101";

		// set default filter
		setupFilter(DEFAULT_DEVICE_ADDRESS, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		String someWriteRegisterValues = "2EF010203040506046474849F3F4F5C0";

		byte[] writeRegisterPayloadBytes = getWriteRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, DEFAULT_WRITE_START_ADDRESS,
				someWriteRegisterValues);
		ProtocolPayLoadEvent writeRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, writeRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(writeRegisterPayload);

		// discard output
		byte[] output = modbusfilter.getAndClearOutput();

		// wait till it is processed
		waitForEvents(Direction.PREVIOUS, 1, 1000);

		// Drops the event from the full write so the reference comparison below, which reads index
		// 0, sees only the partial write's event.
		clearDocumentsFromPrevious();

		// Eight zero hex digits are 4 bytes, so the builder sets a count of 2 registers.
		byte[] partialWriteRegisterPayloadBytes = getWriteRegisterPayload(
				DEFAULT_DEVICE_ADDRESS, writeStartAddressPlusOne, "00000000");
		ProtocolPayLoadEvent particalWriteRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, partialWriteRegisterPayloadBytes,
				PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(particalWriteRegisterPayload);

		// check output
		output = modbusfilter.getAndClearOutput();
		// READ_02_REGISTER is used here only as the count 0x02 that the reply must echo.
		byte[] expectedOutput = getExpectedWriteRegisterResponse(
				DEFAULT_DEVICE_ADDRESS, writeStartAddressPlusOne,
				READ_02_REGISTER);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

		// The reference for this case reflects the full write followed by zeroing two registers
		// from 0x5101.
		waitForEvents(Direction.PREVIOUS, 1, 1000);
		compareResultWithRef(
				"modbus_connection_filter_test_write_registers_partial", 0,
				Direction.PREVIOUS, standardIgnoreList, false, true);

	}

	@Test
	public final void testWriteRegistersWithCustomConfiguration()
			throws Exception {
		// A different device address and write block check that the filter uses its configuration
		// and not the defaults; a frame for another address would not match.
		String deviceAddress = "0x47";
		String writeaddress = "0x789A";
		String writeNoOfRegisters = "0x02";

		// set custom filter
		setupFilter(deviceAddress, DEFAULT_READ_START_ADDRESS,
				DEFAULT_READ_NO_OF_REGISTERS, writeaddress,
				writeNoOfRegisters);

		// set some register values
		String someWriteRegisterValues = "EF010203";

		// Four bytes make 2 registers, matching writeNoOfRegisters so the write fills the custom
		// block exactly.
		byte[] writeRegisterPayloadBytes = getWriteRegisterPayload(
				deviceAddress, writeaddress, someWriteRegisterValues);
		ProtocolPayLoadEvent writeRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, writeRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(writeRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		// Expected reply: 0x47, 0x10, 0x78 0x9A, 0x00 0x02, then the CRC.
		byte[] expectedOutput = getExpectedWriteRegisterResponse(deviceAddress, writeaddress,
				writeNoOfRegisters);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));

		
		waitForEvents(Direction.PREVIOUS, 1, 1000);
		compareResultWithRef(
				"modbus_connection_filter_test_write_registers_custom", 0,
				Direction.PREVIOUS, standardIgnoreList, false, true);

	}

	@Test
	public final void testUpdateAndReadRegistersWithCustomConfiguration()
			throws Exception {
		// Custom read block of 3 registers from 0xABCD on device 0x46; the 12 hex digits below are
		// exactly 3 registers.
		String deviceAddress = "0x46";
		String readAddress = "0xABCD";
		String readNoOfRegisters = "0x03";
		// set custom filter
		setupFilter(deviceAddress, readAddress, readNoOfRegisters, DEFAULT_WRITE_START_ADDRESS,
				DEFAULT_WRITE_NO_OF_REGISTERS);

		// set some register values
		// 010201030201
		String someReadRegisterValues = "010201030201";

		// create update request
		Document updateReadRegisterRequestDocument = getUpdateReadRegisterRequest(
				readAddress, readNoOfRegisters, someReadRegisterValues);

		// wrap the request in a FilterEvent
		FilterEvent filterEvent = new FilterEvent(
				updateReadRegisterRequestDocument);

		// dispatch event
		dispatchPrevious(filterEvent);

		// wait for some to be processed
		Thread.sleep(1000l);

		// Read request frame: 0x46 0x03 0xAB 0xCD 0x00 0x03 plus CRC, covering the whole custom
		// block.
		byte[] readRegisterPayloadBytes = getReadRegisterPayload(
				deviceAddress, readAddress, readNoOfRegisters);
		ProtocolPayLoadEvent readRegisterPayload = new ProtocolPayLoadEvent(
				modbusfilter, readRegisterPayloadBytes, PayloadType.BINARY);

		// send payload
		modbusfilter.payLoadReady(readRegisterPayload);

		// check output
		byte[] output = modbusfilter.getAndClearOutput();
		byte[] expectedOutput = getExpectedReadRegisterResponse(
				deviceAddress, readNoOfRegisters,
				someReadRegisterValues);
		Assert.assertEquals(SerialUtils.asHex(expectedOutput, expectedOutput.length),
				SerialUtils.asHex(output, output.length));
		
		
		
	}

	/**
	 * Builds a fresh filter from the template configuration file, fills in the five addresses and
	 * counts, and makes it the filter under test; every test must call this before sending any
	 * payload.
	 */
	private void setupFilter(String deviceAddress, String readStartAddress,
			String noOfReadRegisters, String writeStartAddress,
			String noOfWriteRegisters) throws Exception {

		String configDocTemplate = FileUtil
				.getFileContentsAsString(new File(getInputDirectory(),
						"modbusfiltersetuptemplate.xml"));

		// The template's placeholders are filled by position in this order: device, read start,
		// read count, write start, write count.
		String configDocString = String.format(configDocTemplate,
				deviceAddress, readStartAddress, noOfReadRegisters,
				writeStartAddress, noOfWriteRegisters);

		Document configDoc = XMLUtil.parseDocument(configDocString);

		// set filter to testing
		ModbusConnectionFilterTest.TestModbusConnectionFilter filterToBeTested = new TestModbusConnectionFilter();

		// The timestamp gives each configured filter a distinct id.
		filterToBeTested.configure(
				String.format("test-%1$s", System.currentTimeMillis()),
				configDoc.getDocumentElement());

		// Registers the filter with the base class, which routes dispatchPrevious events and
		// collects the events it emits.
		setFilterToBeTested(filterToBeTested);
		modbusfilter = filterToBeTested;

	}

	/**
	 * Fills the update template and parses it, so malformed hex or addresses surface as an
	 * XMLParseException here and not inside the filter.
	 */
	private static Document getUpdateReadRegisterRequest(String startAddress,
			String noOfRegisters, String data) throws XMLParseException {
		return XMLUtil.parseDocument(String.format(
				updateReadRegisterRequestTemplate, startAddress,
				noOfRegisters, data));
	}

	/**
	 * Builds an 8-byte read request: device, function 0x03, start address high/low, count
	 * high/low, CRC over the first six bytes.
	 */
	private static final byte[] getReadRegisterPayload(String deviceAddress,
			String startAddress, String noOfRegisters) {
		// get the deviceaddress
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));

		// The "1000" prefix makes sure there are at least two bytes to take the last two from; for
		// "0x0C" the text becomes "10000C", and its last two bytes, 0x00 and 0x0C, are the high
		// and low bytes. The same applies to the start address.
		byte[] startAddressBytes = SerialUtils.convertHexToByte(("1000"
				+ startAddress.replaceAll("0x", "")));

		byte[] noOfRegistersBytes = SerialUtils.convertHexToByte(("1000"
				+ noOfRegisters.replaceAll("0x", "")));

		// address, function, 2 start + 2 no registers, 2 checksum
		byte[] result = new byte[8];
		// insert address and function
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		// Only the last byte of the parsed device address is used, so "0x01" gives 0x01.
		result[1] = 0x03;
		// insert start address
		result[2] = startAddressBytes[startAddressBytes.length - 2];
		result[3] = startAddressBytes[startAddressBytes.length - 1];

		// insert noofregisters
		result[4] = noOfRegistersBytes[noOfRegistersBytes.length - 2];
		result[5] = noOfRegistersBytes[noOfRegistersBytes.length - 1];

		// create the checksum
		checkSum.reset();
		// The checksum covers bytes 0 to 5 and fills the final two slots.
		checkSum.update(result, 0, 6);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[6] = checkSumBytes[1];
		result[7] = checkSumBytes[0];

		return result;
	}

	/**
	 * Builds a write-multiple request whose register count comes from the data length rather than
	 * from a parameter.
	 */
	private static final byte[] getWriteRegisterPayload(String deviceAddress,
			String startAddress, String registerValues) {
		// get the deviceaddress
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));

		byte[] startAddressBytes = SerialUtils.convertHexToByte(("1000"
				+ startAddress.replaceAll("0x", "")));

		byte[] registerValuesBytes = SerialUtils.convertHexToByte(registerValues.replaceAll(
				"0x", ""));

		// 9 fixed bytes (device, function, 2 start, 2 count, 1 byte count, 2 CRC) plus the data;
		// 16 data bytes give a 25-byte frame.
		byte[] result = new byte[9 + registerValuesBytes.length];

		// Integer division, so 16 bytes give 8 registers and an odd trailing byte would not be
		// counted as a register.
		int numberOfRegisters = registerValuesBytes.length / 2;

		// insert address and function
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		result[1] = 0x10;
		// insert start address
		result[2] = startAddressBytes[startAddressBytes.length - 2];
		result[3] = startAddressBytes[startAddressBytes.length - 1];

		// insert noofregisters
		result[4] = (byte) ((numberOfRegisters >> 8) & 0xFF);
		// The count is split into high and low bytes; 8 gives 0x00 0x08.
		result[5] = (byte) (numberOfRegisters & 0xFF);

		// insert number of bytes
		result[6] = (byte) (registerValuesBytes.length & 0xFF);

		// Data is copied after the byte-count slot at index 6, in the order the hex string lists
		// it.
		for (int i = 0; i < registerValuesBytes.length; i++) {
			result[7 + i] = registerValuesBytes[i];
		}

		// create the checksum
		checkSum.reset();
		checkSum.update(result, 0, result.length - 2);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[result.length - 2] = checkSumBytes[1];
		result[result.length - 1] = checkSumBytes[0];

		return result;
	}

	/**
	 * Builds a frame of device address and function byte followed by their checksum; the function
	 * is taken from the argument so any code can be tried.
	 */
	private static final byte[] getInvalidFunctionPayload(String deviceAddress,
			String function) {
		// get the deviceaddress
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));
		byte[] functionBytes = SerialUtils.convertHexToByte(function.replaceAll("0x", ""));

		byte[] result = new byte[8];
		// insert address
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		// 0x6C  = some invalid function
		result[1] = functionBytes[functionBytes.length - 1];

		// create the checksum
		checkSum.reset();
		// The checksum covers only the two header bytes and goes into slots 2 and 3.
		checkSum.update(result, 0, 2);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[2] = checkSumBytes[1];
		result[3] = checkSumBytes[0];

		return result;
	}

	/**
	 * Builds the reply expected for a read: device, 0x03, byte count, data, CRC. The byte count is
	 * twice the low byte of the register count, so 0x0C gives 24 and 0x01 gives 2. The data string
	 * must already hold exactly those bytes.
	 */
	private static final byte[] getExpectedReadRegisterResponse(
			String deviceAddress, String noOfRegisters, String registerValues) {
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));

		byte[] noOfRegistersBytes = SerialUtils.convertHexToByte(noOfRegisters.replaceAll(
				"0x", ""));

		byte[] registerValuesBytes = SerialUtils.convertHexToByte(registerValues.replaceAll(
				"0x", ""));

		// address, function, number of bytes, data, 2 checksum
		byte[] result = new byte[5 + registerValuesBytes.length];

		// insert address and function
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		result[1] = 0x03;
		// insert number of bytes
		result[2] = (byte) (2 * noOfRegistersBytes[noOfRegistersBytes.length - 1]);

		for (int i = 0; i < registerValuesBytes.length; i++) {
			result[3 + i] = registerValuesBytes[i];
		}

		// create the checksum
		checkSum.reset();
		// The checksum spans everything before the final two slots, so its range grows with the
		// data length.
		checkSum.update(result, 0, result.length - 2);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[result.length - 2] = checkSumBytes[1];
		result[result.length - 1] = checkSumBytes[0];

		return result;
	}

	/**
	 * Builds the 8-byte write reply, which mirrors the read-request layout with function 0x10 and
	 * the echoed start and count.
	 */
	private static final byte[] getExpectedWriteRegisterResponse(
			String deviceAddress, String startAddress, String noOfRegisters) {
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));

		// Same "1000" padding as the request builders, so short counts such as "0x02" still give a
		// high byte of 0x00.
		byte[] startAddressBytes = SerialUtils.convertHexToByte(("1000"
				+ startAddress.replaceAll("0x", "")));

		byte[] noOfRegistersBytes = SerialUtils.convertHexToByte(("1000"
				+ noOfRegisters.replaceAll("0x", "")));

		// address, function, 2 start + 2 no registers, 2 checksum
		byte[] result = new byte[8];

		// insert address and function
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		result[1] = 0x10;
		// insert start address
		result[2] = startAddressBytes[startAddressBytes.length - 2];
		result[3] = startAddressBytes[startAddressBytes.length - 1];

		// insert noofregisters
		result[4] = noOfRegistersBytes[noOfRegistersBytes.length - 2];
		result[5] = noOfRegistersBytes[noOfRegistersBytes.length - 1];

		// create the checksum
		checkSum.reset();
		checkSum.update(result, 0, 6);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[6] = checkSumBytes[1];
		result[7] = checkSumBytes[0];

		return result;
	}

	/**
	 * Builds a 5-byte exception reply: device, function with the high bit added, code 0x01, and
	 * the CRC.
	 */
	private static final byte[] getExpectedInvalidFunctionResponse(
			String deviceAddress, String function) {
		byte[] deviceAddressBytes = SerialUtils.convertHexToByte(deviceAddress.replaceAll(
				"0x", ""));

		byte[] functionBytes = SerialUtils.convertHexToByte(function.replaceAll("0x", ""));

		// address, error function, error code, 2 checksum
		byte[] result = new byte[5];

		// insert address and error function
		result[0] = deviceAddressBytes[deviceAddressBytes.length - 1];
		// Adds 0x80 to the requested function, for example 0x6C becomes 0xEC; the cast back to
		// byte keeps the low eight bits.
		result[1] = (byte) (0x80 + functionBytes[functionBytes.length - 1]);
		// 0x01 code for illegal function
		result[2] = 0x01;

		// create the checksum
		checkSum.reset();
		checkSum.update(result, 0, 3);
		byte[] checkSumBytes = checkSum.getByteArray();

		// upper before low byte
		result[3] = checkSumBytes[1];
		result[4] = checkSumBytes[0];

		return result;
	}

	/**
	 * Subclass under test that keeps the parent's protocol handling but captures what the sender
	 * writes into a byte stream so tests can inspect the reply frame.
	 */
	private static class TestModbusConnectionFilter extends
			ModbusConnectionFilter {

		/**
		 * Resets all capture state, so a later getOutput with nothing new written returns null.
		 */
		public void clearOutput() {
			used = false;
			output = null;
			outputStream.reset();
		}

		protected void writePayLoad(byte[] outData) {
			super.writePayLoad(outData);
		}

		/**
		 * Set when getOutput found nothing new and handed back the previous snapshot.
		 */
		boolean used;
		byte[] output;
		/**
		 * Holds only the most recent frame, because the sender's write resets the stream before
		 * each write.
		 */
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		/**
		 * Created in configure and started on its own thread; doHandle queues documents on it.
		 */
		private ModbusConnectionFilter.Sender sender;

		/**
		 * Payload events are answered through payLoadReady; XML documents wrapped in a FilterEvent
		 * are queued on the sender, and any other input is ignored.
		 */
		protected void doHandle(Object inputObject) throws Exception {
			if (inputObject instanceof ProtocolPayLoadEvent) {
				payLoadReady((ProtocolPayLoadEvent) inputObject);
			} else if (inputObject instanceof FilterEvent) {
				if (((FilterEvent) inputObject).getData() instanceof Document) {
					sender.addWork((Document) ((FilterEvent) inputObject)
							.getData());
				}
			}

		}

		/**
		 * Handle an incoming payload.
		 * 
		 * @param payLoadEvent
		 */
		protected void payLoadReady(ProtocolPayLoadEvent payLoadEvent) {

			super.payLoadReady(payLoadEvent);
		}

		/**
		 * Calls the parent configuration first, because the sender constructor reads getFilterId,
		 * which is only available afterwards.
		 */
		public void configure(String filterId, Element definingElement)
				throws Exception {
			super.configure(filterId, definingElement);

			// capture written data instead of sending it over a port
			sender = new ModbusConnectionFilter.Sender(getFilterId()) {

				// Replaces the serial output: each frame overwrites the stream content, so only
				// the last frame written is kept.
				@Override
				protected void write(byte[] data) {
					outputStream.reset();

					try {
						outputStream.write(data);
					} catch (IOException ex) {
					}
				}

				// Takes the register store from the enclosing filter, so updates the sender
				// applies are the values payLoadReady reads back.
				@Override
				public void initialize(Element configurationElement)
						throws IOException {
					registerStore = getRegisterStore();
				}

			};

			// A daemon thread so a sender still waiting for work does not keep the test JVM alive
			// after the tests finish.
			Thread senderThread = new Thread(sender);
			senderThread.setDaemon(true);
			senderThread.start();
		}

		/**
		 * If new bytes were written, this takes a snapshot and empties the stream; otherwise it
		 * returns the previous snapshot, which may be null.
		 */
		public byte[] getOutput() {
			if (outputStream.size() > 0) {
				used = false;
				output = outputStream.toByteArray();
				outputStream.reset();
			} else {
				used = true;
			}
			return output;
		}

		/**
		 * Reads and then resets, so each check sees only the reply to the request sent just before
		 * it.
		 */
		public byte[] getAndClearOutput() {
			byte[] output = getOutput();
			clearOutput();
			return output;
		}

		/**
		 * Left empty, so the parent's own initialize step does not run for the test filter.
		 */
		@Override
		protected void initialize() throws IOException {
		}
	}

}
