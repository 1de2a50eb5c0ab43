package com.ralrobex.linkblucon.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import b.d.a.u;
import b.d.a.w;
import b.d.a.x;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask<String, Void, String> {

    private Context context;
    private DataCallback listener;
    private ProgressDialog progressDialog;
    private boolean showProgress;
    private String requestType;
    private x body;

    private String baseUrl = "https://www.server.example/app-server/ios/";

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

    private GlucoseDatabase logger;

    private String firstValue;
    private String secondValue;

    public ApiRequestTask(Context context, boolean showProgress, DataCallback listener, String requestType, x body) {

        this.context = context;
        this.requestType = requestType;
        this.body = body;
        this.showProgress = showProgress;
        this.listener = listener;
        logger = new GlucoseDatabase(context);
    }


    @Override
    protected String doInBackground(String... params) {

        u client = new u();
        client.a(2, TimeUnit.MINUTES);
        client.b(2, TimeUnit.MINUTES);

        w request = null;

        String data = "";

        try {

            switch (requestType) {
                case "signIn": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(signInUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "signOut": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(patientRegistrationUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "forgetPassword": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(forgotPasswordUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "validateToken": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(validateTokenUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "sendInvitation": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(sendInvitationUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "getInvitation": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(sentInvitationsUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "postReading": {

                    firstValue = params[0];
                    secondValue = params[1];
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        w.b_2 requestBuilder;
                        requestBuilder = new w.b_2();
                        requestBuilder.b(postReadingUrl);
                        requestBuilder.a(body);
                        request = requestBuilder.a();
                    }
                }
                break;
                case "postNotes": {
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        w.b_2 requestBuilder;
                        requestBuilder = new w.b_2();
                        requestBuilder.b(postNotesUrl);
                        requestBuilder.a(body);
                        request = requestBuilder.a();
                    }
                }
                break;
                case "updateProfile": {
                    if (!LinkBluConPreferences.isLoggedOut(context)) {
                        w.b_2 requestBuilder;
                        requestBuilder = new w.b_2();
                        requestBuilder.b(updateProfileUrl);
                        requestBuilder.a(body);
                        request = requestBuilder.a();
                    }
                }
                break;
                case "actionFollow": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(actionFollowUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "deleteInvitations": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(deleteInvitationUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "getPatientReadings": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b(patientReadingUrl);
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;
                case "getCalorieFood": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b("https://foodapi.calorieking.com/v1/foods?query=burger&region=us&fields=$summary,mass");
                    requestBuilder.b("username", "YOUR_CALORIEKING_API_KEY");
                    requestBuilder.b("password", "");
                    request = requestBuilder.a();
                }
                break;

                case "send-bytes": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b("http://203.0.113.10/algo/apisend-bytes/");
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;

                case "get-response": {
                    w.b_2 requestBuilder;
                    requestBuilder = new w.b_2();
                    requestBuilder.b("http://203.0.113.10/algo/apiget-response/");
                    requestBuilder.a(body);
                    request = requestBuilder.a();
                }
                break;

            }

            data = AppUtils.toHexString(client.a(request).a().a().n());


            if (LinkBluConApplication.isEnabled)
                Log.e("TAGGG", "data>>> " + data);


        } catch (Exception e) {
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
            if (!data.isEmpty()) {
                if (data.toUpperCase().contains("INVALID TOKEN")) {
                    listener.onMessage(context, requestType);
                } else {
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
                                if (firstValue.equals("0") && secondValue.equals("0")) {
                                    listener.onJsonMessage(context, jsonData, "postReading");
                                } else {
                                    GlucoseDatabase g = new GlucoseDatabase(context);
                                    g.handlePostReadingResponse(context, jsonData, "postReading", firstValue, secondValue);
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
                AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.pleaseTryAgain));
            }

            if (showProgress) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } catch (Exception e) {
            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e );
            e.printStackTrace();
        }
    }
}
