package test.bruhnNewtech.sensorserver.filter.connection;

/**
 * The connection state for use in the TestConnection Filter.
 */
public enum TestConnectionStateType {
	/**
	 * The order of constants fixes their ordinal() values.
	 */
	OPEN,
	CLOSED,
	UNK;
}
