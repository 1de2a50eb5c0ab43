/*
 * Provides the app's settings screen: each row opens a dialog (full-screen except the glucose-unit
 * picker) whose save action writes to LinkBluConPreferences and refreshes the row's summary
 * TextView. When the stored wear-scan flag is 1, or when the scanning option is saved, the
 * WearApiClient's client is reconnected and a fresh listener is set. That listener's onConnected
 * calls broadcastPathToNodes, which on a background thread looks up the connected Wear nodes and,
 * for each one, sends a message and then passes the path to GlucoseDatabase.handleWearablePath.
 * onAttach creates the logger, and onCreateView sets appContext, the wear manager and the summary
 * views, so both must have run before any dialog or the status receiver is used.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.dialog.SnoozeDialog;
import com.ralrobex.linkblucon.dialog.SpeechAlertDialog;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.helper.WearApiClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * One onClick serves both the settings rows wired in onCreateView and the three buttons of the
 * notification dialog, so every id it handles must stay unique across both layouts.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context taken in onCreateView; it outlives the activity, so it is used for
     * preferences, broadcasts and the wear client.
     */
    private Context appContext = null;
    /**
     * Taken from the wear manager just before each reconnect; the connection listeners read this
     * field rather than a local, so they see whichever client was assigned last.
     */
    private GoogleApiClient apiClient;
    /**
     * Built in onAttach, so it exists before onCreateView and every dialog that logs through it.
     */
    private GlucoseDatabase logger;
    /**
     * servingsGrams holds grams per serving in half-gram steps taken from the seek bar;
     * insulinIncrement holds ten times the dose (5.0 means 0.5 units); carbUnit holds the checked
     * radio button's visible text, which Save stores as is.
     */
    private float servingsGrams=0.0f, insulinIncrement=0.0f; private String carbUnit="";
    private WearApiClient clientManager;
    /**
     * The first four views belong to the fragment's layout; carbCalculationText and
     * insulinDetailsText are reassigned to the newest dialog's views each time that dialog opens.
     */
    private TextView  glucoseUnitsText, targetRangeText, carbUnitsText,insulinDoseText,carbCalculationText,insulinDetailsText;
    /**
     * Reassigned each time the notification dialog opens and read by onClick when its done button
     * is pressed.
     */
    private CheckBox outOfRangeCheckBox, readingAlertCheckBox;

    /**
     * Blocks on Tasks.await until the node list arrives, so it may only be called off the main
     * thread, as broadcastPathToNodes does. A failed or interrupted lookup is swallowed, leaving
     * the set empty or partial, so fewer or no messages are sent. The HashSet keeps each node id
     * once.
     */
    private Collection<String> getConnectedNodeIds()
    {
        HashSet<String> results=new HashSet<String>();
        Task<List<Node>> nodes=
                Wearable.getNodeClient(appContext).getConnectedNodes();

        try {
            for (Node node : Tasks.await(nodes)) {
                results.add(node.getId());
            }
        } catch (ExecutionException | InterruptedException e) {
        }

        return(results);
    }



    /**
     * The seek bar position is twice the grams per serving, so a max of 40 covers 0.5 to 20 grams
     * in half-gram steps; for example, progress 15 means 7.5 grams and a stored 7.5 becomes
     * progress 15. Positions 0 and 1 are forced back to 2, so the lowest value that can be saved
     * is 1 gram.
     */
    private void showCarbUnitsDialog()
    {
        final  Dialog carbUnitDialog= new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        carbUnitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        carbUnitDialog.setContentView(R.layout.settings_carbohydrate_units);
        carbUnitDialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                carbUnitDialog.dismiss();
            }
        });


        // Kept in a field so the radio-group listener below can re-show and reconfigure the same
        // seek bar.
        servingsSeekBar=(SeekBar)carbUnitDialog.findViewById(R.id.chSeek);

        carbCalculationText = (TextView) carbUnitDialog.findViewById(R.id.carboCalculation);
        RadioGroup radGroup = (RadioGroup) carbUnitDialog.findViewById(R.id.radioGroup);
        // Any stored unit other than "grams", compared ignoring case, opens the dialog in servings
        // mode.
        carbUnit=LinkBluConPreferences.getCarbohydrateUnit(getActivity());
        if(carbUnit.equalsIgnoreCase("grams")){
            radGroup.check(R.id.rbGram);
            servingsSeekBar.setVisibility(View.GONE);
            carbCalculationText.setVisibility(View.GONE);
            // Loaded here as well, since Save writes it back in grams mode too.
            servingsGrams=LinkBluConPreferences.getServings(getActivity());
        }else
        {
            radGroup.check(R.id.rbServings);
            servingsSeekBar.setVisibility(View.VISIBLE);
            carbCalculationText.setVisibility(View.VISIBLE);
            servingsGrams=LinkBluConPreferences.getServings(getActivity());
            servingsSeekBar.setMax(40);
            // The initial progress is set before the change listener is attached below. A stored
            // value of 1 gram or less is shown, and saved, as 1 gram.
            if(servingsGrams <=1.0f){
                servingsGrams = 1.0f;
                servingsSeekBar.setProgress(2);
                carbCalculationText.setText("1 servings = 1 grams");
            }else {
                // The cast truncates, so a stored 7.3 gives 14.6, which becomes progress 14 (7.0
                // grams on the bar), while the text still shows 7.3 until the bar moves.
                servingsSeekBar.setProgress((int)(servingsGrams*2));
                carbCalculationText.setText("1 servings = "+servingsGrams+" grams");
            }

            servingsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Calling setProgress(2) here fires this listener again with progress 2, which
                    // sets servingsGrams to 1.0 through the else branch.
                    if(progress <=1){
                        servingsSeekBar.setProgress(2);
                        carbCalculationText.setText("1 servings = 1 grams");
                    }else {
                        servingsGrams=progress/2.0f;
                        carbCalculationText.setText("1 servings = "+servingsGrams+" grams");
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Switching to servings reloads the stored grams, so unsaved slider moves made earlier in
        // this dialog are discarded. The seek bar listener set here replaces the one attached when
        // the dialog opened.
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The stored unit is the button's label text, so the label must match the "grams"
                // value that the opening check compares against.
                carbUnit=String.valueOf(((RadioButton) carbUnitDialog.findViewById(group.getCheckedRadioButtonId())).getText());
                switch( group.getCheckedRadioButtonId()){
                    case R.id.rbGram:
                        servingsSeekBar.setVisibility(View.GONE);
                        carbCalculationText.setVisibility(View.GONE);
                        break;
                    case R.id.rbServings:
                        carbCalculationText.setVisibility(View.VISIBLE);
                        servingsGrams=LinkBluConPreferences.getServings(getActivity());
                        servingsSeekBar.setVisibility(View.VISIBLE);
                        servingsSeekBar.setMax(40);
                        if(servingsGrams <=1.0f){
                            servingsGrams = 1.0f;
                            servingsSeekBar.setProgress(2);
                            carbCalculationText.setText("1 servings = 1 grams");
                        }else {
                            servingsSeekBar.setProgress((int)(servingsGrams*2));
                            carbCalculationText.setText("1 servings = "+servingsGrams+" grams");
                        }

                        servingsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if(progress <=1){
                                    servingsSeekBar.setProgress(2);
                                    carbCalculationText.setText("1 servings = 1 grams");
                                }else {
                                    servingsGrams=progress/2.0f;
                                    carbCalculationText.setText("1 servings= "+servingsGrams+" grams");
                                }

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                        break;

                }

            }
        });
        // Both the unit and the grams value are written even in grams mode; the summary text is
        // then read back from the preference rather than from carbUnit.
        carbUnitDialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkBluConPreferences.setCarbohydrateUnit(getActivity(),carbUnit);
                LinkBluConPreferences.setServings(getActivity(), servingsGrams);
                carbUnitsText.setText(LinkBluConPreferences.getCarbohydrateUnit(getActivity()));
                carbUnitDialog.dismiss();

            }
        });
        carbUnitDialog.show();

    }

    /**
     * Dose increments are edited in tenths of a unit: the seek bar runs from 1 to 10, so 0.1 to
     * 1.0 units, and insulinIncrement is divided by ten on Save. For example, position 5 stores
     * 0.5.
     */
    private void showInsulinDoseDialog()
    {
        final  Dialog insulinDoseIncrementDialog= new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        insulinDoseIncrementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        insulinDoseIncrementDialog.setContentView(R.layout.settings_insulin_dose_increment);
        // Start value in tenths, so that pressing Save without touching the bar writes back the
        // stored dose unchanged.
        insulinIncrement=LinkBluConPreferences.getInsulinDose(getActivity())*10.0f;
        insulinDoseIncrementDialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                insulinDoseIncrementDialog.dismiss();
            }
        });

        SeekBar insulinSeekbar=(SeekBar)insulinDoseIncrementDialog.findViewById(R.id.insulinSeek);
        insulinSeekbar.setMax(10);
        insulinDetailsText = (TextView) insulinDoseIncrementDialog.findViewById(R.id.insulinDetails);

        // When no positive dose is stored, the bar and the details text keep their layout
        // defaults, and Save writes 0 unless the bar is moved.
        if(LinkBluConPreferences.getInsulinDose(getActivity()) > 0) {
            insulinSeekbar.setProgress((int) (LinkBluConPreferences.getInsulinDose(getActivity()) * 10.0f));
            insulinDetailsText.setText(getString(R.string.inIncrementOf)+LinkBluConPreferences.getInsulinDose(getActivity()) + getString(R.string.units));
        }

        insulinSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 0 is pushed to 1, which fires this listener again and records 0.1
                // units, so 0 can never be chosen by sliding.
                if(progress ==0){
                    insulinSeekbar.setProgress(1);
                }
                else {
                    insulinIncrement=progress;

                    insulinDetailsText.setText(getString(R.string.inIncrementOf) + progress / 10.0f + getString(R.string.units));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        insulinDoseIncrementDialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insulinDoseIncrementDialog.dismiss();
                // The tenths value is converted back to units before storing; the summary is then
                // rebuilt from the stored value.
                LinkBluConPreferences.setInsulinDose(getActivity(),insulinIncrement/10.0f);
                insulinDoseText.setText(getString(R.string.inIncrementOf)+LinkBluConPreferences.getInsulinDose(getActivity()) + getString(R.string.units));

            }
        });
        insulinDoseIncrementDialog.show();
    }



    /**
     * Kept in a field because the notification dialog's buttons are handled in onClick, which must
     * close this instance.
     */
    private Dialog notificationDialog;

    /**
     * Uses the Material full-screen theme from API 22 on and Holo below that. The dialog is shown
     * first and its views are then looked up. Its three buttons route to this fragment's onClick,
     * and the checkboxes start from the stored notification flags. Any exception is written to the
     * database log with the "logError" tag.
     */
    private void showNotificationDialog() {

        try {
            if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                notificationDialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            }else {
                notificationDialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            }
            notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notificationDialog.setContentView(R.layout.setting_notification_alert);
            notificationDialog.show();

            notificationDialog.findViewById(R.id.cancelNotificationDialog).setOnClickListener(this);
            notificationDialog.findViewById(R.id.doneNotificationDialog).setOnClickListener(this);
            notificationDialog.findViewById(R.id.backNotiSetting).setOnClickListener(this);
            outOfRangeCheckBox=(CheckBox)notificationDialog.findViewById(R.id.outRange_checkbox);
            readingAlertCheckBox=(CheckBox)notificationDialog.findViewById(R.id.readingAlert_checkbox);
            outOfRangeCheckBox.setChecked(LinkBluConPreferences.isOutRangeNotification(appContext));
            readingAlertCheckBox.setChecked(LinkBluConPreferences.isReadingNotification(appContext));

        } catch (Exception e) {
            logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e);
            e.printStackTrace();
        }

    }
    private SeekBar servingsSeekBar=null;
    /**
     * The two radio buttons map to the stored option strings "Android Watch" and "Mobile"; any
     * other stored string selects mobile. Picking the watch option shows an explanatory alert at
     * once, but nothing is saved until Done is pressed.
     */
    private void showScanningDialog()
    {
        final  Dialog scanningDialog= new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        scanningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scanningDialog.setContentView(R.layout.settings_scanning_options);
        scanningDialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scanningDialog.dismiss();
            }
        });
        final RadioGroup radGroup = (RadioGroup) scanningDialog.findViewById(R.id.scanningGroup);
        // Picks the initial button before the change listener is attached below, so opening the
        // dialog does not trigger the watch alert.
        radGroup.check(LinkBluConPreferences.getScanningOption(getActivity()).equalsIgnoreCase("Android Watch")?R.id.rb_android_watch_scan:R.id.rb_mobile_scan);

        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(checkedId){
                    case R.id.rb_android_watch_scan:
                        AppUtils.showAlert(getActivity(),getString(R.string.alertMsg),getString(R.string.itWillAllowToConnectWithWatch));
                        break;
                }

            }
        });
        // Done stores the option string and sets the wear-scan flag to 1 for watch or 0 for
        // mobile. It then forces a new connection and, on connect, sends "/connection" or
        // "/disconnection" to every connected node.
        scanningDialog.findViewById(R.id.scanDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String option=radGroup.getCheckedRadioButtonId()==R.id.rb_android_watch_scan?"Android Watch":"Mobile";
                LinkBluConPreferences.setScanningOption(getActivity(),option);

                switch(radGroup.getCheckedRadioButtonId()){
                    case R.id.rb_android_watch_scan:
                        LinkBluConPreferences.setWearScan(appContext,1);
                        if (getWearManager().hasClient()) {
                            apiClient = getWearManager().getClient();
                        }
                        // A client that is already connected is disconnected first, so that
                        // connect starts a new connection and the listener's onConnected runs
                        // again to send the path.
                        if (apiClient.isConnected()) {
                            apiClient.disconnect();
                            apiClient.connect();
                        } else {
                            apiClient.connect();
                        }
                        // The listener is replaced after connect has been requested; the path goes
                        // out only from this listener's onConnected, and only if the client still
                        // reports connected.
                        getWearManager().setListener(new WearApiClient.ClientListener()
                        {
                            @Override
                            public void onConnected(Bundle connectionHint)
                            {
                                if (apiClient.isConnected())
                                {
                                    broadcastPathToNodes("/connection");
                                }
                            }

                            @Override
                            public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult){}
                            @Override
                            public void onSuspended(int cause) {}
                        });
                        break;
                    case R.id.rb_mobile_scan:
                        LinkBluConPreferences.setWearScan(appContext,0);
                        if (getWearManager().hasClient()) {
                            apiClient = getWearManager().getClient();
                        }
                        if (apiClient.isConnected()) {
                            apiClient.disconnect();
                            apiClient.connect();
                        } else {
                            apiClient.connect();
                        }
                        getWearManager().setListener(new WearApiClient.ClientListener()
                        {
                            @Override
                            public void onConnected(Bundle connectionHint)
                            {
                                if (apiClient.isConnected())
                                {
                                    broadcastPathToNodes("/disconnection");
                                }
                            }

                            @Override
                            public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult){}
                            @Override
                            public void onSuspended(int cause) {}
                        });
                        break;
                }
                scanningDialog.dismiss();
            }
        });
        scanningDialog.show();
    }
    /**
     * In mmol/L the pickers hold indexes into GlucoseUnits.minValues and maxValues, which they
     * show as labels, so those arrays need at least 34 and 89 entries for the ranges set here. In
     * mg/dL the pickers hold the values themselves, 50–110 for the minimum and 111–270 for the
     * maximum, so the minimum is always below the maximum.
     */
    private void showTargetRangeDialog() {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.settings_target_glucose_range);

        final NumberPicker minPicker = (NumberPicker) dialog.findViewById(R.id.numPickMin);
        final NumberPicker maxPicker = (NumberPicker) dialog.findViewById(R.id.numPickMax);

        if(GlucoseUnits.isMmol(appContext)) {

            minPicker.setMinValue(0);
            minPicker.setMaxValue(33);
            minPicker.setDisplayedValues(GlucoseUnits.minValues);

            maxPicker.setMinValue(0);
            maxPicker.setMaxValue(88);
            maxPicker.setDisplayedValues(GlucoseUnits.maxValues);



            // The stored bounds are converted to picker positions by GlucoseUnits, since in this
            // mode the pickers hold indexes, not readings.
            minPicker.setValue(GlucoseUnits.minIndexFor(LinkBluConPreferences.getGlucoseMin(getActivity())));
            maxPicker.setValue(GlucoseUnits.maxIndexFor(LinkBluConPreferences.getGlucoseMax(getActivity())));
        }else{
                minPicker.setMinValue(50);
                minPicker.setMaxValue(110);
                maxPicker.setMinValue(111);
                maxPicker.setMaxValue(270);




            // The stored float bounds are truncated to whole mg/dL; NumberPicker clamps a value
            // outside its range to the nearest end.
            minPicker.setValue((int)LinkBluConPreferences.getGlucoseMin(getActivity()));
            maxPicker.setValue((int)LinkBluConPreferences.getGlucoseMax(getActivity()));
            }

        dialog.show();
		dialog.findViewById(R.id.targetDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GlucoseUnits.isMmol(appContext)) {

                    // Builds the stored "min - max" text from the chosen labels parsed as floats;
                    // for example, labels "4" and "10" give "4.0 - 10.0".
                    String targetRange = Float.valueOf(GlucoseUnits.minValues[minPicker.getValue()]) + " - " + Float.valueOf(GlucoseUnits.maxValues[maxPicker.getValue()]);
                    LinkBluConPreferences.setGlucoseRange(getActivity(), targetRange, true);
                }
                else{
                    // In mg/dL the picker values are stored directly, for example "70 - 180".
                    String targetRange =  minPicker.getValue() + " - " + maxPicker.getValue();
                    LinkBluConPreferences.setGlucoseRange(getActivity(), targetRange, true);
                }
                // Watches are told of the change only when watch scanning is on, using the same
                // reconnect-then-broadcast step with the "/settings-changed" path.
                if(LinkBluConPreferences.getWearScan(appContext)==1){
                    if (getWearManager().hasClient()) {
                        apiClient = getWearManager().getClient();
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                        apiClient.connect();
                    } else {
                        apiClient.connect();
                    }
                    getWearManager().setListener(new WearApiClient.ClientListener() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (apiClient.isConnected()) {
                                broadcastPathToNodes("/settings-changed");
                            }
                        }

                        @Override
                        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
                        }

                        @Override
                        public void onSuspended(int cause) {
                        }
                    });
                }
                // Refreshed from preferences after saving so the row shows the range as the
                // preferences format it.
                targetRangeText.setText(LinkBluConPreferences.getGlucoseRangeText(getActivity()));
                dialog.dismiss();
            }
        });
        dialog.findViewById( R.id.backToHome).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
    /**
     * Uses the default dialog theme rather than the full-screen one. Each button logs the choice,
     * stores the unit and refreshes both the unit and the target-range rows, because the range
     * text is read again after the unit changes. When watch scanning is on, it then sends
     * "/settings-changed" through a forced reconnect.
     */
    private void showGlucoseUnitsDialog()
    {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.settings_glucose_measurement);
        dialog.findViewById(R.id.button_mmol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Measurement is "+GlucoseUnits.MMOL_L+" Selected.",false,null);
                LinkBluConPreferences.setGlucoseUnit(getActivity(), GlucoseUnits.MMOL_L);
                glucoseUnitsText.setText(GlucoseUnits.MMOL_L);
                targetRangeText.setText(LinkBluConPreferences.getGlucoseRangeText(getActivity()));
                if(LinkBluConPreferences.getWearScan(appContext)==1){
                    if (getWearManager().hasClient()) {
                        apiClient = getWearManager().getClient();
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                        apiClient.connect();
                    } else {
                        apiClient.connect();
                    }
                    getWearManager().setListener(new WearApiClient.ClientListener() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (apiClient.isConnected()) {
                                broadcastPathToNodes("/settings-changed");
                            }
                        }

                        @Override
                        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
                        }

                        @Override
                        public void onSuspended(int cause) {
                        }
                    });
                }

                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.button_mg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Measurement is "+GlucoseUnits.MG_DL+" Selected.",false,null);
                LinkBluConPreferences.setGlucoseUnit(getActivity(), GlucoseUnits.MG_DL);
                glucoseUnitsText.setText(GlucoseUnits.MG_DL);
                targetRangeText.setText(LinkBluConPreferences.getGlucoseRangeText(getActivity()));
                if(LinkBluConPreferences.getWearScan(appContext)==1){
                    if (getWearManager().hasClient()) {
                        apiClient = getWearManager().getClient();
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                        apiClient.connect();
                    } else {
                        apiClient.connect();
                    }
                    getWearManager().setListener(new WearApiClient.ClientListener() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (apiClient.isConnected()) {
                                broadcastPathToNodes("/settings-changed");
                            }
                        }

                        @Override
                        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
                        }

                        @Override
                        public void onSuspended(int cause) {
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registers, so status broadcasts reach this fragment
        // only between those two calls.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the service's intent filter so statusReceiver gets the service's local
        // broadcasts only while the fragment is resumed; appContext is already set by onCreateView
        // at this point.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, ServiceUtils.getServiceIntentFilter());
    }

    /**
     * Returns the WearApiClient created in onCreateView, so it is null before that method has run.
     */
    public WearApiClient getWearManager(){
        return getCachedWearManager();
    }
    public WearApiClient getCachedWearManager()
    {
        return clientManager;
    }
    /**
     * Row ids open their dialog; the three notification-dialog ids save or close that dialog. Any
     * exception thrown by a handler is caught here and written to the database log, so a failing
     * dialog does not crash the screen.
     */
    @Override
    public void onClick(View v) {
        try{
        switch (v.getId()) {

            case R.id.settings_layout_row_units_measurements:
                showGlucoseUnitsDialog();
                break;
            case R.id.settings_layout_row_target_glucose_range:
                showTargetRangeDialog();
                break;
            case R.id.settings_layout_speech:
                // The speech and snooze settings are handled by their own dialog classes, which
                // are given the activity.
                new SpeechAlertDialog(getActivity());
                break;
            case R.id.settings_layout_snooze:
                new SnoozeDialog(getActivity());
                break;
            case R.id.settings_layout_scanning_option:
                showScanningDialog();
                break;
            case R.id.settings_layout_notification:
                showNotificationDialog();
                break;
            case R.id.settings_layout_row_carbohydrate_unit:
                showCarbUnitsDialog();
                break;
            case R.id.settings_layout_row_insulin_dose:
                showInsulinDoseDialog();
                break;
            case R.id.doneNotificationDialog:

                // Both flags are written explicitly in every branch; the branches differ only in
                // which toast they show. For example, with only the reading checkbox ticked,
                // reading alerts become true, out-of-range becomes false, and the "reading alert
                // only" message appears.
                if(outOfRangeCheckBox.isChecked() && readingAlertCheckBox.isChecked()){
                    LinkBluConPreferences.setOutRangeNotification(appContext,true);
                    LinkBluConPreferences.setReadingNotification(appContext,true);
                    Toast.makeText(getActivity(),getString(R.string.allNotificationActive), Toast.LENGTH_SHORT).show();
                }else if(outOfRangeCheckBox.isChecked()){
                    LinkBluConPreferences.setOutRangeNotification(appContext,true);
                    LinkBluConPreferences.setReadingNotification(appContext,false);
                    Toast.makeText(getActivity(),getString(R.string.onlyOutOfRangeNotificationActive), Toast.LENGTH_SHORT).show();
                }else if(readingAlertCheckBox.isChecked()){
                    LinkBluConPreferences.setReadingNotification(appContext,true);
                    LinkBluConPreferences.setOutRangeNotification(appContext,false);
                    Toast.makeText(getActivity(),getString(R.string.onlyReadingAlertNotificationActive),  Toast.LENGTH_SHORT).show();
                }else{
                    LinkBluConPreferences.setOutRangeNotification(appContext,false);
                    LinkBluConPreferences.setReadingNotification(appContext,false);
                    Toast.makeText(getActivity(),getString(R.string.allNotificationDeactivated),  Toast.LENGTH_SHORT).show();
                }
                // When watch scanning is on, the watch is told that settings changed, using the
                // same forced reconnect and listener as the other dialogs.
                if(LinkBluConPreferences.getWearScan(appContext)==1){
                    if (getWearManager().hasClient()) {
                        apiClient = getWearManager().getClient();
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                        apiClient.connect();
                    } else {
                        apiClient.connect();
                    }
                    getWearManager().setListener(new WearApiClient.ClientListener() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (apiClient.isConnected()) {
                                broadcastPathToNodes("/settings-changed");
                            }
                        }

                        @Override
                        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
                        }

                        @Override
                        public void onSuspended(int cause) {
                        }
                    });
                }
                // Closed only after the preferences are written, since the checkboxes belong to
                // this dialog.
                notificationDialog.cancel();
                break;

            case R.id.cancelNotificationDialog:
                notificationDialog.cancel();
                break;
            case R.id.backNotiSetting:
                notificationDialog.cancel();
                break;
        }
        }catch (Exception e) {
    logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e);
            e.printStackTrace();
}
    }

    /**
     * Reacts to service status actions, compared ignoring case. It is registered with the
     * service's filter in onResume and removed in onPause.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraData = null;

            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_READING_AVAILABLE")) {
            }

            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLE_ERROR")) {
                extraData = intent.getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA");
                switch (extraData) {
                    case "com.ralrobex.linkblucon.ERROR_PROTOCOL":
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLE_DISABLED":
                        break;
                    case "com.ralrobex.linkblucon.ERROR_CONNECT":
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND":
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Runs on a new thread because both the node lookup and each send wait on Tasks.await. Nodes
     * are handled one at a time in that thread, and each call starts its own thread.
     */
    public void broadcastPathToNodes(final String path) {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (String nodeId : getConnectedNodeIds())
                {

                    sendMessageToNode(nodeId, path);
                }
            }
        }).start();
    }

    /**
     * Sets appContext and creates the WearApiClient before wiring the eight settings rows, since
     * later clicks depend on both. The summaries are filled from preferences: the glucose unit
     * falls back to "mg/dL and mmol/L" when none is stored, and the insulin row shows the
     * increment only when a positive dose is stored, otherwise the calculation string.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blucon_settings,
                container, false);
        appContext = getActivity().getApplicationContext();
        clientManager=new WearApiClient(appContext);

        rootView.findViewById(R.id.settings_layout_row_units_measurements).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_row_target_glucose_range).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_row_carbohydrate_unit).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_row_insulin_dose).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_speech).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_snooze).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_notification).setOnClickListener(this);
        rootView.findViewById(R.id.settings_layout_scanning_option).setOnClickListener(this);

        glucoseUnitsText = (TextView) rootView.findViewById(R.id.textViewSettingsUnits);
        targetRangeText = (TextView) rootView.findViewById(R.id.textViewSettingsTargetGlucoseUnits);
        carbUnitsText = (TextView) rootView.findViewById(R.id.textViewSettingsCarbohydrateUnits);
        insulinDoseText = (TextView) rootView.findViewById(R.id.textViewSettingsInsulinDoseUnits);

        glucoseUnitsText.setText((!LinkBluConPreferences.getGlucoseUnit(getActivity()).isEmpty())?LinkBluConPreferences.getGlucoseUnit(getActivity()):"mg/dL and mmol/L");
        targetRangeText.setText(LinkBluConPreferences.getGlucoseRangeText(getActivity()));
        // The carbohydrate summary here goes through AppUtils.getUnitLabel, while the carb
        // dialog's Save shows the stored unit text directly.
        carbUnitsText.setText(AppUtils.getUnitLabel(LinkBluConPreferences.getCarbohydrateUnit(getActivity()),appContext));
        insulinDoseText.setText((LinkBluConPreferences.getInsulinDose(getActivity()) >0)? getString(R.string.inIncrementOf)+LinkBluConPreferences.getInsulinDose(getActivity()) + getString(R.string.units): "" + getResources().getString(R.string.insulinCalculation));
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The database logger is created from the attaching context, before any view or dialog that
     * logs exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger=new GlucoseDatabase(context);
    }

    /**
     * Sends an empty message on the "/start-activity" path to the node, whatever the path argument
     * is, and waits for it. Only after a successful send does it pass the argument to
     * GlucoseDatabase.handleWearablePath, once for each node. Paths other than the three listed
     * are ignored. Any exception, including a failed send, is printed and skips that node's
     * handling.
     */
    private void sendMessageToNode(String nodeId, String path) {
        try {
            Task<Integer> sendTask=
                    Wearable.getMessageClient(getActivity().getApplicationContext())
                            .sendMessage(nodeId, "/start-activity", new byte[0]);
            Tasks.await(sendTask);

            switch(path){
                case "/connection":
                    new GlucoseDatabase(getActivity().getApplicationContext()).handleWearablePath(getActivity().getApplicationContext(),"/connection");
                    break;
                case "/disconnection":
                    new GlucoseDatabase(getActivity().getApplicationContext()).handleWearablePath(getActivity().getApplicationContext(),"/disconnection");
                    break;
                case "/settings-changed":
                    new GlucoseDatabase(getActivity().getApplicationContext()).handleWearablePath(getActivity().getApplicationContext(),"/settings-changed");
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
