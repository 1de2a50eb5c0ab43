/*
 * Builds a display row for a sensor from either a SensorState or a Reading, with getters only. The
 * SensorState constructor copies several state fields and fills info and unit through AppUtils
 * helpers that need a Context. The Reading constructor sets startTime, glucose and unit from the
 * reading and fixes rate at 0. Fields a constructor does not touch keep Java defaults: startTime
 * stays 0 on the SensorState path, and timestamp stays 0 on the Reading path.
 */
package com.ralrobex.linkblucon.data;

import android.content.Context;

import com.ralrobex.linkblucon.helper.AppUtils;

public class SensorSummary
{
    private int index;
    private long timestamp;
    private float glucose;
    private long startTime;
    private int minutes;
    private String trend;
    private String info;
    private String serial;
    private String name;
    private String unit;
    private String code;
    private float rate;
    private int level;

    public SensorSummary(final Context context, int index, String sensorName, String serialNumber, String code, SensorState sensorState)
    {
        this.index = index;
        this.serial = serialNumber;
        this.name = sensorName;
        this.code =  code;

        minutes =  sensorState.getNoteType();
        level = sensorState.getMaxAge();
        trend =  sensorState.getNoteUuid();
        glucose =  sensorState.getGlucose();
        this.timestamp =  sensorState.getTimestamp();

        this.info =  AppUtils.describeEntry(context, sensorState);

        // unit holds the formatted timestamp text returned by AppUtils.formatTime, not a
        // measurement unit.
        this.unit = AppUtils.formatTime(sensorState.getTimestamp());

        rate = sensorState.getRawValue();
    }

    public float getGlucose()
    {
        return glucose;
    }

    public float getRate()
    {
        return rate;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getLevel()
    {
        return level;
    }

    public String getTrend()
    {
        return trend;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public int getIndex()
    {
        return index;
    }

    public String getSerial()
    {
        return serial;
    }

    public String getName()
    {
        return name;
    }

    public String getInfo()
    {
        return info;
    }

    public String getUnit()
    {
        return unit;
    }

    public String getCode()
    {
        return code;
    }

    public SensorSummary(int index, String name, String serial, String code, Reading reading)
    {
        this.index  = index;
        this.serial = serial;
        this.name = name;

        this.code = code;

        startTime =  reading.getTimestamp();
        // Reading.getLevel returns a float, so it lands in glucose unchanged. On this path minutes
        // and level stay 0, and trend and info stay null.
        glucose = reading.getLevel();
        this.unit =  AppUtils.formatTime(reading.getTimestamp());

        rate = 0;
    }
}
