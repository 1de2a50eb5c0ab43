/*
 * Sends one payload string with a GET to an external glucose service and passes the JSON reply to
 * a DataCallback. The constructor stores the payload. doInBackground puts it into the query string
 * along with an access token and the patch uid and info from LinkBluConPreferences, logs the full
 * URL to GlucoseDatabase's event log and reads the reply. onPostExecute logs the reply and
 * forwards it under the "glucoseSpace" key. Unlike the other request tasks it shows no progress
 * dialog and no error alert, so a failure shows up only in the event log.
 */
package com.ralrobex.linkblucon.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GlucoseSpaceRequestTask extends AsyncTask<String, Void, String> {

    private Context context;
    private DataCallback listener;
    private String requestType;
    private GlucoseDatabase logger;


    /**
     * Payload placed verbatim in the content parameter. doInBackground's local data shadows it,
     * which is why the URL uses this.data.
     */
    private String data;

    public GlucoseSpaceRequestTask(Context context, DataCallback listener, String requestType, String data) {
        Log.e("TAGGG", " GlucoseSpaceHttpsRequestTask : ");
        logger = new   GlucoseDatabase(context);
        this.context = context;
        this.requestType = requestType;
        this.data = data;
        Log.e("TAGGG", " GlucoseSpaceHttpsRequestTask : byteData " + this.data);
        this.listener = listener;

    }

    @Override
    protected String doInBackground(String... params) {

        Log.e("TAGGG", " glucoseSpace : doInBackground >>>>>> ");
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(2, TimeUnit.MINUTES);
        client.setReadTimeout(2, TimeUnit.MINUTES);

        String data = "";

        try {

            Request request = null;
            // Only the "glucoseSpace" key builds a request.
            switch (requestType) {
                case "glucoseSpace": {
                    Log.e("TAGGG", " glucoseSpace : >>>>>> ");
                    // The payload, uid and info are joined into the URL without encoding, so they
                    // must already be valid in a query string.
                    String newURL = System.getProperty("linkblucon.glucosespace.url", "http://www.glucose.space/libreoop2/") + "?accesstoken=YOUR_GLUCOSE_SPACE_TOKEN&content=" + this.data + "&patchUid=" + LinkBluConPreferences.getPatchUid(context) + "&patchInfo=" + LinkBluConPreferences.getPatchInfo(context) ;
                    // Records the full request URL as a non-error entry, with a false flag and no
                    // exception, before sending, so the event log holds exactly what was
                    // requested.
                    logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError", newURL,false ,null );
                    Log.e("TAGGG", " newURL : " + newURL);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(newURL);
                    request = requestBuilder.build();
                }
                break;
            }


            // Reads the whole body as text whatever the HTTP status; on any exception data stays
            // empty.
            data = client.newCall(request).execute().body().string();
            if (LinkBluConApplication.isEnabled)
                Log.e("TAGGG", "data..>>>>> ." + data);

        } catch (Exception e) {
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
        }
        return data;

    }

    @Override
    protected void onPreExecute() {
        Log.e("TAGGG", " onPreExecute : >>>>>> ");
    }

    @Override
    protected void onPostExecute(String data) {

        try {
            // An empty reply or a null listener ends silently: no alert is shown, and failures
            // leave only the catch's log entry.
            if (!data.isEmpty()) {
                JSONObject jsonData = new JSONObject(data);
                if (listener != null) {
                    switch (requestType) {
                        case "glucoseSpace": {
                            // Stores the raw reply in the event log before the listener sees it.
                            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError", data,false,null);
                            listener.onJsonMessage(context, jsonData, "glucoseSpace");
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
        }
    }
}
