/*
 * Checks BasicDoseRateReading through its public calls: each test builds a fresh reading with the
 * same id, feeds values with updateValue, and compares what getValue, getUOM, getUOMType or
 * hasReadingChanged report against fixed expectations. The string arrays are parallel tables
 * indexed together, so entry i of an input array pairs with entry i of its output array. Scaling,
 * formatting and trend settings are applied before the first update. Each hasReadingChanged
 * assertion judges only the single updateValue call just before it.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.DoseRateUOMType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicDoseRateReading;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test of the BasicDoseRateReading class
 */
public class BasicDoseRateReadingTest
{
    private static final String DOSERATE_ID = "Doserate";
    
    /**
     * Ten inputs that run from 0.123 to 123,000,000 in steps of ten, so each output table needs
     * exactly ten entries in the same order.
     */
    private static final String[] DOSERATE_VALUES = {"0.123E0", "0.123E1", "0.123E2", "0.123E3",
                                                                "0.123E4", "0.123E5", "0.123E6", "0.123E7",
                                                                "0.123E8", "0.123E9"};
    
    /**
     * Expected default rendering: trailing zeros are dropped, and values of 1000 and above use an
     * exponent that is a multiple of three, e.g. 0.123E4 = 1230 appears as 1.23E+3 and 0.123E9 =
     * 123,000,000 as 123E+6.
     */
    private static final String[] DOSERATE_OUTVALUES = {"0.123UGH", "1.23UGH", "12.3UGH", "123UGH",
                                                                   "1.23E+3UGH", "12.3E+3UGH", "123E+3UGH", "1.23E+6UGH", 
                                                                   "12.3E+6UGH", "123E+6UGH"};
    
    /**
     * Expected output once updateScaleTest sets three decimals and three UOM ranges; e.g. 0.123E4
     * = 1230 UGH falls in the second range and shows as 0.123CGH, and 0.123E8 = 12,300,000 falls
     * in the third and shows as 12.300GH.
     */
    private static final String[] DOSERATE_SCALEU_OUTVALUES = {"0.123UGH", "1.230UGH", "12.300UGH", "123.000UGH",
                                                               "0.123CGH", "1.230CGH", "12.300CGH", "123.000CGH",
                                                               "12.300GH", "123.000GH"};
    
    
    /**
     * Combined value-and-UOM strings for the single-argument updateValue; the value part keeps its
     * trailing zeros, as the matching entries in DOSERATE_LEGALVALUE show.
     */
    private static final String[] DOSERATE_LEGALVALUEUOM = {"0.123NGH", "1.230UGH", "12.300MGH", "123.000CGH",
                                                            "0.123NSH", "1.230USH", "12.300MSH", "123.000CSH",
                                                            "12.300GH", "123.000SVH"}; 
    
    /**
     * Value expected from getValue for each entry of DOSERATE_LEGALVALUEUOM, equal to the numeric
     * text before the UOM letters.
     */
    private static final String[] DOSERATE_LEGALVALUE = {"0.123", "1.230", "12.300", "123.000",
                                                         "0.123", "1.230", "12.300", "123.000",
                                                         "12.300", "123.000"}; 
        
    /**
     * UOM type expected from getUOMType for each entry of DOSERATE_LEGALVALUEUOM, in the same
     * order.
     */
    private static final DoseRateUOMType[] DOSERATE_LEGALUOM = {DoseRateUOMType.NGH, DoseRateUOMType.UGH, DoseRateUOMType.MGH,DoseRateUOMType.CGH,
                                             DoseRateUOMType.NSH, DoseRateUOMType.USH, DoseRateUOMType.MSH, DoseRateUOMType.CSH, 
                                             DoseRateUOMType.GH, DoseRateUOMType.SVH};
    
    public BasicDoseRateReadingTest()
    {
    }

    @Test
    /**
     * Simple update test
     */
    public void updateTest()
    {
        // No formatting or scaling is set here, so the output shows the reading's default
        // rendering, and the UOM passed in comes back unchanged from getUOM.
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        for (int idx = 0; idx < DOSERATE_VALUES.length; idx++)
        {
            doseRateReading.updateValue(DOSERATE_VALUES[idx], DoseRateUOMType.UGH, false);
            String valueAndUOM = doseRateReading.getValue() + doseRateReading.getUOM();
            Assert.assertEquals(DOSERATE_OUTVALUES[idx], valueAndUOM);
        }
    }
    
    @Test
    /**
     * Update with scaling test
     */
    public void updateScaleTest()
    {
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        // Three fraction digits: 1.23 becomes 1.230 and 123 becomes 123.000 in
        // DOSERATE_SCALEU_OUTVALUES.
        doseRateReading.setFormatting(1, 3);
        // Each call adds a range from UGH input to an output UOM; the ranges are consecutive with
        // upper bounds 1000, 10000000 and 1000000000, and no input sits on a bound, so each input
        // lies inside exactly one. This first range keeps UGH, so 123 stays 123.000UGH.
        doseRateReading.setScaling(0.0E0, 1000.0E0 , DoseRateUOMType.UGH, DoseRateUOMType.UGH);
        // Inputs from 1230 to 1,230,000 UGH land here and the expectations divide them by 10000,
        // e.g. 1,230,000 becomes 123.000CGH.
        doseRateReading.setScaling(1000.0E0, 10000000.0E0 , DoseRateUOMType.UGH, DoseRateUOMType.CGH);
        // Inputs of 12,300,000 and 123,000,000 UGH land here and the expectations divide them by
        // 1,000,000, giving 12.300GH and 123.000GH.
        doseRateReading.setScaling(10000000.0E0, 1000000000.0E0 , DoseRateUOMType.UGH, DoseRateUOMType.GH);
        for (int idx = 0; idx < DOSERATE_VALUES.length; idx++)
        {
            doseRateReading.updateValue(DOSERATE_VALUES[idx], DoseRateUOMType.UGH, false);
            String valueAndUOM = doseRateReading.getValue() + doseRateReading.getUOM();
            Assert.assertEquals(DOSERATE_SCALEU_OUTVALUES[idx], valueAndUOM);
        }
    }
    
    @Test
    /**
     * Test: Has test changed when UOM changes
     */
    public void hasReadingChangedUOMTest()
    {
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        // Trend calculation is switched off so only value and UOM can make hasReadingChanged true;
        // the trend test shows that with it on, equal updates can also report a change.
        doseRateReading.activateTrendCalculation(false);
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        // The first update after construction counts as a change.
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        // Same value with a different UOM type is reported as a change.
        doseRateReading.updateValue("1.0", DoseRateUOMType.USH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.USH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
    }
    
    @Test
    /**
     * Test: Has test changed when value changes
     */
    public void hasReadingChangedValueTest()
    {
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        doseRateReading.activateTrendCalculation(false);
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
    }

    @Test
    /**
     * Test: Has test changed when trend changes
     */
    public void hasReadingChangedTrendTest()
    {
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        
        // With trend calculation off, repeating the same value any number of times keeps reporting
        // no change.
        doseRateReading.activateTrendCalculation(false);
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        
        doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        // Trend on with a window of two updates; for equal values the expected pattern is true,
        // false, true, so the third equal update reports a change although value and UOM stay the
        // same.
        doseRateReading.activateTrendCalculation(true);
        doseRateReading.setTrendWindowSize(2);
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("1.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        // Switching to 2.0 restarts the same pattern: change, no change, change on the third equal
        // value, then no change.
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertTrue(doseRateReading.hasReadingChanged());
        doseRateReading.updateValue("2.0", DoseRateUOMType.UGH, false);
        Assert.assertFalse(doseRateReading.hasReadingChanged());
    }

    @Test
    /**
     * Update from combined value and UOM strings test
     */
    public void valueUomUpdateTestTest()
    {
        BasicDoseRateReading doseRateReading = new BasicDoseRateReading(DOSERATE_ID);
        doseRateReading.activateTrendCalculation(false);
        
        for (int idx = 0; idx < DOSERATE_LEGALVALUEUOM.length; idx++)
        {
            // The single-argument overload splits the text into value and UOM; getUOMType is
            // compared as an enum, getValue as text.
            doseRateReading.updateValue(DOSERATE_LEGALVALUEUOM[idx]);
            Assert.assertTrue("value not correct", DOSERATE_LEGALVALUE[idx].equals(doseRateReading.getValue()));
            Assert.assertTrue("UOM not correct", DOSERATE_LEGALUOM[idx].equals(doseRateReading.getUOMType()));
        }
    }

}
