package test.bruhnNewtech.sensorserver.devicestate;

import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test builds its output by walking MajorStateType.values() and MinorStateType.values() in
 * declaration order and compares it with a checked-in reference file. Adding, removing or
 * reordering an enum constant therefore changes the expected text, and the matching reference
 * files must be rewritten.
 */
public class DeviceStateTest
{

    /**
     * These paths are relative, so FileReader resolves them against the working directory. They
     * are found only when the tests run from the directory that holds the source folder.
     */
    private static final String LEGAL_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/DeviceStateLegal.ref";
    private static final String ACTIVENORMAL_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/ActiveNormal.ref";
    private static final String ACTIVEWARNING_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/ActiveWarning.ref";
    private static final String INACTIVE_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/Inactive.ref";
    private static final String OFFLINE_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/Offline.ref";
    private static final String ALERTNEW_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/AlertNew.ref";
    private static final String ALERTMANUALACK_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/AlertManual.ref";
    private static final String ALERTAUTOACK_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/AlertAuto.ref";
    private static final String ERRORNEW_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/ErrorNew.ref";
    private static final String ERRORMANUALACK_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/ErrorManual.ref";
    private static final String ERRORAUTOACK_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/ErrorAuto.ref";
    private static final String STATETEXT_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/StateText.ref";
    private static final String STATECOLOR_REF_FILENAME       = "source/test/bruhnNewtech/sensorserver/devicestate/StateColor.ref";


    /**
     * Read an input reference file into a <code>String</code> 
     * @param fileName file name of the reference file
     * @return <code>String</code> with the ref file content.
     * @throws IOException If something goes wrong.
     */
    private String readRefFile( String fileName )
            throws IOException
    {
        // try-with-resources closes the reader on both the normal return and an IOException from
        // readLine.
        try ( BufferedReader in = new BufferedReader( new FileReader( fileName ) ) )
        {

            String line = new String();
            StringBuilder message = new StringBuilder();
            while ( (line = in.readLine()) != null )
            {
                // readLine strips "\n", "\r\n" and "\r", and a "\n" is appended after every line,
                // the last one included. A reference file with CRLF line endings, or one without a
                // final newline, still matches a result whose lines all end in "\n".
                message.append( line + "\n" );
            }

            return message.toString();
        }
    }


    /**
     * check to see if the reference file equals the result
     * @param refFileName name of the reference file
     * @param resStringBuilder result to compare with the reference file
     * @return true if files are identical.
     */
    private boolean checkRefFile(
            String   refFileName,
            StringBuilder resStringBuilder )
    {
        // A missing or unreadable reference file makes the check return false, so the test fails
        // through its assertion rather than with an IOException.
        boolean bResult = false;

        try
        {
            // read the entire ref file into a string
            String refString = readRefFile( refFileName );

            // convert the StringBuilder to a string
            String resString = resStringBuilder.toString();

            // check that this is equal to our test string
            bResult = refString.equals( resString );
        }
        catch( IOException e )
        {
            // leave bResult false
        }
        return bResult;
    }

    
    /*
     * Test all major and minor state combinations for validity and compare
     * the result with the ref file.
     */
    @Test
    public void legalTest()
    {
        DeviceState deviceState = new DeviceState(1L);
        StringBuilder deviceTest = new StringBuilder();
        boolean      legalCombination = false;
        // Every major/minor pair is written, legal or not. With 5 major and 6 minor constants this
        // gives 30 lines.
        for( MajorStateType major : MajorStateType.values() )
        {
            for( MinorStateType minor : MinorStateType.values() )
            {
                legalCombination = deviceState.legalMajorMinor(major, minor);
                if( legalCombination )
                {
                    // The exact text, including the three spaces before OK or NOT, is part of the
                    // comparison.
                    deviceTest.append(major.toString()+"-"+minor.toString()+"   OK\n");
                }
                else
                {
                    deviceTest.append(major.toString()+"-"+minor.toString()+"   NOT\n");
                }
            }
        }
        Assert.assertTrue("LegalTest failed",
                checkRefFile(LEGAL_REF_FILENAME, deviceTest));
    }
    
    /*
     * Test that the correct display text is returned for each combination
     * of major and minor states.
     */
    @Test
    public void displayTextTest()
    {
        DeviceState deviceState = new DeviceState(1L);
        DeviceState testState = null;
        StringBuilder deviceTest = new StringBuilder();
        boolean      legalCombination = false;
        for( MajorStateType major : MajorStateType.values() )
        {
            for( MinorStateType minor : MinorStateType.values() )
            {
                legalCombination = deviceState.legalMajorMinor(major, minor);
                // Only pairs accepted by legalMajorMinor are built with the three-argument
                // constructor. Illegal pairs leave no line, so this reference has fewer lines than
                // the legality one.
                if( legalCombination )
                {
                    testState = new DeviceState(major,minor,1L);
                    deviceTest.append(major.toString()+"-"+minor.toString()+" :"+testState.getStateText()+"\n");
                }
            }
        }
        Assert.assertTrue("StateText failed",
                checkRefFile(STATETEXT_REF_FILENAME, deviceTest));
    }

    /*
     * Test that the correct COLOR is returned for each combination
     * of major and minor states.
     */
    @Test
    public void displayColorTest()
    {
        DeviceState deviceState = new DeviceState(1L);
        DeviceState testState = null;
        StringBuilder deviceTest = new StringBuilder();
        boolean      legalCombination = false;
        for( MajorStateType major : MajorStateType.values() )
        {
            for( MinorStateType minor : MinorStateType.values() )
            {
                legalCombination = deviceState.legalMajorMinor(major, minor);
                if( legalCombination )
                {
                    testState = new DeviceState(major,minor,1L);
                    // The reference holds whatever toString returns for the color value.
                    deviceTest.append(major.toString()+"-"+minor.toString()+" :"+testState.getStateColor().toString()+"\n");
                }
            }
        }
        Assert.assertTrue("StateText failed",
                checkRefFile(STATECOLOR_REF_FILENAME, deviceTest));
    }


    /**
     * Test if the set major minor state is ok from one state to another.
     * @param major starting major state
     * @param minor starting minor state
     * @param majorTest final major state.
     * @param minorTest final minor state
     * @return true if transition is legal.
     */
    private boolean isSetOK( MajorStateType major, MinorStateType minor,MajorStateType majorTest, MinorStateType minorTest )
    {
        // The starting state is built directly, so each check covers one transition from that
        // state only.
        DeviceState deviceState = new DeviceState(major,minor,0L);
        return deviceState.setMajorMinorState(majorTest, minorTest);
    }
    
    /**
     * test set state transition and return a builder of the result.
     * @param major Starting major state
     * @param minor Starting minor state.
     * @return string builder with result of test.
     */
    private StringBuilder setMajorMinorTest( MajorStateType major, MinorStateType minor )
    {

        StringBuilder deviceTest = new StringBuilder();
        boolean      legalCombination = false;
        for( MajorStateType majorTest : MajorStateType.values() )
        {
            for( MinorStateType minorTest : MinorStateType.values() )
            {
                // isSetOK builds a fresh DeviceState for each target pair. An accepted transition
                // therefore cannot change the starting point of the next check.
                legalCombination = isSetOK(major,minor,majorTest, minorTest);
                // The From: prefix is written for every target pair. The output has one line per
                // major/minor combination, whether or not it is legal.
                deviceTest.append("From:"+major.toString()+"-"+minor.toString()+" To:");
                if( legalCombination )
                {
                    deviceTest.append(majorTest.toString()+"-"+minorTest.toString()+"   OK\n");
                }
                else
                {
                    deviceTest.append(majorTest.toString()+"-"+minorTest.toString()+"   NOT\n");
                }
            }
        }
        return deviceTest;
    }

    /*
     * Test allowed transitions for Active/Normal state.
     */
    @Test
    public void activeNormalTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ACTIVE, MinorStateType.NORMAL );
        Assert.assertTrue( "Active-Normal test failed",
                checkRefFile(ACTIVENORMAL_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Active/Warning state.
     */
    @Test
    public void activeWarningTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ACTIVE, MinorStateType.WARNING );
        Assert.assertTrue( "Active-Warning test failed",
                checkRefFile(ACTIVEWARNING_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Inactive state.
     */
    @Test
    public void incativeTest()
    {
        // NOMINOR is the only minor these tests pair with INACTIVE and OFFLINE.
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.INACTIVE, MinorStateType.NOMINOR );
        Assert.assertTrue( "Incative test failed",
                checkRefFile(INACTIVE_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Offline state.
     */
    @Test
    public void offlineTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.OFFLINE, MinorStateType.NOMINOR );
        Assert.assertTrue( "Offline test failed",
                checkRefFile(OFFLINE_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Alert/New state.
     */
    @Test
    public void alertNewTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ALERT, MinorStateType.NEW );
        Assert.assertTrue( "Alert-New test failed",
                checkRefFile(ALERTNEW_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Alert/Manual state.
     */
   @Test
    public void alertManualTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ALERT, MinorStateType.MANUALACK );
        Assert.assertTrue( "Alert-Manual test failed",
                checkRefFile(ALERTMANUALACK_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Alert/Auto state.
     */
    @Test
    public void alertAutoTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ALERT, MinorStateType.AUTOACK );
        Assert.assertTrue( "Alert-Auto test failed",
                checkRefFile(ALERTAUTOACK_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Error/New state.
     */
    @Test
    public void errorNewTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ERROR, MinorStateType.NEW );
        Assert.assertTrue( "Error-New test failed",
                checkRefFile(ERRORNEW_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Error/Manual state.
     */
    @Test
    public void errorManualTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ERROR, MinorStateType.MANUALACK );
        Assert.assertTrue( "Error-Manual test failed",
                checkRefFile(ERRORMANUALACK_REF_FILENAME, deviceTest) );
    }
    /*
     * Test allowed transitions for Error/Auto state.
     */
    @Test
    public void errorAutoTest()
    {
        StringBuilder deviceTest = setMajorMinorTest( MajorStateType.ERROR, MinorStateType.AUTOACK );
        Assert.assertTrue( "Error-Auto test failed",
                checkRefFile(ERRORAUTOACK_REF_FILENAME, deviceTest) );
    }

    
    /**
     * Test transition from alert/new to offline.
     */

    @Test
    public void alertNewToOfflineTest()
    {
        // The state starts from the one-argument constructor, so the test also depends on
        // ALERT/NEW being reachable from that initial state.
        DeviceState deviceState = new DeviceState(10L);
        
        Assert.assertTrue("Failed to set state to ALERT/NEW",
        deviceState.setMajorMinorState(MajorStateType.ALERT, MinorStateType.NEW));
        // setStateChanges is called between accepted transitions. This checks that OFFLINE is
        // still reachable along this sequence, not only from a freshly built state as in
        // setMajorMinorTest.
        deviceState.setStateChanges();
        Assert.assertTrue("Failed to set state to ALERT/NEW",
                deviceState.setMajorMinorState(MajorStateType.OFFLINE, MinorStateType.NOMINOR));
    }
    /**
     * Test transition from manualack to offline.
     */

    @Test
    public void alertManualAckToOfflineTest()
    {
        DeviceState deviceState = new DeviceState(10L);
        
        Assert.assertTrue("Failed to set state to ALERT/NEW",
        deviceState.setMajorMinorState(MajorStateType.ALERT, MinorStateType.NEW));
        // The second step sees a state that has already passed through ALERT/NEW and
        // setStateChanges, unlike the direct ALERT/MANUALACK start in alertManualTest.
        deviceState.setStateChanges();
        Assert.assertTrue("Failed to set state to ALERT/MANUALACK",
                deviceState.setMajorMinorState(MajorStateType.ALERT, MinorStateType.MANUALACK));
        deviceState.setStateChanges();
        Assert.assertTrue("Failed to set state to ALERT/NEW",
                deviceState.setMajorMinorState(MajorStateType.OFFLINE, MinorStateType.NOMINOR));
    }

    /**
     *Test transition from autoacknowledge to offline.
     */
    @Test
    public void alertAutomaticAckToOfflineTest()
    {
        DeviceState deviceState = new DeviceState(10L);
        
        Assert.assertTrue("Failed to set state to ALERT/NEW",
        deviceState.setMajorMinorState(MajorStateType.ALERT, MinorStateType.NEW));
        // Same sequence as the manual case, but acknowledged with AUTOACK before the move to
        // OFFLINE.
        deviceState.setStateChanges();
        Assert.assertTrue("Failed to set state to ALERT/AUTOACK",
                deviceState.setMajorMinorState(MajorStateType.ALERT, MinorStateType.AUTOACK));
        deviceState.setStateChanges();
        Assert.assertTrue("Failed to set state to ALERT/NEW",
                deviceState.setMajorMinorState(MajorStateType.OFFLINE, MinorStateType.NOMINOR));
    }

}
