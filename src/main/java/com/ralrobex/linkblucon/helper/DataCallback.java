/*
 * Receives messages with a Context, as plain text or as parsed JSON with its source string.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;

import org.json.JSONObject;

public interface DataCallback {

    public void onMessage(Context context,String msg);

    void onJsonMessage(Context context, JSONObject msg,String jsonString);

}
