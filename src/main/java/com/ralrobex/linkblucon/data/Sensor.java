/*
 * Plain mutable record of a sensor's gain, status, numeric id and label, set and read through
 * accessors with no validation.
 */
package com.ralrobex.linkblucon.data;

public class Sensor
{
    private float gain;
    /**
     * status and sensorId are ints that read 0 until set.
     */
    private int status;
    private int sensorId;
    private String label;

    public float getGain()
    {
        return gain;
    }

    public void setSensorId(int sensorId)
    {
        this.sensorId = sensorId;
    }

    public int getSensorId()
    {
        return sensorId;
    }

    public String getLabel()
    {
        return label;
    }

    public void setGain(float gain)
    {
        this.gain = gain;
    }

    public int getStatus()
    {
        return status;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

}
