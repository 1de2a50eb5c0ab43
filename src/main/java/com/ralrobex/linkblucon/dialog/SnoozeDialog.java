/*
 * Shows a full-screen snooze setting for voice alerts where the user picks 15, 30, 45 or 60
 * minutes. The choice is stored in preferences and marked by a single tick. On open, the tick
 * reflects the stored value, and a notice shows the remaining snooze when it is above zero. The
 * option buttons and the back button share one click handler that switches on the view id.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

public class SnoozeDialog implements View.OnClickListener {
    private Dialog dialog;
    public SnoozeDialog(Context context){
        // Material full-screen theme on API 22 and up, Holo below, both without an action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog = new Dialog(context,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        }else{
            dialog = new Dialog(context,android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        }
        // Must precede setContentView, since Android requires window features to be requested
        // before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_snooze_voice_alert);
        dialog.show();

        // The remaining time is in minutes; only when positive does it replace the snoozeInfo
        // text, otherwise the layout's own text stays.
        if(LinkBluConPreferences.getRemainingSnoozeTime(context)>0){
            String msg="Voice alert is snoozed currently, it will resume in "+LinkBluConPreferences.getRemainingSnoozeTime(context)+" minute";
            ((TextView)dialog.findViewById(R.id.snoozeInfo)).setText(msg);
        }

        // Ticks follow the saved snooze length, a separate preference from the remaining time
        // shown above.
        updateTicks(context,LinkBluConPreferences.getSnoozeTime(context));

        // This object listens on all five buttons, and onClick tells them apart by id.
        dialog.findViewById(R.id.backSnoozeAlert).setOnClickListener(this);
        dialog.findViewById(R.id.snooze_15_min).setOnClickListener(this);
        dialog.findViewById(R.id.snooze_30_min).setOnClickListener(this);
        dialog.findViewById(R.id.snooze_45_min).setOnClickListener(this);
        dialog.findViewById(R.id.snooze_60_min).setOnClickListener(this);
    }
    /**
     * Shows at most one tick, for minutes. All ticks are hidden first, so any value other
     * than 15, 30, 45 or 60 (0 included) leaves them all hidden.
     */
    private void updateTicks(Context context,int minutes){
        dialog.findViewById(R.id.min15Tick).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.min30Tick).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.min45Tick).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.min60Tick).setVisibility(View.INVISIBLE);
        switch (minutes){
            case 0:
                dialog.findViewById(R.id.min15Tick).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.min30Tick).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.min45Tick).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.min60Tick).setVisibility(View.INVISIBLE);
                break;
            case 15:
                dialog.findViewById(R.id.min15Tick).setVisibility(View.VISIBLE);
                break;
            case 30:
                dialog.findViewById(R.id.min30Tick).setVisibility(View.VISIBLE);
                break;
            case 45:
                dialog.findViewById(R.id.min45Tick).setVisibility(View.VISIBLE);
                break;
            case 60:
                dialog.findViewById(R.id.min60Tick).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each option redraws the tick first, then saves the minutes. Picking a value does not
        // close the dialog; only back does, and the stored remaining time is not touched here.
        switch (view.getId()){
            case R.id.backSnoozeAlert:
                dialog.dismiss();
                break;
            case R.id.snooze_15_min:
                // Declared in this case and reused by later cases, which is legal because all
                // cases of a switch share one scope.
                int snoozeTime=15;
                updateTicks(view.getContext(),snoozeTime);
                LinkBluConPreferences.setSnoozeTime(view.getContext(),15);
                break;
            case R.id.snooze_30_min:
                snoozeTime=30;
                updateTicks(view.getContext(),snoozeTime);
                LinkBluConPreferences.setSnoozeTime(view.getContext(),30);
                break;
            case R.id.snooze_45_min:
                snoozeTime=45;
                updateTicks(view.getContext(),snoozeTime);
                LinkBluConPreferences.setSnoozeTime(view.getContext(),45);
                break;
            case R.id.snooze_60_min:
                snoozeTime=60;
                updateTicks(view.getContext(),snoozeTime);
                LinkBluConPreferences.setSnoozeTime(view.getContext(),60);
                break;
        }
    }
}
