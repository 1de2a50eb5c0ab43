/*
 * Holds a title, code and note together with a float scale and offset, all set and read through
 * plain accessors with no checks or derived values.
 */
package com.ralrobex.linkblucon.data;

public class Sample
{
    private String title;
    private String code;
    /**
     * scale and offset both read 0f until their setters are called.
     */
    private float scale;
    private String note;
    private float offset;


    public String getTitle()
    {
        return title;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public String getCode()
    {
        return code;
    }

    public float getScale()
    {
        return scale;
    }

    public String getNote()
    {
        return note;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public float getOffset()
    {
        return offset;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setOffset(float offset)
    {
        this.offset = offset;
    }

    public void reset(String serialNumber)
    {

    }
}
