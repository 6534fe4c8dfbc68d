/*
 * Stand-in for the serial-port API (javax.comm) and the serial hardware, which are not available
 * here: the ports are virtual, inside the JVM.
 */
package javax.comm;

/**
 * Told when the ownership of a port changes.
 */
public interface CommPortOwnershipListener
{
    int PORT_OWNED = 1;

    int PORT_UNOWNED = 2;

    int PORT_OWNERSHIP_REQUESTED = 3;

    /**
     * @param type PORT_OWNED, PORT_UNOWNED or PORT_OWNERSHIP_REQUESTED
     */
    void ownershipChange( int type );
}
