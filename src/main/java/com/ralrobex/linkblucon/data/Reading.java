/*
 * Plain holder for one reading's label, index, timestamp, level and count. Fields keep Java
 * defaults (null, 0, 0L, 0f) until set, and SensorSummary reads the timestamp and level from it.
 */
package com.ralrobex.linkblucon.data;

public class Reading
{
    private String label;
    private int index;
    private long timestamp;
    /**
     * A float, so SensorSummary copies it straight into its own float glucose field without
     * conversion.
     */
    private float level;
    private int count;

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getLabel()
    {
        return label;
    }

    public float getLevel()
    {
        return level;
    }

    public int getCount()
    {
        return count;
    }

    public void setLevel(float level)
    {
        this.level = level;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
