/*
 * Carries the state reported for one device (address, battery, version and name) through setters
 * and getters with no checks, so a caller reads back exactly what was last set.
 */
package com.ralrobex.linkblucon.data;

public class Device
{
    private String address;
    /**
     * Java zero-fills this int, so it reads 0 until setBattery is called.
     */
    private int battery;
    private String version;
    private String deviceName;

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getVersion()
    {
        return version;
    }

    public int getBattery()
    {
        return battery;
    }

    public String getAddress()
    {
        return address;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setBattery(int battery)
    {
        this.battery = battery;
    }
}
