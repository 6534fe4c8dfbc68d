/*
 * Stand-in for the maker's test library, which is not available here.
 */
package com.bruhnNewtech.testutils.filter;

/**
 * Waits for a condition by polling it.
 */
public abstract class ConditionMonitor
{
    private static final long DEFAULT_POLL_MILLIS = 100L;

    protected abstract boolean testCondition();

    /**
     * @return true as soon as the condition holds, false if it did not within the time
     */
    public boolean monitor( long timeoutMillis )
    {
        return monitor( timeoutMillis, DEFAULT_POLL_MILLIS );
    }

    /**
     * @return true as soon as the condition holds, false if it did not within the time
     */
    public boolean monitor( long timeoutMillis, long pollMillis )
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while ( !testCondition() )
        {
            long left = end - System.currentTimeMillis();
            if ( left <= 0 )
            {
                return false;
            }
            try
            {
                Thread.sleep( Math.min( pollMillis, left ) );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                return testCondition();
            }
        }
        return true;
    }
}
