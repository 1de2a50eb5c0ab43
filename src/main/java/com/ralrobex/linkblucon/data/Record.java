/*
 * Mutable glucose record holding the reading value, rate, timestamp, hour and minute, source and
 * display strings, and integer quality and flags. The no-argument constructor leaves the declared
 * defaults in place: timestamp, quality and flags are 0, and serial, unit and trend are empty
 * strings. The full constructor sets every field except index, which only setIndex changes.
 * ReadingSummary reads the timestamp to derive its month.
 */
package com.ralrobex.linkblucon.data;

public class Record  implements  Comparable<Record>
{
    private float glucose;
    private float rate;
    /**
     * When ReadingSummary passes this to SimpleDateFormat.format, the value is treated as epoch
     * milliseconds.
     */
    private long timestamp = 0;
    private int quality = 0;
    private int flags = 0;
    private int minute;
    private int hour;
    private String source;
    private String label;
    /**
     * serial, unit and trend default to empty strings rather than null, but the full constructor
     * and the setters can still store null.
     */
    private String serial = "";
    private String unit = "";
    private String trend = "";
    /**
     * Neither constructor sets this, so it stays 0 until setIndex is called.
     */
    private int index;

    public Record()
    {

    }

    /**
     * Arguments are stored as given, without copying or range checks. The parameter order (serial,
     * label, source, trend, unit) differs from the field order, so callers must match positions
     * carefully.
     */
    public Record(float glucose, float rate, long timestamp, int minute, int hour, String serial, String label, String source, String trend, String unit, int quality, int flags)
    {
        this.glucose = glucose;
        this.rate = rate;
        this.timestamp = timestamp;
        this.minute  = minute;
        this.hour = hour;
        this.serial = serial;
        this.label = label;
        this.unit = unit;
        this.trend =  trend;
        this.source =  source;
        this.quality = quality;
        this.flags = flags;

    }

    @Override
    public int compareTo(Record other)
    {
        return 0;
    }

    public void setGlucose(float glucose)
    {
        this.glucose = glucose;
    }

    public void setRate(float rate)
    {
        this.rate = rate;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public void setTrend(String trend)
    {
        this.trend = trend;
    }

    public int getHour()
    {
        return hour;
    }

    public int getIndex()
    {
        return index;
    }

    public String getSerial()
    {
        return serial;
    }

    public float getGlucose()
    {
        return glucose;
    }

    public int getFlags()
    {
        return flags;
    }

    public String getLabel()
    {
        return label;
    }

    public String getSource()
    {
        return source;
    }

    public String getUnit()
    {
        return unit;
    }

    public String  getTrend()
    {
        return trend;
    }

    public int getQuality()
    {
        return quality;
    }

    public int getMinute()
    {
        return minute;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public float getRate()
    {
        return rate;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    public void setMinute(int minute)
    {
        this.minute = minute;
    }

    public void setSerial(String serial)
    {
        this.serial = serial;
    }
    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setHour(int hour)
    {
        this.hour = hour;
    }
}
