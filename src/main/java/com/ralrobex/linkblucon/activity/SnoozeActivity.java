/*
 * Alarm screen that shows the latest glucose reading, either as a value or as HI/LO, and lets the
 * user snooze or stop the alert. Snooze stores the chosen minutes and broadcasts to
 * SnoozeBroadcast, Stop broadcasts to stopVoiceAlertBroadcast, and both then finish. The static
 * snoozeActive flag is true while the screen is started or resumed, and false once it is paused or
 * a button is pressed. The screen also closes on a local broadcast with the dismiss action and
 * whenever it is paused, and then neither broadcast is sent.
 */
package com.ralrobex.linkblucon.activity;

import android.support.v4.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.receiver.SnoozeBroadcast;
import com.ralrobex.linkblucon.receiver.stopVoiceAlertBroadcast;

public class SnoozeActivity extends AppCompatActivity implements View.OnClickListener {

    public static boolean snoozeActive = false;
    private float glucose;
    Spinner snoozeSpinner;
    private GlucoseDatabase logger;

    /**
     * Maps stored snooze minutes 15, 30, 45 and 60 to spinner positions 0 to 3; any other stored
     * value selects position 0.
     */
    private int getSnoozeIndex(Context context) {
        int snoozeIndex = 0;
        switch (LinkBluConPreferences.getSnoozeTime(context))
        {
            case 15:
                snoozeIndex = 0; break;
            case 30:
                snoozeIndex = 1; break;
            case 45:
                snoozeIndex = 2; break;
            case 60:
                snoozeIndex = 3; break;
        }
        return snoozeIndex;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch(view.getId()) {
            case R.id.btnSnooze:
                logger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "ActSnooze Clicked.", false, null);
                // The selected item is parsed as an integer, so each entry of the snooze array
                // must be plain digits; an entry 30 is stored as 30 minutes.
                LinkBluConPreferences.setSnoozeTime(SnoozeActivity.this, Integer.parseInt(String.valueOf(snoozeSpinner.getSelectedItem())));
                snoozeActive = false;
                // Explicit intent naming the receiver class, so only SnoozeBroadcast receives it.
                intent = new Intent(getApplicationContext(), SnoozeBroadcast.class);
                getApplicationContext().sendBroadcast(intent);
                finish();
                break;
            case R.id.btnStop:
                logger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "ActCancel Clicked.", false, null);
                snoozeActive = false;
                intent = new Intent(getApplicationContext(), stopVoiceAlertBroadcast.class);
                getApplicationContext().sendBroadcast(intent);
                finish();
                break;
            default: break;
        }
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        logger = new GlucoseDatabase(SnoozeActivity.this);
        setContentView(R.layout.activity_snooze);
		Intent intent = getIntent();
        // Without the extra bundle, glucose stays 0, which is below both LO limits and shows LO.
        Bundle bundle = intent.getBundleExtra("extra");

        if (bundle != null) {
        	glucose = bundle.getFloat("glucose");
        }

		TextView txtReadingString = (TextView) findViewById(R.id.txtReadingString);
        final TextView txtSnoozeString = (TextView) findViewById(R.id.txtSnoozeString);
        String yourglucosemessage = "";
        // BluConService puts the value in the display unit already when the out-of-range notification is on
        if (!LinkBluConPreferences.isOutRangeNotification(getApplicationContext())) glucose = GlucoseUnits.toDisplayValue(glucose, getApplicationContext());
        // The limits match across units: 22.2 mmol/L is about 400 mg/dL divided by 18, and 2.22 is
        // about 40 divided by 18. A reading of 6.1 mmol/L falls between them and shows the message
        // text, the formatted value and the unit.
        if (LinkBluConPreferences.getGlucoseUnit(getApplicationContext()).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
            if (glucose >= 22.2) {
                yourglucosemessage = getResources().getString(R.string.HI);
            } else if (glucose <= 2.22) {
                yourglucosemessage = getResources().getString(R.string.LO);
            } else {
                yourglucosemessage = getResources().getString(R.string.yourGlucoseMsg) + GlucoseUnits.formatValue(getApplicationContext(), glucose) + " " + LinkBluConPreferences.getGlucoseUnit(SnoozeActivity.this);
            }

        } else {
            if (glucose >= 400) {
                yourglucosemessage = getResources().getString(R.string.HI);
            } else if (glucose <= 40) {
                yourglucosemessage = getResources().getString(R.string.LO);
            } else {
                yourglucosemessage = getResources().getString(R.string.yourGlucoseMsg) + GlucoseUnits.formatValue(getApplicationContext(), glucose) + " " + LinkBluConPreferences.getGlucoseUnit(SnoozeActivity.this);
            }

        }
        txtReadingString.setText(yourglucosemessage);
        snoozeSpinner = (Spinner) findViewById(R.id.spinnerSnoozeTime);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.snooze_item, android.R.layout.simple_spinner_item);
        snoozeSpinner.setAdapter(adapter);
        snoozeSpinner.setSelection(getSnoozeIndex(getApplicationContext()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each time the selection changes, the label under the spinner is rewritten with the
        // chosen minutes.
        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String val = parent.getItemAtPosition(pos).toString();
                txtSnoozeString.setText(getResources().getString(R.string.fors) + val + getResources().getString(R.string.minutes));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        snoozeSpinner.setOnItemSelectedListener(selectionListener);
        findViewById(R.id.btnSnooze).setOnClickListener(this);
        findViewById(R.id.btnStop).setOnClickListener(this);

        // LocalBroadcastManager delivers only broadcasts sent inside this process; onDestroy
        // removes this receiver again.
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("com.ralrobex.linkblucon.DismissSnoozeActivity"));

	}

	@Override
	protected void onStart() {
		super.onStart();
        // Set in both onStart and onResume and cleared in onPause, so it follows whether the
        // screen is in front.
        snoozeActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
        snoozeActive = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
	}

    @Override
    protected void onPause() {
        super.onPause();
        snoozeActive = false;
        // Finishing on pause means the screen never stays behind another one; an alert left this
        // way is dismissed without a snooze or stop broadcast.
        this.finish();
    }
}
