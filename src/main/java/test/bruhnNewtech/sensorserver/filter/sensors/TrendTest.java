/*
 * JUnit tests for TrendCalculator that feed sequences of values to updateTrend and check getTrend
 * after each one. With the no-argument constructor, the tests expect INIT for the first three
 * values and then INCR, DECR or SAME from the fourth, depending on the direction of the values;
 * reset returns the calculator to INIT with the same warm-up. A calculator built with argument 1
 * is expected to report a trend from the second value and to follow each change of direction at
 * once.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.SensorTrend;
import com.bruhnNewtech.sensorserver.filter.sensors.TrendCalculator;

import org.junit.Assert;
import org.junit.Test;

public class TrendTest
{
   /**
    * Ascending values; the tests feed them forward for a rise and backward for a fall.
    */
   private final static double VALUE_1 = 1.0;
   private final static double VALUE_2 = 2.0;
   private final static double VALUE_3 = 3.0;
   private final static double VALUE_4 = 4.0;
   private final static double VALUE_5 = 5.0;
   private final static double VALUE_6 = 6.0;

   private final static double EPSILON = 0.0000000001;

   /**
    * Rising values 1 to 4 give three INIT results and then INCR at the fourth, which holds through
    * 5 and 6.
    */
   @Test
   public void incTest()
   {
      TrendCalculator trend = new TrendCalculator();

      SensorTrend currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_1);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_2);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_3);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_4);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be INCR", (SensorTrend.INCR.equals(currentTrend)));

      trend.updateTrend(VALUE_5);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be INCR", (SensorTrend.INCR.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be INCR", (SensorTrend.INCR.equals(currentTrend)));
   }
   
   /**
    * Values 6 down to 3 give DECR at the fourth update, and it holds as the values keep falling.
    */
   @Test
   public void decTest()
   {
      TrendCalculator trend = new TrendCalculator();

      SensorTrend currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_5);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_4);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_3);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be DECR", (SensorTrend.DECR.equals(currentTrend)));

      trend.updateTrend(VALUE_2);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be DECR", (SensorTrend.DECR.equals(currentTrend)));

      // Repeats VALUE_2 instead of stepping down; the test still expects DECR, so one equal step
      // does not switch the trend to SAME.
      trend.updateTrend(VALUE_2);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be DECR", (SensorTrend.DECR.equals(currentTrend)));
   }

   /**
    * Six equal values: INIT for the first three, then SAME from the fourth on.
    */
   @Test
   public void sameTest()
   {
      TrendCalculator trend = new TrendCalculator();

      SensorTrend currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));
   }

   /**
    * Builds a SAME trend, resets, and checks that the warm-up starts over.
    */
   @Test
   public void resetTest()
   {
      TrendCalculator trend = new TrendCalculator();

      SensorTrend currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be SAME", (SensorTrend.SAME.equals(currentTrend)));

      // After reset the earlier 6.0 readings no longer count: three more updates still report
      // INIT.
      trend.reset();
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be INIT", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));

      // The fourth value after reset is 5.0 after three 6.0s and gives DECR at once, showing that
      // the count restarted from zero.
      trend.updateTrend(VALUE_5);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be DECR", (SensorTrend.DECR.equals(currentTrend)));
   }

   @Test
   public void smallWindowTest()
   {
      // With argument 1, this test expects the warm-up to last only one value.
      TrendCalculator trend = new TrendCalculator(1);

      SensorTrend currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.INIT.equals(currentTrend)));
      
      // The second update already yields a trend: 6.0 then 6.0 is expected to be SAME.
      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.SAME.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be init", (SensorTrend.SAME.equals(currentTrend)));

      // A step from 6.0 to 5.0 switches the trend straight to DECR, and the step back to 6.0
      // switches it to INCR on the next update.
      trend.updateTrend(VALUE_5);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be DECR", (SensorTrend.DECR.equals(currentTrend)));

      trend.updateTrend(VALUE_6);
      currentTrend = trend.getTrend();
      Assert.assertTrue("Trend should be INCR", (SensorTrend.INCR.equals(currentTrend)));
   }
}
