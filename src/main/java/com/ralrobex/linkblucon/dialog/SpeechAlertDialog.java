/*
 * Shows a full-screen voice-alert setting with an on/off switch, a repeat switch and three repeat
 * intervals of 30, 60 or 150 seconds. Preferences are the source of truth: each switch change
 * saves its value and calls refreshSettings, which redraws both switches, the interval tick and
 * the enabled states, and updates the speech icon on the host MainActivity. Intervals are stored
 * in milliseconds and shown in seconds, and updateSpeechTicks both marks a tick and saves the
 * matching value.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

public class SpeechAlertDialog implements View.OnClickListener{
    private Dialog dialog;
    /**
     * Kept as fields so refreshSettings can reset them from preferences after any change.
     */
    private Switch alertSwitch,repeatSwitch;

    /**
     * The context must be a MainActivity, because refreshSettings casts it.
     */
    public SpeechAlertDialog(final Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog = new Dialog(context,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        }else{
            dialog = new Dialog(context,android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_speech_alert);
        dialog.show();

        alertSwitch=(Switch)dialog.findViewById(R.id.switchAlert);
        repeatSwitch=(Switch)dialog.findViewById(R.id.switchRepeat);
        // Runs before the listeners are attached, so setting the switches from preferences here
        // triggers no saves.
        refreshSettings(context);

        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // Turning the alert off makes refreshSettings uncheck the repeat switch, which
                // fires the repeat listener and so also stores repeat as off.
                LinkBluConPreferences.setVoiceAlert(context,isChecked);
                refreshSettings(context);
            }
        });

        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                LinkBluConPreferences.setRepeatVoice(context,isChecked);
                refreshSettings(context);
                // With repeat newly on and no interval saved, 150 seconds is picked and stored as
                // 150000 ms; refreshSettings ran just before and showed no tick for the zero
                // value.
                if(isChecked && LinkBluConPreferences.getSecondValue(context)<=0){
                    updateSpeechTicks(context,150);
                }
            }
        });

        dialog.findViewById(R.id.backSpeechAlert).setOnClickListener(this);
        dialog.findViewById(R.id.speech_30_sec).setOnClickListener(this);
        dialog.findViewById(R.id.speech_60_sec).setOnClickListener(this);
        dialog.findViewById(R.id.speech_150_sec).setOnClickListener(this);
    }

    /**
     * Redraws the whole screen from preferences in a fixed order: icon, switches, tick, then
     * enabled states.
     */
    private void refreshSettings(Context context){
        ((MainActivity)context).updateSpeechIcon();
        alertSwitch.setChecked(LinkBluConPreferences.isVoiceAlert(context));
        repeatSwitch.setChecked(LinkBluConPreferences.isRepeatVoice(context));
        // Example: a stored 60000 becomes 60 and shows the 60 tick, which also writes 60000 back.
        // A stored 45000 becomes 45, matches no case and shows no tick. Zero or less maps to 0.
        long seconds=(LinkBluConPreferences.getSecondValue(context)>0)?(LinkBluConPreferences.getSecondValue(context)/1000):0;
        updateSpeechTicks(context,(int)seconds);
        // Interval buttons are enabled only when both the alert and repeat are on; with the alert
        // off, repeat is also forced unchecked and disabled.
        if(LinkBluConPreferences.isVoiceAlert(context)){
            alertSwitch.setChecked(true);
            repeatSwitch.setEnabled(true);
            if(LinkBluConPreferences.isRepeatVoice(context)){
                repeatSwitch.setChecked(true);
                dialog.findViewById(R.id.speech_30_sec).setEnabled(true);
                dialog.findViewById(R.id.speech_60_sec).setEnabled(true);
                dialog.findViewById(R.id.speech_150_sec).setEnabled(true);
            }else{
                dialog.findViewById(R.id.speech_30_sec).setEnabled(false);
                dialog.findViewById(R.id.speech_60_sec).setEnabled(false);
                dialog.findViewById(R.id.speech_150_sec).setEnabled(false);
            }
        }else{
            repeatSwitch.setChecked(false);
            repeatSwitch.setEnabled(false);
            dialog.findViewById(R.id.speech_30_sec).setEnabled(false);
            dialog.findViewById(R.id.speech_60_sec).setEnabled(false);
            dialog.findViewById(R.id.speech_150_sec).setEnabled(false);
        }
    }

    /**
     * Hides all three ticks, then shows one and saves its millisecond value; any other seconds
     * value leaves all hidden and saves nothing.
     */
    private void updateSpeechTicks(Context context,int seconds){
        dialog.findViewById(R.id.second30Tick).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.second60Tick).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.second150Tick).setVisibility(View.INVISIBLE);
        switch (seconds){
            case 0:
                dialog.findViewById(R.id.second30Tick).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.second60Tick).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.second150Tick).setVisibility(View.INVISIBLE);
                break;
            case 30:
                dialog.findViewById(R.id.second30Tick).setVisibility(View.VISIBLE);
                LinkBluConPreferences.setSecondValue(context,30000L);
                break;
            case 60:
                dialog.findViewById(R.id.second60Tick).setVisibility(View.VISIBLE);
                LinkBluConPreferences.setSecondValue(context,60000L);
                break;
            case 150:
                dialog.findViewById(R.id.second150Tick).setVisibility(View.VISIBLE);
                LinkBluConPreferences.setSecondValue(context,150000L);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Back only closes the dialog. Each interval redraws its tick, which already saves the
        // value, and the following call saves the same value again; disabled interval buttons
        // deliver no clicks.
        switch (view.getId()){
            case R.id.backSpeechAlert:
                dialog.dismiss();
                break;
            case R.id.speech_30_sec:
                int secondChange=30;
                updateSpeechTicks(view.getContext(),secondChange);
                LinkBluConPreferences.setSecondValue(view.getContext(),30000L);
                break;
            case R.id.speech_60_sec:
                secondChange=60;
                updateSpeechTicks(view.getContext(),secondChange);
                LinkBluConPreferences.setSecondValue(view.getContext(),60000L);
                break;
            case R.id.speech_150_sec:
                secondChange=150;
                updateSpeechTicks(view.getContext(),secondChange);
                LinkBluConPreferences.setSecondValue(view.getContext(),150000L);
                break;
        }
    }
}
