/*
 * Holds one account's name, url, token, endpoint and region as plain mutable strings with paired
 * getters and setters. Nothing is validated or copied, so each getter returns exactly what its
 * setter last stored, including null.
 */
package com.ralrobex.linkblucon.data;

public class Account
{
    private String name;
    private String url;
    /**
     * Kept as given and returned by getToken without masking or encoding.
     */
    private String token;
    private String endpoint;
    private String region;

    public String getUrl()
    {
        return url;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getRegion()
    {
        return region;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void ignoreCode(int code)
    {

    }

    public void ignoreText(String text)
    {

    }

    public void ignoreFlag(int flag)
    {

    }
}
