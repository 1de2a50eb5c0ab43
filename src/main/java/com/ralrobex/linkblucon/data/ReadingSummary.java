/*
 * Builds a display row for one reading from either a SensorState or a set of loose values plus a
 * Record. Both constructors derive month by formatting a timestamp with the pattern MM and parsing
 * the two-digit result. The SensorState path also fills the trend, code and source strings through
 * AppUtils helpers that need a Context. The class has getters only, so every value is fixed when
 * the object is constructed.
 */
package com.ralrobex.linkblucon.data;

import android.content.Context;

import com.ralrobex.linkblucon.helper.AppUtils;

import java.text.SimpleDateFormat;

public class ReadingSummary
{
    private int index;
    private String trend;
    private String serial;
    private int level;
    private String title;
    private String note;
    private String source;
    private String label;
    private String code;
    private String unit;
    private String status;
    private int month;
    private float value;

    public String getTitle()
    {
        return title;
    }

    public int getLevel()
    {
        return level;
    }

    public int getIndex()
    {
        return index;
    }

    public String getLabel()
    {
        return label;
    }

    public String getNote()
    {
        return note;
    }

    public int getMonth()
    {
        return month;
    }

    public String getSerial()
    {
        return serial;
    }

    public String getSource()
    {
        return source;
    }

    public String getTrend()
    {
        return trend;
    }

    public String getStatus()
    {
        return status;
    }

    public String getCode()
    {
        return code;
    }

    public String getUnit()
    {
        return unit;
    }

    public float getValue()
    {
        return value;
    }

    public ReadingSummary(final Context context, int index, String serialNumber, String label, String code, SensorState sensorState)
    {
        this.index = index;
        this.label = label;
        this.serial = serialNumber;

        // SimpleDateFormat uses the default locale and time zone here. A timestamp falling in
        // March formats as "03", which parses to 3.
        this.month = Integer.parseInt(new SimpleDateFormat("MM").format(sensorState.getTimestamp()));
        this.unit = code;
        level =  sensorState.getNoteType();
        status  =  sensorState.getSensorData();

        this.trend =  AppUtils.getNoteTypeLabel(sensorState.getNoteType(),  context);

        this.code = AppUtils.formatTime(sensorState.getTimestamp());

        this.source =  AppUtils.describeEntry(context, sensorState);

    }

    public ReadingSummary(int index, String serial, String label, String unit, float level, float value, String note, String title, String code, String status, Record record)
    {
        this.index  = index;
        this.serial = serial;
        this.label = label;
        this.unit = unit;
        // The float level is cast to int, which truncates toward zero, so 5.9 is stored as 5 and
        // -1.5 as -1.
        this.level = (int) level;
        this.value = value;
        this.note = note;
        this.title  =  title;
        this.code  = code;
        this.status =  status;

        this.month =  Integer.parseInt(new SimpleDateFormat("MM").format(record.getTimestamp()));


    }
}
