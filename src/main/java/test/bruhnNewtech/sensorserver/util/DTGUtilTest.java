/*
 * Checks DTGUtil.getDTGString, which turns an ISO-8601 timestamp with an offset into the UTC day,
 * hour and minute, then Z, then the uppercase month abbreviation and the year, dropping the
 * seconds. Malformed input yields "-".
 */
package test.bruhnNewtech.sensorserver.util;

import com.bruhnNewtech.sensorserver.util.DTGUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * {@link DTGUtil} test class.
 */
public class DTGUtilTest {
    
    /**
     * 13:14 at +01:00 is 12:14 UTC, which gives 301214ZOCT2007; at -01:00 the same time is 14:14
     * UTC. The stated offset alone sets the shift, whatever the date.
     */
    private static final String SUMMERTESTTIME_1 = "2007-10-30T13:14:15+01:00";
    private static final String SUMMERTESTRES_1 = "301214ZOCT2007";
    
    private static final String SUMMERTESTTIME_2 = "2009-10-24T13:14:15+01:00";
    private static final String SUMMERTESTRES_2 = "241214ZOCT2009";
    
    private static final String SUMMERTESTTIME_3 = "2009-10-24T13:14:15-01:00";
    private static final String SUMMERTESTRES_3 = "241414ZOCT2009";
    
    private static final String VINTERTESTTIME_1 = "2009-10-25T13:14:15+01:00";
    private static final String VINTERTESTRES_1 = "251214ZOCT2009";

    /**
     * With the hyphen between month and day missing, the result must be "-" rather than an
     * exception.
     */
    private static final String ERRORTESTTIME_1 = "2007-1030T13:14:15+01:00";
    private static final String ERRORTESTRES_1 = "-";

    @Test
    public void dtgStringTest() {
        Assert.assertEquals(DTGUtil.getDTGString(SUMMERTESTTIME_1), SUMMERTESTRES_1);
        Assert.assertEquals(DTGUtil.getDTGString(SUMMERTESTTIME_2), SUMMERTESTRES_2);
        Assert.assertEquals(DTGUtil.getDTGString(SUMMERTESTTIME_3), SUMMERTESTRES_3);
        Assert.assertEquals(DTGUtil.getDTGString(VINTERTESTTIME_1), VINTERTESTRES_1);
        Assert.assertEquals(DTGUtil.getDTGString(ERRORTESTTIME_1), ERRORTESTRES_1);
    }

}
