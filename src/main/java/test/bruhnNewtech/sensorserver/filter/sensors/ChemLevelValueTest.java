/*
 * Checks when ChemLevelValue.hasReadingChanged reports a change after each updateSubstance call.
 * One test runs with trend calculation switched off. The other compares that mode with trend
 * calculation on and a window size of 2, where repeated identical values are still expected to be
 * reported periodically.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.ChemLevelValue;

import org.junit.Assert;
import org.junit.Test;

/**
 * Simple test of ChemLevelValue.
 */
public class ChemLevelValueTest {

   
    /**
     * Tests the correct setting and updating of Level values and the
     * behavior of the hasReadingChanged method.
     */
    @Test
    public void hasReadingChangedValueTest() {
        ChemLevelValue chemLevelValue = new ChemLevelValue();

        // With trends off, only a differing value should count as a change.
        chemLevelValue.activateTrendCalculation(false);
        
        // The first update is expected to count as a change even though no earlier value was set.
        chemLevelValue.updateSubstance(1d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        
        chemLevelValue.updateSubstance(1d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        
        // Moving from 1 to 2 is a change, and repeating 2 immediately afterwards is not.
        chemLevelValue.updateSubstance(2d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());     
    }
    
    
    
    /**
     * Tests the correct setting and updating of Trend values and the
     * behavior of the hasReadingChanged method.
     */
    @Test
    public void hasReadingChangedTrendTest() {
        ChemLevelValue chemLevelValue = new ChemLevelValue();

        
        // Without trend calculation only value changes count
        chemLevelValue.activateTrendCalculation(false);
        chemLevelValue.updateSubstance(1d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(1d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        // Three or more identical updates in a row stay unchanged while trends are off.
        chemLevelValue.updateSubstance(1d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        
        chemLevelValue.updateSubstance(2d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        
        
        // Trend calculation with a window of size 2
        chemLevelValue = new ChemLevelValue();
        chemLevelValue.activateTrendCalculation(true);
        // Trend calculation is enabled before the first update, and the window is 2 updates.
        chemLevelValue.setTrendWindowSize(2);
        
        chemLevelValue.updateSubstance(1d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(1d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        // With a window of 2, the third identical 1 is expected to report a change again, so
        // repeated values alternate: true, false, true.
        chemLevelValue.updateSubstance(1d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        
        // A new value is reported at once and restarts the alternation: 2 gives true, false, true,
        // false over four updates.
        chemLevelValue.updateSubstance(2d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertTrue(chemLevelValue.hasReadingChanged());
        chemLevelValue.updateSubstance(2d);
        Assert.assertFalse(chemLevelValue.hasReadingChanged());
        
    }

}
