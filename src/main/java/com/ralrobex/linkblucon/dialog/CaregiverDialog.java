/*
 * Shows a full-screen list of invited caregivers and lets the user invite more, keeping a local
 * database table in step with the server. The constructor fills the list from the database at once
 * and, when online, asks the server for current invitations. The add button opens a form that
 * validates input and sends an invite. Both requests name this object as their callback, and
 * onJsonMessage handles each reply by its method name, then reloads the adapter. The entered names
 * and email wait in preferences between the click and the reply, where buildUserInfo reads them
 * back; onMessage instead shows the session-expired text and opens the login screen.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.LoginActivity;
import com.ralrobex.linkblucon.adapter.CaregiverAdapter;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.data.Account;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaregiverDialog implements DataCallback {
    /**
     * The activity given to the constructor; onMessage uses this field rather than its own context
     * parameter.
     */
    private Context context;
    private Dialog dialog=null;
    private GlucoseDatabase database;
    /**
     * Built from the database's caregivers; its count caps new invites, and it is reloaded after
     * each successful reply.
     */
    private CaregiverAdapter adapter;

    public CaregiverDialog(final Activity activity) {
        try {
            this.context = activity;
            database=new GlucoseDatabase(context);

            // Shown before any view is looked up, and every findViewById below runs against this
            // content view.
            dialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.setContentView(R.layout.fragment_caregiver);
            dialog.show();

            // Offline, only a notice is shown and no sync request is sent; the list below is still
            // filled from the local database.
            if (!AppUtils.isNetworkConnected(context)) {
                final Dialog internetDialog = AppUtils.createDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                internetDialog.show();
                internetDialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        internetDialog.dismiss();
                    }
                });
            } else {
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                formBuilder.add("token",LinkBluConPreferences.getLoginToken(context).trim());
                formBuilder.add("hashkey", "YOUR_HASH_KEY");
                RequestBody formRequestBody = formBuilder.build();
                // This dialog is the callback, and onJsonMessage has a case with the same
                // "getInvitation" name for the reply.
                new ApiRequestTask(context, true, this, "getInvitation", formRequestBody).execute();
            }

            // Runs whether or not the request was sent, so the list first shows local rows and is
            // reloaded in the getInvitation branch when the reply arrives.
            adapter=new CaregiverAdapter(context,database.getCaregivers());
            ListView caregiverList = (ListView) dialog.findViewById(R.id.listviewCaregiver);
            caregiverList.setAdapter(adapter);

            ((TextView)dialog.findViewById(R.id.msgStatusInviteCaregiver)).setText(R.string.msgUnfollowStatus);

            // Back logs a verbose event and closes this dialog.
            dialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    database.logEvent(activity, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Invite Caregiver Cancel Clicked.", false, null);
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.addCaregiver).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At most five caregivers: with four rows the form opens, with five the
                    // max-limit alert shows instead. The count comes from the adapter, so it
                    // reflects rows saved locally.
                    if (adapter.getCount()<5){
                        // This local dialog shadows the outer field, so the dismiss calls inside
                        // the form close only the form.
                        final Dialog dialog=AppUtils.createDialog(context,R.layout.dialog_invite_caregiver,context.getString(R.string.titleInviteCaregiver));
                        dialog.show();
                        dialog.findViewById(R.id.cancleDialogCaregiver).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                database.logEvent(activity, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Invite Add Caregiver Cancel Clicked.", false, null);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.doneDialogCaregiver).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                database.logEvent(activity, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Invite Add Caregiver Done Clicked.", false, null);
                                EditText editTextCaregiverEmailId = (EditText) dialog.findViewById(R.id.email);
                                String suName = ((EditText) dialog.findViewById(R.id.firstName)).getText().toString().trim();
                                String suLastName = ((EditText) dialog.findViewById(R.id.lastName)).getText().toString().trim();
                                String suEmail = editTextCaregiverEmailId.getText().toString().trim();

                                // A non-empty but malformed email is rejected first; an empty
                                // email falls through to the fill-all check. Example: names filled
                                // and email blank gives the fill-all alert, not the invalid-email
                                // one.
                                if(!suEmail.isEmpty() && !AppUtils.isValidEmail(suEmail)){
                                    AppUtils.showAlert(context, context.getResources().getString(R.string.alertMsg), context.getResources().getString(R.string.enterValidEmailMsg));
                                }else{
                                    if(suName.isEmpty() || suLastName.isEmpty() || suEmail.isEmpty()){
                                        AppUtils.showAlert(context, context.getResources().getString(R.string.alertMsg), context.getResources().getString(R.string.fillAllDetails));
                                    } else {
                                        // Checks the local database by email; a match shows the
                                        // already-invited alert and leaves the form open.
                                        Boolean hasKeyCaregiver=new GlucoseDatabase(context).isCaregiverInvited(suEmail);
                                        if (!hasKeyCaregiver) {
                                            // The form closes and the values go to preferences
                                            // before the network check, so they are stored even
                                            // when offline and no request is sent; buildUserInfo
                                            // reads them when the reply arrives.
                                            dialog.dismiss();
                                            LinkBluConPreferences.setCaregiverFirstName(context, suName);
                                            LinkBluConPreferences.setCaregiverLastName(context, suLastName);
                                            LinkBluConPreferences.setCaregiverEmail(context, suEmail);

                                            if (!AppUtils.isNetworkConnected(context)) {
                                                final Dialog internetDialog = AppUtils.createDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                                                internetDialog.show();
                                                internetDialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        internetDialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                                                formBuilder.add("caregiver_first_name", suName.trim());
                                                formBuilder.add("caregiver_last_name",suLastName.trim());
                                                formBuilder.add("careGiver_email",suEmail.trim());
                                                formBuilder.add("hashkey", "YOUR_HASH_KEY");
                                                formBuilder.add("token",LinkBluConPreferences.getLoginToken(context));
                                                RequestBody formRequestBody = formBuilder.build();
                                                // CaregiverDialog.this is needed here because this
                                                // refers to the click listener.
                                                new ApiRequestTask(context, true,CaregiverDialog.this, "sendInvitation", formRequestBody).execute();
                                            }
                                        }else{
                                            AppUtils.showAlert(context, context.getResources().getString(R.string.alertMsg), context.getResources().getString(R.string.alreadyInvite));
                                        }
                                    }
                                }
                            }
                        });
                    }else{
                        AppUtils.showAlert(context, context.getResources().getString(R.string.alertMsg), context.getResources().getString(R.string.reachMaxLimit));
                    }
                }
            });
        }catch (Exception e){
            // Covers only the setup steps; exceptions inside click handlers, which run later, are
            // not caught by this block.
            database.logEvent(context, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Switches on the method name given to ApiRequestTask; an unknown name does nothing. A
     * JSONException in either branch is logged after the steps before it have already run.
     */
    @Override
    public void onJsonMessage(Context context, JSONObject msg, String method) {
        try {
            switch (method) {
                //LinkBluCon User Sends Invitation to Caregiver to Follow his Data from their Application
                case "sendInvitation": {
                    // A reply without "success" shows a generic no-data error and changes nothing.
                    if(msg.has("success")) {
                        String success = msg.optString("success");
                        if (success.equalsIgnoreCase("true")) {
                            // The insert must come before clearing the preferences, because
                            // buildUserInfo reads the entered values from them; after a failed
                            // send they are kept.
                            database.insertCaregiver(buildUserInfo());
                            LinkBluConPreferences.setCaregiverFirstName(context,"");
                            LinkBluConPreferences.setCaregiverLastName(context,"");
                            LinkBluConPreferences.setCaregiverEmail(context,"");
                            adapter.reloadCaregivers();
                            // Counted as an invite in Answers only on success.
                            Answers.getInstance().logInvite(new InviteEvent());
                        }
                        // A failed send shows the server's "msg". After a success, only an exact
                        // match on this "msg" text selects the existing-caregiver message; any
                        // other text selects the other one. A missing "msg" throws JSONException,
                        // which is only logged.
                        if (!success.equalsIgnoreCase("true"))
                            AppUtils.showAlert(context, context.getResources().getString(R.string.response), " " + msg.getString("msg"));
                        else if(msg.getString("msg").equalsIgnoreCase("Invitation_Sent_To_Exists_Caregiver."))
                            AppUtils.showAlert(context, context.getResources().getString(R.string.response), context.getResources().getString(R.string.invitationSentToExisting));
                        else
                            AppUtils.showAlert(context, context.getResources().getString(R.string.response), context.getResources().getString(R.string.invitationSentToNonExisting));
                    }else{
                        AppUtils.showAlert(context, context.getResources().getString(R.string.Error), context.getResources().getString(R.string.noDataResponse));
                    }


                    break;
                }
                //LinkBluCon user gets the list of All Invitations Sent to Caregiver's from their Application
                case "getInvitation": {
                    // Only a true success syncs; a false success is ignored without an alert,
                    // while a reply lacking "success" shows its "msg".
                    if(msg.has("success")) {
                        String success = msg.optString("success");
                        if (success.equalsIgnoreCase("true")) {
                            // Pruning runs only for a successful reply, before the new data is
                            // saved. It receives the whole response as text.
                            database.removeCaregiversNotIn(msg.toString());
                            // The "msg" field is itself JSON text holding a "data" array. If it is
                            // missing, optString gives "" and new JSONObject throws, which skips
                            // the sync and reload after pruning has already run.
                            String message = msg.optString("msg");
                            JSONObject invitationObj=new JSONObject(message);
                            JSONArray invitations = invitationObj.getJSONArray("data");
                            // The database is updated first and the adapter then reloads from it.
                            database.syncCaregivers(invitations);
                            adapter.reloadCaregivers();
                        }
                    }else{
                        AppUtils.showAlert(context, context.getResources().getString(R.string.response), " " + msg.getString("msg"));
                    }

                    break;
                }
            }
        } catch (JSONException e) {
            database.logEvent(context, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(Context context, String msg) {
        // Shows the session-expired text and starts the login screen; this dialog is not dismissed
        // here.
        Toast.makeText(this.context, this.context.getResources().getString(R.string.sessionExpiredMsg), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this.context, LoginActivity.class);
        this.context.startActivity(intent);
    }

    /**
     * Maps the stored preferences into an Account: first name to name, last name to endpoint and
     * email to url. The values are whatever the last invite form stored.
     */
    private Account buildUserInfo() {
        Account info = new Account();
        info.setName(LinkBluConPreferences.getCaregiverFirstName(context));
        info.setEndpoint(LinkBluConPreferences.getCaregiverLastName(context));
        info.setUrl(LinkBluConPreferences.getCaregiverEmail(context));
        return info;
    }
}
