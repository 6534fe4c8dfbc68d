/*
 * Checks that MaintenanceLog reports new maintenance only when an update's list contains an entry
 * that the previous update lacked. One list object is mutated and passed again each time, so the
 * test expects the log to compare against the earlier contents rather than against the live list.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.MaintenanceLog;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

/**
 * Sunny test case for the MaintenanceLog.
 */
public class MaintenanceLogTest {

    private static final String MAINT_1 = "Maint 1";
    private static final String MAINT_2 = "Maint 2";
    private static final String MAINT_3 = "Maint 3";
    private static final String MAINT_4 = "Maint 4";
    

    /**
     * Test normal scenario.
     */
    @Test
    public void normalTest() {
        MaintenanceLog maintenance = new MaintenanceLog();
        
        // A fresh log has nothing new.
        Assert.assertFalse("There should be no new maintenance logs",
                     maintenance.isMaintenanceRequiredNew());
        
        ArrayList<String> maintenanceList = new ArrayList<String>();
        
        maintenanceList.add(MAINT_1);
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertTrue("There should be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
        // Passing the same unchanged contents again is expected to report nothing new.
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertFalse("There should not be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
        // The list is now [Maint 1, Maint 2], and Maint 2 is new.
        maintenanceList.add(MAINT_2);
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertTrue("There should be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
        // Removing Maint 1 leaves [Maint 2], a subset of the previous list, so nothing is new.
        maintenanceList.remove(0);
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertFalse("There should not be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
        // The list is now [Maint 2, Maint 3]; Maint 3 is new even though the list size is back to
        // two.
        maintenanceList.add(MAINT_3);
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertTrue("There should be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
        // An empty list only removes entries and is expected to report nothing new.
        maintenanceList.clear();
        maintenance.updateMaintenanceRequired(maintenanceList);
        Assert.assertFalse("There should not be a new maintenance", 
                maintenance.isMaintenanceRequiredNew());
        
    }
}
