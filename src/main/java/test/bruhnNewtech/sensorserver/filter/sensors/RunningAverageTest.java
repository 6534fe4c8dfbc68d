/*
 * Checks RunningAverage and RunningAverageDirection with small windows, comparing each average to
 * an expected constant within EPSILON. The sequences confirm that the average covers only the
 * values inserted so far and that the oldest values drop out once the window is full. Three
 * further methods without @Test feed long or mixed sequences, and only one of them asserts a
 * result.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.RunningAverage;
import com.bruhnNewtech.sensorserver.filter.sensors.RunningAverageDirection;

import org.junit.Assert;
import org.junit.Test;

/**
 * Sunny test case for the RunningAverage and RunningAverageDirection.
 */
public class RunningAverageTest {

    private static final double AVERAGE_SPEED1 = 1.5;

    private static final double AVERAGE_SPEED2 = 2.0;

    /**
     * Tolerance for comparing floating-point averages, since exact equality could fail on
     * rounding.
     */
    private static final double EPSILON = 0.0000000001;

    private static final double AVERAGE_DIRECTION1 = 0.0;

    private static final double AVERAGE_DIRECTION2 = 90.0;
    
    /**
     * Test normal scenario.
     */
    @Test
    public void averageTest() { 
        // Holds at most 5 values.
        RunningAverage runningAverage = new RunningAverage(5);
        
        runningAverage.insertValue(1);
        double average = runningAverage.getAverage();
        // After 1 and 2 the average is 1.5, so it counts only the two inserted values and not a
        // zero-filled window of 5.
        runningAverage.insertValue(2);
        average = runningAverage.getAverage();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_SPEED1) < EPSILON);
        // After seven inserts (1 and six 2s) the last five values are all 2, giving 2.0; if the 1
        // were still counted, the result would be 13/7, about 1.857.
        runningAverage.insertValue(2);
        runningAverage.insertValue(2);
        runningAverage.insertValue(2);
        runningAverage.insertValue(2);
        runningAverage.insertValue(2);
        average = runningAverage.getAverage();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_SPEED2) < EPSILON);
    }
    
    /**
     * Test normal scenario.
     */
    @Test
    public void averageDirectionTest() {
        RunningAverageDirection runningAverage = new RunningAverageDirection(5);
        
        runningAverage.insertValue(45.0);
        double average = runningAverage.getAverage();
        // 45 and -45 are expected to average to direction 0.
        runningAverage.insertValue(-45.0);
        average = runningAverage.getAverage();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_DIRECTION1) < EPSILON);
        // Four alternating values still fit in the window of 5, and the result is again 0.
        runningAverage.insertValue(45.0);
        runningAverage.insertValue(-45.0);
        average = runningAverage.getAverage();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_DIRECTION1) < EPSILON);
        // Five 90s fill the window and push out every ±45, so the average is exactly 90.
        runningAverage.insertValue(90.0);
        runningAverage.insertValue(90.0);
        runningAverage.insertValue(90.0);
        runningAverage.insertValue(90.0);
        runningAverage.insertValue(90.0);
        average = runningAverage.getAverage();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_DIRECTION2) < EPSILON);
    }

    @SuppressWarnings("unused")
    public void performanceDirectionTest() {
        long startTime = System.currentTimeMillis();
        // A window of 3,000,000 is filled exactly by 1,500,000 pairs of ±45.
        RunningAverageDirection runningAverage = new RunningAverageDirection(3000000);
        
        for (int idx = 0; idx < 1500000; idx++) {
            runningAverage.insertValue(45.0);
            runningAverage.insertValue(-45.0);
        }
        // The timestamps bracket the insert loop and the getAverage call, but only the average is
        // checked.
        long beforeAvg = System.currentTimeMillis();
        double average = runningAverage.getAverage();
        long stopTime = System.currentTimeMillis();
        Assert.assertTrue("Average value wrong",
                Math.abs(average - AVERAGE_DIRECTION1) < EPSILON);
    }
    
    @SuppressWarnings("unused")
    public void averageDirectionTest2() {
        // Alternates 50 and 350 for 80 values, filling the window of 80; the result is computed
        // but not asserted.
        RunningAverageDirection runningAverage = new RunningAverageDirection(80);
        
        for (int idx = 0; idx < 40; idx++) {
            runningAverage.insertValue(50);
            runningAverage.insertValue(350);
        }
        double average = runningAverage.getAverage();
    }
    
    @SuppressWarnings("unused")
    public void averageTest2() {
        // Feeds 6 and 2 into a direction average, despite the method name; the result is computed
        // but not asserted.
        RunningAverageDirection runningAverage = new RunningAverageDirection(80);
        
        for (int idx = 0; idx < 40; idx++) {
            runningAverage.insertValue(6);
            runningAverage.insertValue(2);
        }
        double average = runningAverage.getAverage();
    }
}
