/*
 * Checks the state rank tables of StateRankManager by printing, for ten fixed device states, each
 * state's rank and resulting state, and comparing that text with a stored reference file. Each
 * ranking test sets up a new manager with one of four setups (miniview defaults, system defaults,
 * sensor group, or an XML rank specification), dumps it through completeRankDump, and then checks
 * which major state getLowestRank and getHighestRank report. The last test builds a list of states
 * one at a time and checks which state getHighestRank picks from the whole list after each
 * addition.
 */
package test.bruhnNewtech.sensorserver.devicestate;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.devicestate.StateRankManager;
import com.bruhnNewtech.sensorserver.devicestate.StateRankManager.StateRank;
import com.bruhnNewtech.testutils.ReferenceFileTester;

import java.io.File;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tests of Device state rank functionality.
 * 
 */

public class StateRankTest
{

    // package and path info
    protected static final String REFERENCE_SUBDIRECTORY = "/ref/";
    protected static final String REFERENCE_EXTENSION    = "ref";

    /**
     * Ends every line of the rank dump, so the reference files must use the same single newline
     * after each line for the text comparison to match.
     */
    protected static final String LF_LINE                = "\n";

    /**
     * Expected dump for the miniview default ranking; the files below hold the expected dumps for
     * system, sensor group and XML-specified ranking.
     */
    private static final String   MINIVIEWSTATERANK      = "miniviewstaterank.ref";
    private static final String   SYSTEMSTATERANK        = "systemstaterank.ref";
    private static final String   SENSORGROUPRANK        = "sensorgroupstaterank.ref";
    private static final String   SPECIFICRANK           = "specificrank.ref";
    /**
     * Unlike the names above, this is the XML input read by sensorSpecificRankTest to build a
     * ranking, not an expected dump.
     */
    private static final String   RANKSPECIFICATION      = "rankspecification.inp";

    /**
     * Built from the test class's package, so it becomes
     * "./source/test/bruhnNewtech/sensorserver/devicestate/", relative to the working directory;
     * the dot is escaped because replaceAll takes a regex, in which a bare "." would match every
     * character.
     */
    private final String          dataDirectoryPath      = String.format( "./source/%1$s/",
                                                                 this.getClass()
                                                                         .getPackage()
                                                                         .getName()
                                                                         .replaceAll( "\\.",
                                                                                 "/" ) );



    private String getRefFileName( String fileName )
    {
        // No separator is added here because dataDirectoryPath already ends with "/".
        return dataDirectoryPath + fileName;
    }


    /**
     * Create a list with one of each possible state.
     * 
     * @return created DeviceState list.
     */
    private ArrayList<DeviceState> createCompleteDeviceStateList()
    {
        // The order of these ten entries sets the order of lines in every rank dump, so reordering
        // or adding states changes the text that all four reference files must match.
        ArrayList<DeviceState> deviceStateList = new ArrayList<DeviceState>();

        deviceStateList.add( new DeviceState( MajorStateType.ACTIVE,
                MinorStateType.NORMAL, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.ACTIVE,
                MinorStateType.WARNING, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.INACTIVE,
                MinorStateType.NOMINOR, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.OFFLINE,
                MinorStateType.NOMINOR, 0L ) );
        deviceStateList.add( new DeviceState(
                MajorStateType.ALERT, MinorStateType.NEW, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.ALERT,
                MinorStateType.MANUALACK, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.ALERT,
                MinorStateType.AUTOACK, 0L ) );
        deviceStateList.add( new DeviceState(
                MajorStateType.ERROR, MinorStateType.NEW, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.ERROR,
                MinorStateType.MANUALACK, 0L ) );
        deviceStateList.add( new DeviceState( MajorStateType.ERROR,
                MinorStateType.AUTOACK, 0L ) );
        return deviceStateList;
    }


    /**
     * Build a string builder with the rank and resulting major/minor of each
     * possible state.
     * 
     * @param rankManager rank manager to dump.
     * @return The built up string builder.
     */
    private StringBuilder completeRankDump( StateRankManager rankManager )
    {
        // One line per state is written, so each dump has exactly ten lines.
        ArrayList<DeviceState> completeStateList = createCompleteDeviceStateList();
        StringBuilder rankDumpResult = new StringBuilder();
        // for all possible states.
        for ( DeviceState deviceState : completeStateList )
        {
            // get the rank of this state
            StateRank stateRank = rankManager.getStateRank(
                    deviceState.getMajorState(), deviceState.getMinorState() );

            // create line with input major/minor and result major/minor and
            // rank value
            rankDumpResult.append( deviceState.getMajorState().toString() )
                    .append( "/" )
                    .append( deviceState.getMinorState().toString() )
                    .append( "=" );
            // Both the rank number and the state it maps to are written, so a change in either
            // shows up as a reference file mismatch; the resulting state can differ from the input
            // state shown on the left of "=".
            rankDumpResult.append( Integer.toString( stateRank.getRank() ) )
                    .append( " Resulting state:" )
                    .append( stateRank.getResultMajorState().toString() )
                    .append( "/" )
                    .append( stateRank.getResultMinorState().toString() )
                    .append( LF_LINE );
        }
        return rankDumpResult;
    }


    /**
     * Test creation of miniview rank function.
     */
    @Test
    public void miniviewRankTest()
    {
        // A new manager per test keeps the rank tables set by one init method from carrying over
        // to another test.
        StateRankManager stateRankManager = new StateRankManager();
        // init with default values.
        stateRankManager.initDefaultMiniviewRank();
        // get the tested rank results
        StringBuilder rankDump = completeRankDump( stateRankManager );

        // verify the ranks
        Assert.assertTrue( "Miniview Rank is wrong",
                ReferenceFileTester.equalsRefFile(
                        getRefFileName( MINIVIEWSTATERANK ), rankDump ) );

        // check lowest and highest rank
        StateRank stateRank = stateRankManager.getLowestRank();
        // The miniview ranking is expected to have OFFLINE as its lowest major state and ALERT as
        // its highest.
        Assert.assertTrue( "Lowest system Rank should be ERROR",
                MajorStateType.OFFLINE.equals( stateRank.getMajorState() ) );
        StateRank stateRankHigh = stateRankManager.getHighestRank();
        Assert.assertTrue( "Lowest system Rank should be ALERT",
                MajorStateType.ALERT.equals( stateRankHigh.getMajorState() ) );
    }


    /**
     * test system rank.
     */
    @Test
    public void systemRankTest()
    {
        // Same steps as the miniview test, but the system defaults are expected to put ERROR, not
        // ALERT, at the top, with OFFLINE still lowest.
        StateRankManager stateRankManager = new StateRankManager();
        // init with default values.
        stateRankManager.initDefaultSystemRank();
        // get the tested rank results
        StringBuilder rankDump = completeRankDump( stateRankManager );

        Assert.assertTrue( "System Rank is wrong",
                ReferenceFileTester.equalsRefFile(
                        getRefFileName( SYSTEMSTATERANK ), rankDump ) );

        // check lowest and highest rank
        StateRank stateRank = stateRankManager.getLowestRank();
        Assert.assertTrue( "Lowest system Rank should be OFFLINE",
                MajorStateType.OFFLINE.equals( stateRank.getMajorState() ) );
        StateRank stateRankHigh = stateRankManager.getHighestRank();
        Assert.assertTrue( "Lowest system Rank should be ERROR",
                MajorStateType.ERROR.equals( stateRankHigh.getMajorState() ) );
    }


    /**
     * Test sensor group rank.
     */
    @Test
    public void sensorGroupRankTest()
    {
        // The sensor group ranking is expected to run from OFFLINE at the bottom to ALERT at the
        // top.
        StateRankManager stateRankManager = new StateRankManager();
        // init with sensor group values.
        stateRankManager.initSensorGroupRank();
        // get the tested rank results
        StringBuilder rankDump = completeRankDump( stateRankManager );

        Assert.assertTrue( "Sensor group Rank is wrong",
                ReferenceFileTester.equalsRefFile(
                        getRefFileName( SENSORGROUPRANK ), rankDump ) );

        // check lowest and highest rank
        StateRank stateRankLow = stateRankManager.getLowestRank();
        Assert.assertTrue( "Lowest system Rank should be OFFLINE",
                MajorStateType.OFFLINE.equals( stateRankLow.getMajorState() ) );
        StateRank stateRankHigh = stateRankManager.getHighestRank();
        Assert.assertTrue( "Lowest system Rank should be ALERT",
                MajorStateType.ALERT.equals( stateRankHigh.getMajorState() ) );
    }


    /**
     * Test sensor specific rank.
     */
    @Test
    public void sensorSpecificRankTest()
    {
        // Stays null only if parsing throws, and then Assert.fail ends the test first; the null
        // check below also guards against a parse that returns nothing.
        Document rankSpecificationDoc = null;
        // open the rank specification file.
        try
        {
            // The input sits in the same data directory as the reference files, so getRefFileName
            // is reused to build its path.
            rankSpecificationDoc = XMLUtil.parseDocument( new File(
                    getRefFileName( RANKSPECIFICATION ) ) );
        }
        catch ( XMLParseException e )
        {
            Assert.fail();
        }
        Assert.assertTrue( "Rank specification not loaded",
                null != rankSpecificationDoc );
        // get the rank specification element from the document.
        Element rankSpecificElem = XMLUtil.getElementByTagName(
                (Element) rankSpecificationDoc.getFirstChild(),
                "RankSpecification" );

        // The manager is built only after the RankSpecification element is taken from the
        // document's first child, because initRank reads its ranking from that element.
        StateRankManager stateRankManager = new StateRankManager();
        // init with the rank specification.
        stateRankManager.initRank( rankSpecificElem );
        // get the tested rank results
        StringBuilder rankDump = completeRankDump( stateRankManager );

        // The XML specification is expected to give the same lowest and highest major states as
        // the sensor group ranking: OFFLINE and ALERT.
        Assert.assertTrue( "Sensor specific Rank is wrong",
                ReferenceFileTester.equalsRefFile(
                        getRefFileName( SPECIFICRANK ), rankDump ) );

        // check lowest and highest rank
        StateRank stateRankLow = stateRankManager.getLowestRank();
        Assert.assertTrue( "Lowest specific Rank should be OFFLINE",
                MajorStateType.OFFLINE.equals( stateRankLow.getMajorState() ) );
        StateRank stateRankHigh = stateRankManager.getHighestRank();
        Assert.assertTrue( "Lowest specific Rank should be ALERT",
                MajorStateType.ALERT.equals( stateRankHigh.getMajorState() ) );
    }


    /**
     * Test Device State rank methods.
     */
    @Test
    public void deviceStateRankTest()
    {
        // Uses the sensor group ranking, and the list below grows one state at a time, so each
        // check asks for the highest-ranked state among all states added so far.
        StateRankManager stateRankManager = new StateRankManager();
        // init with sensor group values.
        stateRankManager.initSensorGroupRank();
        ArrayList<DeviceState> deviceStateList = new ArrayList<DeviceState>();

        DeviceState resultState;

        // With a single INACTIVE entry, the highest rank must be that same state.
        deviceStateList.add( new DeviceState( MajorStateType.INACTIVE,
                MinorStateType.NOMINOR, 0L ) );
        resultState = stateRankManager.getHighestRank( deviceStateList );
        Assert.assertTrue(
                "Resulting state is wrong",
                MajorStateType.INACTIVE.equals( resultState.getMajorState() )
                        && MinorStateType.NOMINOR.equals( resultState.getMinorState() ) );

        // Adding ACTIVE/NORMAL must not change the result, so under this ranking INACTIVE/NOMINOR
        // is expected to outrank ACTIVE/NORMAL.
        deviceStateList.add( new DeviceState(
                MajorStateType.ACTIVE, MinorStateType.NORMAL, 0L ) );
        resultState = stateRankManager.getHighestRank( deviceStateList );
        Assert.assertTrue(
                "Resulting state is wrong",
                MajorStateType.INACTIVE.equals( resultState.getMajorState() )
                        && MinorStateType.NOMINOR.equals( resultState.getMinorState() ) );

        // OFFLINE is the lowest rank in this ranking, so the result is expected to stay
        // INACTIVE/NOMINOR.
        deviceStateList.add( new DeviceState( MajorStateType.OFFLINE,
                MinorStateType.NOMINOR, 0L ) );
        resultState = stateRankManager.getHighestRank( deviceStateList );
        Assert.assertTrue(
                "Resulting state is wrong",
                MajorStateType.INACTIVE.equals( resultState.getMajorState() )
                        && MinorStateType.NOMINOR.equals( resultState.getMinorState() ) );

        // ERROR/NEW is expected to take over as the highest state, above INACTIVE, ACTIVE and
        // OFFLINE.
        deviceStateList.add( new DeviceState(
                MajorStateType.ERROR, MinorStateType.NEW, 0L ) );
        resultState = stateRankManager.getHighestRank( deviceStateList );
        Assert.assertTrue(
                "Resulting state is wrong",
                MajorStateType.ERROR.equals( resultState.getMajorState() )
                        && MinorStateType.NEW.equals( resultState.getMinorState() ) );

        // ALERT/NEW is expected to outrank ERROR/NEW, which matches ALERT being the highest major
        // state in sensorGroupRankTest.
        deviceStateList.add( new DeviceState(
                MajorStateType.ALERT,
                MinorStateType.NEW, 0L ) );
        resultState = stateRankManager.getHighestRank( deviceStateList );
        Assert.assertTrue(
                "Resulting state is wrong",
                MajorStateType.ALERT.equals( resultState.getMajorState() )
                        && MinorStateType.NEW.equals( resultState.getMinorState() ) );
    }

}
