/*
 * Looks up foods with an authorised GET against a food search service and hands the JSON reply to
 * a DataCallback, keyed by request type. The constructor fixes the type, the search text and
 * whether a progress dialog shows. doInBackground builds the URL for that type and reads the reply
 * as text, and onPostExecute parses it and passes it on under the same key. Errors in either step
 * go to GlucoseDatabase's event log, and an empty or unparsable reply ends in a generic error
 * alert.
 */
package com.ralrobex.linkblucon.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FoodRequestTask extends AsyncTask<String, Void, String> {

    private Context context;
    private DataCallback listener;
    private ProgressDialog progressDialog;
    private boolean showProgress;
    private String requestType;
    /**
     * Appended to the URL as given, with no encoding here, so callers pass text that is already
     * valid inside a query string.
     */
    private String query;
    /**
     * Base search URL, which the JVM system property can override; the per-type query, field list
     * and limit are appended in doInBackground.
     */
    private String foodUrl = System.getProperty("linkblucon.food.url", "https://foodapi.calorieking.com/v1/foods");

    private GlucoseDatabase logger;

    public FoodRequestTask(Context context, boolean showProgress, DataCallback listener, String requestType, String query) {

        this.context = context;
        this.requestType = requestType;
        this.query = query;
        this.showProgress = showProgress;
        this.listener = listener;
        logger = new GlucoseDatabase(context);

    }

    @Override
    protected String doInBackground(String... params) {

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(2, TimeUnit.MINUTES);
        client.setReadTimeout(2, TimeUnit.MINUTES);

        // Builds a Basic authorization header value once per call, shared by every request type
        // below.
        String accessToken = Credentials.basic("YOUR_CALORIEKING_API_KEY", "");

        Request request;

        String data = "";

        try {

            switch (requestType) {
                case "getFoodByBrand": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    // Example: query "burger" gives
                    // foodUrl?query=burger&fields=brand(name,id)$summary,...&limit=100, so each
                    // result also carries its brand name and id.
                    requestBuilder.url(foodUrl + "?query=" + query + "&fields=brand(name,id)$summary,mass,nutrients,servings(name,type)&limit=100");
                    requestBuilder.header("Authorization", accessToken);
                    requestBuilder.get();
                    request = requestBuilder.build();
                }
                break;
                case "getFoodByFields": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    // Here the caller's text becomes the fields list, and the query parameter is
                    // sent without a value.
                    requestBuilder.url(foodUrl + "?query&fields=" + query + "&limit=100");
                    requestBuilder.header("Authorization", accessToken);
                    requestBuilder.get();
                    request = requestBuilder.build();
                }
                break;

                case "getCalorieFood": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    // The same search as by brand, but without the brand fields and capped at 20
                    // results instead of 100.
                    requestBuilder.url(foodUrl + "?query=" + query + "&fields=$summary,mass,nutrients,servings(name,type)&limit=20");
                    requestBuilder.header("Authorization", accessToken);
                    requestBuilder.get();
                    request = requestBuilder.build();
                }
                break;
                default: {
                    request = null;
                }
            }
            // Reads the whole body as text regardless of HTTP status; any exception leaves data
            // empty.
            data = client.newCall(request).execute().body().string();
            if (LinkBluConApplication.isEnabled)
                Log.e("TAG", "data..>>>>> ." + data);

        } catch (Exception e) {
            // Records the exception with the current date and clock time as an error entry before
            // the empty result is returned.
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
        }
        return data;

    }

    @Override
    protected void onPreExecute() {

        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

    }

    @Override
    protected void onPostExecute(String data) {

        try {
            // data is never null here, because doInBackground starts it as an empty string. Empty
            // means the call failed or the body was empty.
            if (!data.isEmpty()) {
                JSONObject jsonData = new JSONObject(data);
                if (listener != null) {
                    switch (requestType) {
                        case "getFoodByBrand": {
                            listener.onJsonMessage(context, jsonData, "getFoodByBrand");
                        }
                        break;
                        case "getFoodByFields": {
                            listener.onJsonMessage(context, jsonData, "getFoodByFields");
                        }
                        break;
                        case "getCalorieFood": {
                            listener.onJsonMessage(context, jsonData, "getCalorieFood");
                        }
                        break;
                        default: {
                        }
                    }
                }
            } else {
                // The same generic alert is used for empty replies and for the exceptions caught
                // below.
                AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.pleaseTryAgain));
            }
        } catch (Exception e) {
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
            AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.pleaseTryAgain));
        } finally {
            // Runs on every path, closing the dialog that onPreExecute opened only when
            // showProgress is true.
            if (showProgress) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }
}
