/*
 * Holds summary figures: minimum, maximum, start time, count and sum. Start time, count and sum
 * begin at zero.
 */
package com.ralrobex.linkblucon.data;

public class Stats
{
    private float minValue;
    private float maxValue;
    private long startTime = 0;
    private int count = 0;
    private float sum = 0;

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

    /**
     * The float field is boxed to a Float on return, and setSum unboxes its argument, so passing
     * null to setSum throws NullPointerException.
     */
    public Float getSum()
    {
        return sum;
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

    public void setSum(Float sum)
    {
        this.sum = sum;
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
