/*
 * Plain mutable record describing a transmitter by alias, model, family, token, version, region, a
 * count and an index, each with a getter and setter and no checks.
 */
package com.ralrobex.linkblucon.data;

public class Transmitter
{

    private String alias;
    private String model;
    private String family;
    /**
     * The token string is stored and returned exactly as set, with no masking or encoding.
     */
    private String token;
    private String version;
    private String region;
    /**
     * count and index are ints that read 0 until their setters run, and nothing here keeps them
     * consistent with each other.
     */
    private int count;
    private int  index;

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getModel()
    {
        return model;
    }

    public String getFamily()
    {
        return family;
    }

    public String getToken()
    {
        return token;
    }

    public int getCount()
    {
        return count;
    }

    public String getVersion()
    {
        return version;
    }

    public String getRegion()
    {
        return region;
    }

    public void setFamily(String family)
    {
        this.family = family;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

}
