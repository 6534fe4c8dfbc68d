package com.bruhnNewtech.sensorserver.devicestate;

import static com.bruhnNewtech.sensorserver.devicestate.MajorStateType.*;
import static com.bruhnNewtech.sensorserver.devicestate.MinorStateType.*;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ranks device states so that the most important state of several (a view, the system, a sensor
 * group) can be picked. Each state has a rank (higher = more important) and the state it is
 * shown as, which may differ from the input (a view may fold states together).
 */
public class StateRankManager
{
    /**
     * Rank of one major/minor pair and the state it results in.
     */
    public static class StateRank
    {
        private final int            rank;
        private final MajorStateType majorState;
        private final MinorStateType minorState;
        private final MajorStateType resultMajorState;
        private final MinorStateType resultMinorState;


        private StateRank( int rank, MajorStateType majorState, MinorStateType minorState,
                MajorStateType resultMajorState, MinorStateType resultMinorState )
        {
            this.rank = rank;
            this.majorState = majorState;
            this.minorState = minorState;
            this.resultMajorState = resultMajorState;
            this.resultMinorState = resultMinorState;
        }


        /**
         * @return the rank; higher is more important.
         */
        public int getRank()
        {
            return rank;
        }


        /**
         * @return the major state that is ranked.
         */
        public MajorStateType getMajorState()
        {
            return majorState;
        }


        public MajorStateType getResultMajorState()
        {
            return resultMajorState;
        }


        public MinorStateType getResultMinorState()
        {
            return resultMinorState;
        }
    }

    private ArrayList<StateRank> ranks = new ArrayList<StateRank>();


    /**
     * Ranks of a mini view (an overview): a new alert is the most important, offline the least;
     * a warning is shown as ACTIVE/NORMAL; new errors rank above acknowledged alerts.
     */
    public void initDefaultMiniviewRank()
    {
        ranks = new ArrayList<StateRank>();
        add( 1, OFFLINE, NOMINOR, OFFLINE, NOMINOR );
        add( 2, INACTIVE, NOMINOR, INACTIVE, NOMINOR );
        add( 3, ACTIVE, NORMAL, ACTIVE, NORMAL );
        add( 3, ACTIVE, WARNING, ACTIVE, NORMAL );
        add( 4, ERROR, MANUALACK, ERROR, MANUALACK );
        add( 4, ERROR, AUTOACK, ERROR, AUTOACK );
        add( 5, ALERT, MANUALACK, ALERT, MANUALACK );
        add( 5, ALERT, AUTOACK, ALERT, AUTOACK );
        add( 6, ERROR, NEW, ERROR, NEW );
        add( 7, ALERT, NEW, ALERT, NEW );
    }


    /**
     * Ranks of the system state: technical health first, so errors rank above alerts; offline is
     * the least important. Every state is shown as itself.
     */
    public void initDefaultSystemRank()
    {
        ranks = new ArrayList<StateRank>();
        add( 1, OFFLINE, NOMINOR, OFFLINE, NOMINOR );
        add( 2, INACTIVE, NOMINOR, INACTIVE, NOMINOR );
        add( 3, ACTIVE, NORMAL, ACTIVE, NORMAL );
        add( 4, ACTIVE, WARNING, ACTIVE, WARNING );
        add( 5, ALERT, MANUALACK, ALERT, MANUALACK );
        add( 5, ALERT, AUTOACK, ALERT, AUTOACK );
        add( 6, ALERT, NEW, ALERT, NEW );
        add( 7, ERROR, MANUALACK, ERROR, MANUALACK );
        add( 7, ERROR, AUTOACK, ERROR, AUTOACK );
        add( 8, ERROR, NEW, ERROR, NEW );
    }


    /**
     * Ranks of a sensor group: alerts above errors, a sensor out of measurement (INACTIVE) above
     * active ones, an offline sensor the least important. Every state is shown as itself.
     */
    public void initSensorGroupRank()
    {
        ranks = new ArrayList<StateRank>();
        add( 1, OFFLINE, NOMINOR, OFFLINE, NOMINOR );
        add( 2, ACTIVE, NORMAL, ACTIVE, NORMAL );
        add( 3, ACTIVE, WARNING, ACTIVE, WARNING );
        add( 4, INACTIVE, NOMINOR, INACTIVE, NOMINOR );
        add( 5, ERROR, MANUALACK, ERROR, MANUALACK );
        add( 5, ERROR, AUTOACK, ERROR, AUTOACK );
        add( 6, ERROR, NEW, ERROR, NEW );
        add( 7, ALERT, MANUALACK, ALERT, MANUALACK );
        add( 7, ALERT, AUTOACK, ALERT, AUTOACK );
        add( 8, ALERT, NEW, ALERT, NEW );
    }


    /**
     * Take the ranks from a specification:
     * <pre>
     * &lt;RankSpecification&gt;
     *   &lt;Rank major="INACTIVE" minor="NOMINOR" rank="1" resultMajor="ACTIVE" resultMinor="NORMAL"/&gt;
     *   ...
     * &lt;/RankSpecification&gt;
     * </pre>
     * resultMajor and resultMinor default to major and minor.
     * @param rankSpecification the RankSpecification element
     */
    public void initRank( Element rankSpecification )
    {
        ranks = new ArrayList<StateRank>();
        NodeList rankElems = rankSpecification.getElementsByTagName( "Rank" );
        for ( int i = 0; i < rankElems.getLength(); i++ )
        {
            Element rankElem = (Element) rankElems.item( i );
            String major = rankElem.getAttribute( "major" );
            String minor = rankElem.getAttribute( "minor" );
            String resultMajor = rankElem.getAttribute( "resultMajor" );
            String resultMinor = rankElem.getAttribute( "resultMinor" );
            add( Integer.parseInt( rankElem.getAttribute( "rank" ) ),
                    MajorStateType.valueOf( major ), MinorStateType.valueOf( minor ),
                    MajorStateType.valueOf( resultMajor.isEmpty() ? major : resultMajor ),
                    MinorStateType.valueOf( resultMinor.isEmpty() ? minor : resultMinor ) );
        }
    }


    /**
     * @return the rank of the pair, or null if it is not ranked.
     */
    public StateRank getStateRank( MajorStateType major, MinorStateType minor )
    {
        for ( StateRank stateRank : ranks )
        {
            if ( stateRank.majorState == major && stateRank.minorState == minor )
            {
                return stateRank;
            }
        }
        return null;
    }


    /**
     * @return the rank with the lowest rank value (the first of equals).
     */
    public StateRank getLowestRank()
    {
        StateRank lowest = null;
        for ( StateRank stateRank : ranks )
        {
            if ( null == lowest || stateRank.rank < lowest.rank )
            {
                lowest = stateRank;
            }
        }
        return lowest;
    }


    /**
     * @return the rank with the highest rank value (the first of equals).
     */
    public StateRank getHighestRank()
    {
        StateRank highest = null;
        for ( StateRank stateRank : ranks )
        {
            if ( null == highest || stateRank.rank > highest.rank )
            {
                highest = stateRank;
            }
        }
        return highest;
    }


    /**
     * @param deviceStates states to pick from; a state without a rank is skipped
     * @return a new state in the resulting state of the highest ranked entry (the first of
     *         equals), stamped with the current time; null if none has a rank.
     */
    public DeviceState getHighestRank( ArrayList<DeviceState> deviceStates )
    {
        StateRank highest = null;
        for ( DeviceState deviceState : deviceStates )
        {
            StateRank stateRank = getStateRank( deviceState.getMajorState(),
                    deviceState.getMinorState() );
            if ( null != stateRank && ( null == highest || stateRank.rank > highest.rank ) )
            {
                highest = stateRank;
            }
        }
        return null == highest ? null : new DeviceState( highest.resultMajorState,
                highest.resultMinorState, System.currentTimeMillis() );
    }


    private void add( int rank, MajorStateType major, MinorStateType minor,
            MajorStateType resultMajor, MinorStateType resultMinor )
    {
        ranks.add( new StateRank( rank, major, minor, resultMajor, resultMinor ) );
    }
}
