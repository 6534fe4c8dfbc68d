/*
 * Stand-in for the serial-port API (javax.comm) and the serial hardware, which are not available
 * here: the ports are virtual, inside the JVM.
 */
package javax.comm;

/**
 * Thrown when a port to be opened stays owned by another.
 */
public class PortInUseException
        extends Exception
{
    private static final long serialVersionUID = 1L;

    public PortInUseException( String message )
    {
        super( message );
    }
}
