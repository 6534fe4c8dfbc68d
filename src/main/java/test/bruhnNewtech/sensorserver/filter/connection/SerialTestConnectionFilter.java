/*
 * Test subclass of SerialConnectionFilter that exposes both constructors and overrides cleanUp
 * only to call the parent's version.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.sensorserver.filter.connection.SerialConnectionFilter;

public class SerialTestConnectionFilter extends SerialConnectionFilter {

	public SerialTestConnectionFilter(String id) {
		super(id);
	}

	public SerialTestConnectionFilter() {
		super();
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
	}
}
