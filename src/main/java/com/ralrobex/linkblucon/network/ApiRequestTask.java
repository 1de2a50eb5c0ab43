/*
 * Runs one HTTP request to the app server on a background thread and hands the parsed JSON reply
 * to a DataCallback on the UI thread. The constructor fixes the request key, the body and whether
 * a progress dialog shows. onPreExecute opens the dialog. doInBackground picks the endpoint for
 * the key and reads the whole reply as text. onPostExecute parses the reply, routes it by the same
 * key and always closes the dialog at the end. Failures on either side are written to
 * GlucoseDatabase's event log, and on the UI side they end in a generic error alert.
 */
package com.ralrobex.linkblucon.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Each instance carries one request, and AsyncTask lets an instance execute only once, so callers
 * create a new task for each call.
 */
public class ApiRequestTask extends AsyncTask<String, Void, String> {

    private Context context;
    private DataCallback listener;
    private ProgressDialog progressDialog;
    private boolean showProgress;
    private String requestType;
    private RequestBody body;

    /**
     * Read once per instance from the JVM system property, falling back to the built-in server
     * root. Every endpoint field below is built from it during construction, so it has to stay
     * declared above them, and later changes to it never reach them.
     */
    private String baseUrl = System.getProperty("linkblucon.api.url", "https://www.server.example/app-server/ios/");

    private final String signInUrl = baseUrl + "sign-in/";
    private final String patientRegistrationUrl = baseUrl + "patient-registration/";
    private final String validateTokenUrl = baseUrl + "validate-token/";
    private final String sendInvitationUrl = baseUrl + "send-invitation";
    private final String forgotPasswordUrl = baseUrl + "forgot-password/";
    private final String sentInvitationsUrl = baseUrl + "get-my-sent-invitations/";
    private final String postReadingUrl = baseUrl + "post-reading/";
    private final String postNotesUrl = baseUrl + "post-notes/";
    private final String updateProfileUrl = baseUrl + "update-profile/";
    private final String actionFollowUrl = baseUrl + "action-follow/";
    private final String deleteInvitationUrl = baseUrl + "delete-invitation/";
    private final String patientReadingUrl = baseUrl + "get-patient-reading/";

    /**
     * Used here only to record failures through logEvent; a new one is made for each task in the
     * constructor.
     */
    private GlucoseDatabase logger;

    /**
     * Row range for postReading, taken from execute's first two arguments. The pair "0","0" sends
     * the reply to the listener; any other pair sends it to GlucoseDatabase for that range.
     */
    private String startIndex;
    private String endIndex;

    /**
     * Every key except getCalorieFood passes body to post() unchanged. listener is only called
     * from onPostExecute, on the UI thread.
     */
    public ApiRequestTask(Context context, boolean showProgress, DataCallback listener, String requestType, RequestBody body) {

        this.context = context;
        this.requestType = requestType;
        this.body = body;
        this.showProgress = showProgress;
        this.listener = listener;
        logger = new GlucoseDatabase(context);
    }


    @Override
    protected String doInBackground(String... params) {

        // A fresh client per task, with two-minute connect and read limits, so a slow server can
        // hold the background thread that long before the catch below runs.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(2, TimeUnit.MINUTES);
        client.setReadTimeout(2, TimeUnit.MINUTES);

        // Stays null when no case matches or when a logged-in-only post is skipped; the check
        // after the switch turns that into a null result.
        Request request = null;

        // Left empty if anything below throws, which onPostExecute treats as a failed request and
        // answers with an error alert.
        String data = "";

        try {

            // Each case maps the request key to one endpoint URL. These keys must match those in
            // onPostExecute for the reply to reach the listener.
            switch (requestType) {
                case "signIn": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(signInUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "signOut": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(patientRegistrationUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "forgetPassword": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(forgotPasswordUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "validateToken": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(validateTokenUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "sendInvitation": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(sendInvitationUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "getInvitation": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(sentInvitationsUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "postReading": {

                    // Read before the logged-out check so onPostExecute has both indices even when
                    // nothing is sent. With fewer than two arguments this throws, which the catch
                    // logs, leaving an empty result.
                    startIndex = params[0];
                    endIndex = params[1];
                    // Readings, notes and profile updates are only sent while logged in; otherwise
                    // request stays null.
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        Request.Builder requestBuilder;
                        requestBuilder = new Request.Builder();
                        requestBuilder.url(postReadingUrl);
                        requestBuilder.post(body);
                        request = requestBuilder.build();
                    }
                }
                break;
                case "postNotes": {
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        Request.Builder requestBuilder;
                        requestBuilder = new Request.Builder();
                        requestBuilder.url(postNotesUrl);
                        requestBuilder.post(body);
                        request = requestBuilder.build();
                    }
                }
                break;
                case "updateProfile": {
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        Request.Builder requestBuilder;
                        requestBuilder = new Request.Builder();
                        requestBuilder.url(updateProfileUrl);
                        requestBuilder.post(body);
                        request = requestBuilder.build();
                    }
                }
                break;
                case "actionFollow": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(actionFollowUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "deleteInvitations": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(deleteInvitationUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "getPatientReadings": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url(patientReadingUrl);
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;
                case "getCalorieFood": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    // The only GET here: there is no post() call, so the builder keeps its default
                    // method, and the query text and auth headers are fixed in code rather than
                    // taken from body.
                    requestBuilder.url("https://foodapi.calorieking.com/v1/foods?query=burger&region=us&fields=$summary,mass");
                    requestBuilder.header("username", "YOUR_CALORIEKING_API_KEY");
                    requestBuilder.header("password", "");
                    request = requestBuilder.build();
                }
                break;

                case "send-bytes": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    // This case and the next post to a fixed host rather than baseUrl, so the
                    // system property does not redirect them.
                    requestBuilder.url("http://203.0.113.10/algo/apisend-bytes/");
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;

                case "get-response": {
                    Request.Builder requestBuilder;
                    requestBuilder = new Request.Builder();
                    requestBuilder.url("http://203.0.113.10/algo/apiget-response/");
                    requestBuilder.post(body);
                    request = requestBuilder.build();
                }
                break;

            }

            // Posts while logged out build no request: nothing is sent, and no error is shown.
            if (request == null)
                return null;
            // Reads the whole reply body as one string whatever the HTTP status, so an error page
            // also reaches onPostExecute and fails there when it is not JSON.
            data = client.newCall(request).execute().body().string();


            // The raw reply is logged only when the application-wide flag is on.
            if (LinkBluConApplication.isEnabled)
                Log.e("TAGGG", "data>>> " + data);


        } catch (Exception e) {
            // Records the exception with the current date and clock time as an error entry; data
            // keeps its empty value.
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
        }
        return data;

    }

    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground. The dialog exists only when showProgress is
        // true, and the finally in onPostExecute checks the same flag before touching it.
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
            // A null result means nothing was sent. Returning here still runs the finally, so the
            // dialog closes without any alert.
            if (data == null)
                return;
            if (!data.isEmpty()) {
                // Checked before parsing and case-insensitively, so a reply containing "invalid
                // token" goes to onMessage with the request key instead of being parsed as JSON.
                if (data.toUpperCase().contains("INVALID TOKEN")) {
                    listener.onMessage(context, requestType);
                } else {
                    // A reply that is not a JSON object throws here and ends in the catch's error
                    // alert.
                    JSONObject jsonData = new JSONObject(data);
                    if (listener != null) {
                        switch (requestType) {
                            case "signIn": {
                                listener.onJsonMessage(context, jsonData, "signIn");
                            }
                            break;
                            case "signOut": {
                                listener.onJsonMessage(context, jsonData, "signOut");
                            }
                            break;
                            case "forgetPassword": {
                                listener.onJsonMessage(context, jsonData, "forgetPassword");
                            }
                            break;
                            case "validateToken": {
                                listener.onJsonMessage(context, jsonData, "validateToken");
                            }
                            break;
                            case "sendInvitation": {
                                listener.onJsonMessage(context, jsonData, "sendInvitation");
                            }
                            break;
                            case "getInvitation": {
                                listener.onJsonMessage(context, jsonData, "getInvitation");
                            }
                            break;
                            case "postReading": {
                                // Example: execute("0", "0") hands the reply to the listener,
                                // while execute("10", "25") passes it with "10" and "25" to
                                // onPostReadingResponse on a new GlucoseDatabase instead.
                                if (startIndex.equals("0") && endIndex.equals("0")) {
                                    listener.onJsonMessage(context, jsonData, "postReading");
                                } else {
                                    new GlucoseDatabase(context).onPostReadingResponse(context, jsonData, "postReading", startIndex, endIndex);
                                }
                            }
                            break;
                            case "postNotes": {
                                listener.onJsonMessage(context, jsonData, "postNotes");
                            }
                            break;
                            case "updateProfile": {
                                listener.onJsonMessage(context, jsonData, "updateProfile");
                            }
                            break;
                            case "actionFollow": {
                                listener.onJsonMessage(context, jsonData, "actionFollow");
                            }
                            break;
                            case "deleteInvitations": {
                                listener.onJsonMessage(context, jsonData, "deleteInvitations");
                            }
                            break;
                            case "getPatientReadings": {
                                listener.onJsonMessage(context, jsonData, "getPatientReadings");
                            }
                            break;
                            case "send-bytes": {
                                listener.onJsonMessage(context, jsonData, "getPatientReadings");
                            }
                            break;
                            case "get-response": {
                                listener.onJsonMessage(context, jsonData, "getPatientReadings");
                            }
                            break;
                            default: {
                            }
                        }
                    }
                }
            } else {
                // An empty reply, whether from a failed call or an empty body, shows the generic
                // error alert.
                AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.pleaseTryAgain));
            }
        } catch (Exception e) {
            // Parse and callback failures are logged the same way as background failures and then
            // shown as the generic alert.
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
            AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.pleaseTryAgain));
        } finally {
            // Runs after every path above, including the early null return.
            if (showProgress) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
    }
}
