/*
 * Stand-in for the serial-port API (javax.comm) and the serial hardware, which are not available
 * here: the ports are virtual, inside the JVM.
 */
package javax.comm;

/**
 * Thrown when no port has the name asked for.
 */
public class NoSuchPortException
        extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoSuchPortException( String message )
    {
        super( message );
    }
}
