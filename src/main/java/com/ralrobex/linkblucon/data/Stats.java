package com.ralrobex.linkblucon.data;

public class Stats
{
    private float minValue;
    private float maxValue;
    private long startTime = 0;
    private int count = 0;
    private float average = 0;

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue)
    {
        this.minValue = minValue;
    }

    public float getMinValue()
    {
        return minValue;
    }

    public Float getAverage()
    {
        return average;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    public void setAverage(Float average)
    {
        this.average = average;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
