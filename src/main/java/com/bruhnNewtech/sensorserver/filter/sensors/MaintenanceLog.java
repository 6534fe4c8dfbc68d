package com.bruhnNewtech.sensorserver.filter.sensors;

import java.util.ArrayList;

/**
 * The maintenance issues a sensor reports, and whether the latest report brought a new one.
 */
public class MaintenanceLog
{
    private ArrayList<String> maintenanceRequired = new ArrayList<String>();
    private boolean maintenanceRequiredNew;

    /**
     * Take the sensor's current list of issues. It is new if it holds an issue the previous list
     * did not; removed issues are not new.
     */
    public void updateMaintenanceRequired( ArrayList<String> issues )
    {
        maintenanceRequiredNew = !maintenanceRequired.containsAll( issues );
        maintenanceRequired = new ArrayList<String>( issues );
    }

    /**
     * @return the issues of the latest update
     */
    public ArrayList<String> getMaintenanceRequired()
    {
        return maintenanceRequired;
    }

    /**
     * @return true if the latest update brought an issue not listed before
     */
    public boolean isMaintenanceRequiredNew()
    {
        return maintenanceRequiredNew;
    }
}
