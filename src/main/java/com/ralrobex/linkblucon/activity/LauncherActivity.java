/*
 * Shows a splash screen and then routes to MainActivity or LoginActivity. On API 22 and below
 * setup starts at once; on newer versions the activity first asks for storage write permission,
 * and the same setup runs in onRequestPermissionsResult whatever the user answers. If an email is
 * stored, a validateToken request runs in the background while SplashHandler drives a timed
 * animation. onJsonMessage stores the result in preferences, and navigateNext reads it when the
 * timer ends, about 3.3 seconds after setup.
 */
package com.ralrobex.linkblucon.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.facebook.shimmer.ShimmerFrameLayout;

import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity implements DataCallback {


    private TextView splashText = null;
    /**
     * Used only to record exceptions caught in this activity.
     */
    private GlucoseDatabase logger;
    /**
     * Kept so onDestroy can drop its pending messages.
     */
    private SplashHandler handler = null;

    public LauncherActivity() { }

    private void navigateNext() {
        try {
            Intent mainIntent;
            // The main screen needs a stored email and password, a session not marked logged out,
            // and a stored validation message equal to Valid Token.; if any check fails, including
            // a token that was never validated, the user goes to login.
            if (!LinkBluConPreferences.getEmail(this).isEmpty() && !LinkBluConPreferences.getPassword(this).isEmpty()
                    && !LinkBluConPreferences.isLoggedOut(this) && LinkBluConPreferences.getValidateToken(this).equals("Valid Token.")) {
                mainIntent = new Intent(this, MainActivity.class);
            } else {
                mainIntent = new Intent(this, LoginActivity.class);
            }
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            // Finishing removes the splash, so Back from the next screen does not return to it.
            LauncherActivity.this.finish();
        } catch (Exception e) {
            logger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    private class SplashHandler extends Handler {

        /**
         * Found while handling the first message and used by the second, so the second message
         * must never run before the first.
         */
        ShimmerFrameLayout shimmerLayout;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                // First step, 300 ms after setup: shows the app name and background, runs a 1500
                // ms shimmer that repeats once, then queues the second step 3000 ms later.
                case 0x00010000:
                    splashText.setText(R.string.app_name);
                    RelativeLayout splashLayout = (RelativeLayout)findViewById(R.id.splashRelativeLayout);
                    splashLayout.setBackgroundResource(R.drawable.bg_for_blu_con);
                    shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.splash_shimmer_layout);
                    shimmerLayout.setDuration(1500);
                    shimmerLayout.setRepeatCount(1);
                    shimmerLayout.startShimmerAnimation();
                    sendEmptyMessageDelayed(0x00010001, 3000);
                break;
                // Second step: stops the animation and leaves the splash through navigateNext.
                case 0x00010001:
                    shimmerLayout.stopShimmerAnimation();
                    navigateNext();
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new GlucoseDatabase(LauncherActivity.this);
        // API 22 and lower grant permissions at install time, so setup runs here; newer versions
        // wait for the permission result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // Validation is skipped when no email is stored; navigateNext then goes to login
            // anyway, because its email check fails.
            if (!LinkBluConPreferences.getEmail(this).isEmpty()) {
                //Checking the Validity of the token as well
                FormEncodingBuilder formBody= new FormEncodingBuilder();
                formBody.add("email",LinkBluConPreferences.getEmail(this));
                formBody.add("token",LinkBluConPreferences.getLoginToken(this));
                new ApiRequestTask(this, false, this, "validateToken", formBody.build()).execute();
            }
            setContentView(R.layout.linkblucon_splash_page);
            splashText = (TextView)findViewById(R.id.splashTextView);
            // show the splash animation, then move on to the next screen
            handler = new SplashHandler();
            handler.sendEmptyMessageDelayed(0x00010000, 300);
            TextView tv = (TextView)findViewById(R.id.splash_ver_number);
            tv.setText(getString(R.string.splashVersionPlaceholder, "3.0.3"));
        }
        else
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x5555);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code passed to requestPermissions; grantResults is not checked, so
        // the splash continues even when permission is denied.
        if (requestCode == 0x5555) {
            if (!LinkBluConPreferences.getEmail(this).isEmpty()) {
                //Checking the Validity of the token as well
                FormEncodingBuilder formBody= new FormEncodingBuilder();
                formBody.add("email",LinkBluConPreferences.getEmail(this));
                formBody.add("token",LinkBluConPreferences.getLoginToken(this));
                new ApiRequestTask(this, false, this, "validateToken", formBody.build()).execute();
            }
            setContentView(R.layout.linkblucon_splash_page);
            splashText = (TextView)findViewById(R.id.splashTextView);
            // show the splash animation, then move on to the next screen
            handler = new SplashHandler();
            handler.sendEmptyMessageDelayed(0x00010000, 300);
            TextView tv = (TextView)findViewById(R.id.splash_ver_number);
            tv.setText(getString(R.string.splashVersionPlaceholder, "3.0.3"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left or rotated away moves on to no screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinkBluConApplication.appVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LinkBluConApplication.appVisible = false;
    }

    @Override
    public void onJsonMessage(Context context, JSONObject json, String taskName) {
        int switchOn = -1;
        switch(taskName) {
            case "validateToken" :
                switchOn = 0;
        }

        switch (switchOn) {
            case 0: // validateToken
                try {
                    // Without a success key nothing is stored, so the previous validation value
                    // stays in effect.
                    if (json.has("success"))
                    {
                        // success is compared as text, ignoring case, so true and TRUE both count;
                        // any other value stores Invalid Token.
                        if (!json.optString("success").equalsIgnoreCase(String.valueOf(true)))
                        {
                            LinkBluConPreferences.setValidateToken(LauncherActivity.this, "Invalid Token.");
                        }
                        else
                        {
                            // The server message itself is stored, so only a msg of exactly Valid
                            // Token. lets navigateNext open the main screen; a missing msg throws
                            // and is logged.
                            LinkBluConPreferences.setValidateToken(LauncherActivity.this, json.getString("msg"));
                        }
                    }
                } catch (Exception e) {
                    logger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onMessage(Context context, String message) {
        // The session-expired toast is shown only to users not already marked logged out; in every
        // case the token is marked invalid and login is opened.
        if (!LinkBluConPreferences.isLoggedOut(LauncherActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.sessionExpiredMsg), Toast.LENGTH_LONG).show();
        }
        LinkBluConPreferences.setValidateToken(LauncherActivity.this, "Invalid Token.");
        Intent mainIntent = new Intent(this, LoginActivity.class);
        startActivity(mainIntent);
    }
}
