package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.sensorserver.filter.connection.ModbusConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Assert;

/**
 * Writes go to an in-memory buffer in place of the serial port, so tests can check the exact bytes
 * sent.
 */
public class TestModbusConnectionFilter extends ModbusConnectionFilter {
	
	/**
	 * Buffer for written output.  Cleared by {@link #getAndClearOutput()}.
	 */
	private ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

	public TestModbusConnectionFilter(String id) {
		super(id);
	}
	
	public TestModbusConnectionFilter () {
		super();
	}

	/**
	 * @see com.bruhnNewtech.sensorserver.filter.connection.ModbusConnectionFilter#write(byte[])
	 */
	@Override
	protected synchronized void write(byte[] b) {
		try {
			outBytes.write(b);
		} catch (IOException e) {
			Assert.fail(String.format("Faux-write to serial connection failed."
					+ "  Data = [%1$s]", b==null?"null":SerialUtils.asHex (b, b.length)));
		}
	}
	
	/**
	 * Get and clear the buffer for data that would normally be written to the serial port.
	 * Use to get data for testing
	 * @return Bytes that would have been written to serial port
	 */
	public synchronized byte [] getAndClearOutput () {
		// Copy and reset happen under one lock, so no write falls between them and is lost.
		byte [] output = outBytes.toByteArray();
		outBytes.reset();
		return output;
	}
}
