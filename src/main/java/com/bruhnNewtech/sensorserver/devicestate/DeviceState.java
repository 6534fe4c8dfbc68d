package com.bruhnNewtech.sensorserver.devicestate;

/**
 * State of a device: a major and a minor state, a free description and a change flag.
 * <p>
 * Legal pairs: ACTIVE/NORMAL, ACTIVE/WARNING, INACTIVE/NOMINOR, OFFLINE/NOMINOR,
 * ALERT/{NEW, MANUALACK, AUTOACK} and ERROR/{NEW, MANUALACK, AUTOACK}.
 * <p>
 * Transitions ({@link #setMajorMinorState}): the target must be legal and differ from the
 * current state. ACTIVE, INACTIVE and OFFLINE may be entered from any state. ALERT and ERROR are
 * entered from another major only as NEW (an acknowledge never comes before the alarm); within
 * ALERT or ERROR, NEW may go to MANUALACK or AUTOACK, and an acknowledged state neither goes back
 * to NEW nor switches to the other acknowledge.
 * <p>
 * Text and colour per pair: ACTIVE/NORMAL "Active" GREEN, ACTIVE/WARNING "Active - warning"
 * YELLOW, INACTIVE "Inactive" GREY, OFFLINE "Offline" BLUE, ALERT/* RED and ERROR/* ORANGE with
 * the texts "Alert - new", "Alert - manually acknowledged", "Alert - automatically acknowledged"
 * (and the same for "Error"); acknowledged states keep the colour of their alarm.
 */
public class DeviceState
{
    private MajorStateType majorState;
    private MinorStateType minorState;
    private String         stateDescription;
    private boolean        stateChange;
    /** Time stamp of the state in ms. */
    private final long     time;


    /**
     * A device state starting as ACTIVE/NORMAL.
     * @param time time stamp in ms
     */
    public DeviceState( long time )
    {
        this( MajorStateType.ACTIVE, MinorStateType.NORMAL, time );
    }


    /**
     * @param majorState major state (a legal pair with minorState)
     * @param minorState minor state
     * @param time time stamp in ms
     */
    public DeviceState( MajorStateType majorState, MinorStateType minorState, long time )
    {
        this.majorState = majorState;
        this.minorState = minorState;
        this.time = time;
    }


    /**
     * @return true if major and minor form one of the legal pairs.
     */
    public boolean legalMajorMinor( MajorStateType major, MinorStateType minor )
    {
        switch ( major )
        {
            case ACTIVE:
                return MinorStateType.NORMAL == minor || MinorStateType.WARNING == minor;
            case INACTIVE:
            case OFFLINE:
                return MinorStateType.NOMINOR == minor;
            default:
                return MinorStateType.NEW == minor || MinorStateType.MANUALACK == minor
                        || MinorStateType.AUTOACK == minor;
        }
    }


    /**
     * Change to the given state if the transition rules (see the class comment) allow it; an
     * accepted change sets the change flag.
     * @return true if the state was changed.
     */
    public boolean setMajorMinorState( MajorStateType major, MinorStateType minor )
    {
        if ( !legalMajorMinor( major, minor ) || (major == majorState && minor == minorState) )
        {
            return false;
        }
        if ( MajorStateType.ALERT == major || MajorStateType.ERROR == major )
        {
            boolean allowed = major != majorState ? MinorStateType.NEW == minor
                    : MinorStateType.NEW == minorState;
            if ( !allowed )
            {
                return false;
            }
        }
        majorState = major;
        minorState = minor;
        stateChange = true;
        return true;
    }


    /**
     * Mark the last change as taken note of: {@link #isStateChange()} is false until the next
     * accepted change.
     */
    public void setStateChanges()
    {
        stateChange = false;
    }


    /**
     * @return true if the state changed since the last {@link #setStateChanges()}.
     */
    public boolean isStateChange()
    {
        return stateChange;
    }


    public MajorStateType getMajorState()
    {
        return majorState;
    }


    public MinorStateType getMinorState()
    {
        return minorState;
    }


    /**
     * @return a short human text for the state, e.g. "Alert - manually acknowledged".
     */
    public String getStateText()
    {
        String major = majorState.name().charAt( 0 ) + majorState.name().substring( 1 ).toLowerCase();
        switch ( minorState )
        {
            case WARNING:
                return major + " - warning";
            case NEW:
                return major + " - new";
            case MANUALACK:
                return major + " - manually acknowledged";
            case AUTOACK:
                return major + " - automatically acknowledged";
            default:
                return major;
        }
    }


    /**
     * @return the display colour name of the state: GREEN, YELLOW, GREY, BLUE, RED or ORANGE.
     */
    public String getStateColor()
    {
        switch ( majorState )
        {
            case ACTIVE:
                return MinorStateType.WARNING == minorState ? "YELLOW" : "GREEN";
            case INACTIVE:
                return "GREY";
            case OFFLINE:
                return "BLUE";
            case ALERT:
                return "RED";
            default:
                return "ORANGE";
        }
    }


    /**
     * @param stateDescription free text telling why the device is in this state
     */
    public void setStateDescription( String stateDescription )
    {
        this.stateDescription = stateDescription;
    }


    public String getStateDescription()
    {
        return stateDescription;
    }
}
