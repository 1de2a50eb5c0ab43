/*
 * Shows one row per caregiver Account with initials, names, email, and a status that decides
 * between plain text and a follow switch. Switch changes and confirmed deletes send form requests
 * through ApiRequestTask, with this adapter as callback. The email and action are parked in
 * pending fields until onJsonMessage receives the reply; on success they are written to
 * GlucoseDatabase and the list is reloaded from it. A delete removes the row from the list at
 * once, before the server answers. Session-expired replies for either request send the user to
 * LoginActivity.
 */
package com.ralrobex.linkblucon.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.LoginActivity;
import com.ralrobex.linkblucon.data.Account;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.network.ApiRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataCallback for its own requests, so replies for "actionFollow" and
 * "deleteInvitations" arrive in onJsonMessage or onMessage of this same instance.
 */
public class CaregiverAdapter extends BaseAdapter implements DataCallback {

    GlucoseDatabase database;
    /**
     * Holds the list passed in until reloadCaregivers swaps in a fresh one from the database.
     */
    ArrayList<Account> caregivers;
    Context context;
    /**
     * One pending toggle and one pending delete are tracked. A second toggle (or delete) before the
     * first reply overwrites its fields, so that reply is applied to the later email.
     */
    String pendingEmail;
    /**
     * Holds "1" for follow or "0" for unfollow, the same value sent in the action form field.
     */
    private String pendingAction;
    private String pendingDeleteEmail;

    public CaregiverAdapter(Context context, ArrayList<Account> caregivers) {
        this.context = context;
        this.caregivers = caregivers;
        this.database = new GlucoseDatabase(context);
    }

    //get total caregiver item's count
    @Override
    public int getCount() {
        return caregivers.size();
    }

    // get current caregiver items
    @Override
    public Object getItem(int position) {
        return caregivers.get(position);
    }

    //get current caregiver items id
    @Override
    public long getItemId(int position) {
        return position;
    }

    // set current informations.
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and each row gets its own listeners bound to
            // this position and email.
            final View rowView = inflater.inflate(R.layout.caregiver_list_items, null);
            ImageButton deleteImg = (ImageButton) rowView.findViewById(R.id.deleteImg);
            TextView txtFirstLastName = (TextView) rowView.findViewById(R.id.txtFirstLastName);
            TextView txtFirstName = (TextView) rowView.findViewById(R.id.firstName);
            TextView txtLastName = (TextView) rowView.findViewById(R.id.lastName);
            TextView txtEmail = (TextView) rowView.findViewById(R.id.email);
            final TextView invited = (TextView) rowView.findViewById(R.id.invited);
            Switch followSwitch = (Switch) rowView.findViewById(R.id.followSwitch);

            final Account item = caregivers.get(position);
            // The email is read from getUrl and captured by both listeners below.
            final String email = item.getUrl();

            // show initials from the first and last name, or from the email.
            if (!item.getName().equals("") && !item.getEndpoint().equals(""))
                txtFirstLastName.setText((String.valueOf(item.getName().charAt(0) + " " + item.getEndpoint().charAt(0))).toUpperCase());
            else
                txtFirstLastName.setText((String.valueOf(item.getUrl().charAt(0))).toUpperCase());
            // Above, initials look like "A L" for name "Ann" and endpoint "Lee". If either is
            // empty, the first email character is used instead, uppercased.
            txtFirstName.setText(item.getName());
            txtLastName.setText(item.getEndpoint());
            txtEmail.setText(item.getUrl());
            // getToken holds the status. Only "Accepted" and "Unfollow" (exact case) show the
            // switch, which is checked when getRegion equals "Follow" ignoring case.
            switch (item.getToken()) {
                case "Accepted":// hide the invited text view and show the follow switch view.
                    rowView.findViewById(R.id.invited).setVisibility(View.GONE);
                    rowView.findViewById(R.id.followSwitch).setVisibility(View.VISIBLE);
                    if (item.getRegion().equalsIgnoreCase("Follow"))
                        followSwitch.setChecked(true);
                    else
                        followSwitch.setChecked(false);
                    break;
                case "Unfollow":// hide the invited text view, show the follow switch view and set the background color.
                    rowView.findViewById(R.id.invited).setVisibility(View.GONE);
                    rowView.findViewById(R.id.followSwitch).setVisibility(View.VISIBLE);
                    // Unfollow rows differ from Accepted rows only by this red background.
                    rowView.setBackgroundResource(R.color.colorRed);
                    if (item.getRegion().equalsIgnoreCase("Follow"))
                        followSwitch.setChecked(true);
                    else
                        followSwitch.setChecked(false);
                    break;
                default:// any other status is shown as text.
                    // For any other status only the invited text changes; the visibility comes
                    // from the layout.
                    invited.setText(item.getToken());
            }
            // set check change listener to follow switch view and take the action that user pressing follow or unfollow text
            followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose", "Follow/Unfollow Changed.", false, null);
                    // verify internet available or not before run further process.
                    if (!AppUtils.isNetworkConnected(context)) {
                        final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // The form carries the login token, the caregiver email and action "1" or
                        // "0". The email field is named careGiver_email here, while the delete
                        // request uses caregiver_email.
                        FormEncodingBuilder formBody = new FormEncodingBuilder();
                        formBody.add("token", LinkBluConPreferences.getLoginToken(context));
                        formBody.add("careGiver_email", email);
                        formBody.add("action", isChecked ? "1" : "0");
                        RequestBody input = formBody.build();
                        // remember the request so the local copy can be updated once the server confirms.
                        pendingEmail = email;
                        pendingAction = isChecked ? "1" : "0";
                        ApiRequestTask requestTask = new ApiRequestTask(context, true, CaregiverAdapter.this, "actionFollow", input);
                        requestTask.execute();
                    }
                }
            });

            // call this function on delete button click to delete item from caregiver list.
            deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline: only a notice dialog appears, and nothing is removed.
                    if (!AppUtils.isNetworkConnected(context)) {
                        final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));

                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Online: a yes/no dialog must be confirmed before anything is removed.
                        final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_skip_btn, context.getString(R.string.alertMsg));
                        dialog.show();
                        ((TextView) (dialog.findViewById(R.id.dialogSkipbtn))).setText(R.string.deleteMsg);
                        ((Button) (dialog.findViewById(R.id.cancleDialog))).setText(R.string.noDialog);
                        ((Button) (dialog.findViewById(R.id.continueDialog))).setText(R.string.yesDialog);
                        dialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                        "logVerbose", "Invitation Delete Cancel Clicked.", false, null);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                        "logVerbose", "Invitation Delete Ok Clicked.", false, null);
                                // The row leaves the adapter's list and is redrawn before the
                                // request is sent, so it disappears even if the server declines.
                                // The database copy is removed only on a success reply.
                                caregivers.remove(position);
                                notifyDataSetChanged();
                                FormEncodingBuilder formBody = new FormEncodingBuilder();
                                formBody.add("token", LinkBluConPreferences.getLoginToken(context));
                                // Unlike the follow request, the delete request also sends the
                                // patient id.
                                formBody.add("patient_id", LinkBluConPreferences.getUserId(context));
                                formBody.add("caregiver_email", email);
                                RequestBody input = formBody.build();
                                // remember the email so the local copy can be deleted once the server confirms.
                                pendingDeleteEmail = email;
                                ApiRequestTask requestTask = new ApiRequestTask(context, true, CaregiverAdapter.this, "deleteInvitations", input);
                                requestTask.execute();
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });

            return rowView;
        } catch (Exception e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
        // Reached only after an exception was logged above; the list then gets null for this row.
        return null;
    }

    @Override
    public void onJsonMessage(Context context, JSONObject jsonObj, String requestType) {
        try {
            // confirm that request is actionFollow or no
            switch (requestType) {
                case "actionFollow":
                    // check response should contain success key.
                    if (jsonObj.has("success")) {
                        // success is read as a string and parsed, so both JSON true and the string
                        // "true" count. Anything else, or a missing key, leaves the database and
                        // list unchanged.
                        if (Boolean.parseBoolean(jsonObj.optString("success"))) {
                            new GlucoseDatabase(context).setCaregiverAction(pendingEmail, pendingAction); // and set Caregiver Follow.
                            reloadCaregivers();// reload caregiver after setcaregiverfollow.
                        }
                    }
                    break;
                case "deleteInvitations":
                    // check that json Object contain success key.
                    if (jsonObj.has("success")) {
                        // getBoolean throws JSONException for a value that is neither a boolean
                        // nor "true"/"false"; that exception is logged below.
                        if (jsonObj.getBoolean("success")) {
                            new GlucoseDatabase(context).deleteCaregiver(pendingDeleteEmail);
                            reloadCaregivers();
                            // tell the user that the invitation has been deleted.
                            AppUtils.showAlert(context, context.getResources().getString(R.string.response), context.getResources().getString(R.string.invitationHasBeenDeleted));
                        }
                    } else {
                        // Without a success key, the server's msg text is shown. A missing msg
                        // throws and is logged instead.
                        AppUtils.showAlert(context, context.getResources().getString(R.string.response), " " + jsonObj.getString("msg"));
                    }
                    break;
            }
        } catch (JSONException e) {
            // Only JSONException is caught here. The context used is the callback argument, which
            // shadows the field.
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
    }

    // the session has expired: tell the user and open the login screen.
    @Override
    public void onMessage(Context context, String requestType) {
        // Any other request type is ignored.
        switch (requestType) {
            case "deleteInvitations":
            case "actionFollow":
                // The text comes from the adapter's own context, while the toast and the activity
                // start use the callback's context.
                Toast.makeText(context, this.context.getResources().getString(R.string.sessionExpiredMsg), Toast.LENGTH_LONG).show();
                context.startActivity(new Intent(context, LoginActivity.class));
                break;
        }
    }

    // reload caregiver, clear array list and then retrive the list from database.
    public void reloadCaregivers() {
        // clear() also empties the list object passed to the constructor, since it was held by
        // reference. The field then points to a new list from getCaregivers, so the caller's list
        // stays empty.
        caregivers.clear();
        caregivers = new GlucoseDatabase(context).getCaregivers();
        notifyDataSetChanged();
    }
}
