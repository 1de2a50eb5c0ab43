/*
 * Runs the account screens shown before the main app: a sign-in page, a sign-up page and a
 * forgotten-password page, each swapped into this one activity with setContentView, plus a guest
 * path that skips sign-in. onClick handles every button by view id and checks the input. Before a
 * different user proceeds, it may ask to wipe the previous user's preferences and local glucose
 * data. signIn and signUp store the entered values and post form requests through ApiRequestTask,
 * with this activity as DataCallback. onJsonMessage routes each reply by its request tag, stores
 * the profile through saveUserData, and ends in either the scan fragment or MainActivity.
 */
package com.ralrobex.linkblucon.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.connect.BluConConnectFragment;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.ralrobex.linkblucon.receiver.BlueToothReceiver;
import com.ralrobex.linkblucon.service.BluConService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing DataCallback lets this activity be passed to ApiRequestTask as the receiver, so
 * server replies come back to onJsonMessage on this same instance.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,DataCallback{
    /**
     * Bound by showSignInPage against the sign-in layout. After another layout is set they point
     * at views no longer on screen, so only the buttonSignIn case reads them.
     */
    private EditText editTextSignInUserName, editTextSignInPassword;
    /**
     * Registered in onCreate and unregistered in onDestroy. The null check there covers a destroy
     * that happens before onCreate reached the registration.
     */
    private BlueToothReceiver bluetoothReceiver;
    /**
     * Created in onCreate right after the first layout is set. Every click, reply and error path
     * logs through it, and listeners only fire after onCreate returns, so it is set before any of
     * them runs.
     */
    private GlucoseDatabase localDatabase;

    //SignUp field
    private EditText firstName, lastName, email, dob, country, password;

    /**
     * Sets the sign-in layout and sends its five clickable views to onClick. The content view must
     * be set before the findViewById calls, because those ids only exist in this layout.
     */
    private void showSignInPage() {
        setContentView(R.layout.activity_login);
        editTextSignInUserName = findViewById(R.id.editTextSignInUserName);
        editTextSignInPassword = findViewById(R.id.editTextSignInPassword);

        findViewById(R.id.buttonSignIn).setOnClickListener(this);
        findViewById(R.id.textViewSkipSignIn).setOnClickListener(this);

        findViewById(R.id.buttonRegisterNow).setOnClickListener(this);
        findViewById(R.id.textViewForgotPassword).setOnClickListener(this);
        findViewById(R.id.textViewNoAccount).setOnClickListener(this);
    }

    /**
     * Binds the sign-up fields and attaches their pickers and checks. The caller must already have
     * set the sign-up layout, or findViewById returns null and the first setter throws. That
     * exception is caught below and logged, and the page keeps whatever listeners were attached
     * before it.
     */
    private void showSignUpPage() {
        try {
            firstName = findViewById(R.id.firstName);
            lastName = findViewById(R.id.lastName);
            email = findViewById(R.id.email);
            country = findViewById(R.id.countryOfResidence);
            dob = findViewById(R.id.dateOfBirth);
            password = findViewById(R.id.password);

            findViewById(R.id.doneSignUp).setOnClickListener(this);
            findViewById(R.id.backToHome).setOnClickListener(this);
            // The strings come from resources in resource order. The next line puts them in order
            // before they reach the adapter.
            String[] countryArray = getResources().getStringArray(R.array.country_list); //getting country list from string resources
            // Arrays.asList wraps the array without copying, so sorting the list sorts
            // countryArray itself. The adapter then lists countries alphabetically, for example
            // "Austria" before "Brazil".
            Collections.sort(Arrays.asList(countryArray));
            // Declared final so the touch listener below can hand this one adapter to every
            // country dialog it opens.
            final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList(countryArray));

            //date of birth year picker
            dob.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on the finger-lift event, so one tap opens one dialog instead of
                    // one per touch event. A new dialog is built on every tap.
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        final Dialog dialog = AppUtils.createDialog(v.getContext(), R.layout.dialog_yearpicker,
                                getResources().getString(R.string.selectYearMsg));
                        dialog.show();
                        final NumberPicker picker = dialog.findViewById(R.id.dialogDatePicker);
                        // The picker allows any year from 1800 up to the current calendar year,
                        // read from the device clock each time the dialog opens.
                        picker.setMinValue(1800);
                        picker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
                        dialog.findViewById(R.id.doneDialogPicker).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Stores the year as plain digits, for example 1985 becomes
                                // "1985". doneSignUp later appends "-01-01" to make a full date.
                                dob.setText(String.valueOf(picker.getValue()));
                            }
                        });
                        dialog.findViewById(R.id.cancleDialogPicker).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // Returning false leaves the touch unconsumed, so the field still gets its
                    // normal touch handling, such as taking focus, after the dialog opens.
                    return false;
                }
            });

            //select country from given list
            country.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same finger-lift rule as the year field. The list reuses the sorted
                    // countryAdapter built above.
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        final Dialog dialog = AppUtils.createDialog(v.getContext(), R.layout.dialog_country,
                                getResources().getString(R.string.selectCountryMsg));
                        ListView countryList = dialog.findViewById(R.id.countryList);
                        countryList.setAdapter(countryAdapter);
                        dialog.show();
                        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                // Writes the adapter item at the tapped position, which is the
                                // sorted country name, into the read-only style field.
                                country.setText(parent.getAdapter().getItem(position).toString());
                            }
                        });
                    }
                    return false;
                }
            });

            // email onfocus change event
            email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Checks only when the field loses focus, and only a non-empty value, so a
                    // blank email is left for doneSignUp to reject with its own alert.
                    if (!hasFocus) {
                        String emailText = email.getText().toString().trim();
                        if (!emailText.isEmpty() && !AppUtils.isValidEmail(emailText)) {
                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                    getResources().getString(R.string.enterValidEmailMsg));
                        }
                    }
                }
            });

            //check password length
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts only to the done and next keyboard actions. Any other action id
                    // returns false and falls through to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        String passwordText = password.getText().toString().trim();
                        // Warns when the trimmed length is outside 6 to 12. For example 5 or 13
                        // characters raise the alert, while exactly 6 or 12 pass. This only warns;
                        // doneSignUp checks just for a non-empty password.
                        if (!passwordText.isEmpty() && (passwordText.length() < 6 || passwordText.length() > 12)) {
                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                    getResources().getString(R.string.passwordLengthMsg));
                        }
                        // Returning true marks the keyboard action as handled, so the default
                        // move-to-next or close behaviour does not run for done or next.
                        return true;
                    }
                    return false;
                }
            });

            //check password length onFocus change event
            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Repeats the length check when the field loses focus, so a user who taps
                    // elsewhere without pressing the keyboard action still sees the warning.
                    if (!hasFocus) {
                        String passwordText = password.getText().toString().trim();
                        if (!passwordText.isEmpty() && (passwordText.length() < 6 || passwordText.length() > 12)) {
                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                    getResources().getString(R.string.passwordLengthMsg));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failure while binding is recorded as an error event with its exception and
            // printed. Nothing is shown to the user.
            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Fetched on every click but used only by the sign-in case, to hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Ids from all three layouts share this one switch. For example, backToHome exists on
            // both the sign-up and reset pages and is handled once.
            switch (view.getId()) {
                case R.id.buttonRegisterNow:
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "SignUp Clicked.", false, null);
                    // Opening the sign-up page needs a connection. When offline, the internet
                    // dialog appears and the sign-in page stays in place.
                    if (AppUtils.isNetworkConnected(LoginActivity.this)) {
                        // The layout must be set before showSignUpPage, because that method looks
                        // up its fields by id in the current content view.
                        setContentView(R.layout.signup_page_layout);
                        showSignUpPage();
                    } else {
                        final Dialog dialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_internet, getString(R.string.internetTitle));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.textViewForgotPassword:
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Forget Password Clicked.", false, null);
                    // The reset page also needs a connection just to open, with the same offline
                    // dialog as sign-up.
                    if (AppUtils.isNetworkConnected(LoginActivity.this)) {
                        setContentView(R.layout.forget_password_page);
                        // The reset page has no binding method of its own, so its two buttons are
                        // sent to onClick here.
                        findViewById(R.id.backToHome).setOnClickListener(this);
                        findViewById(R.id.reset).setOnClickListener(this);
                    } else {
                        final Dialog dialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_internet, getString(R.string.internetTitle));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.buttonSignIn: {
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "SignIn Clicked.", false, null);
                    final String emailText = editTextSignInUserName.getText().toString().trim();
                    final String passwordText = editTextSignInPassword.getText().toString().trim();
                    // Hides the keyboard for both fields before any alert or dialog can appear
                    // above it.
                    imm.hideSoftInputFromWindow(editTextSignInUserName.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editTextSignInPassword.getWindowToken(), 0);

                    // Checks run in order: connection, then a non-empty valid email, then a
                    // non-empty password. Only the first failure is reported.
                    if (AppUtils.isNetworkConnected(LoginActivity.this)) {
                        if (!emailText.isEmpty() && AppUtils.isValidEmail(emailText)) {
                            if (!passwordText.isEmpty()) {
                                // email of the previously signed-in user
                                final String lastUserEmail = LinkBluConPreferences.getEmail(this);
                                // The same email as the last signed-in user, ignoring case, signs
                                // in at once and keeps the local data. Any other email asks first,
                                // including a first sign-in where the stored email is empty.
                                if (lastUserEmail.equalsIgnoreCase(emailText)) {
                                    signIn(emailText, passwordText);
                                } else {
                                    final Dialog tilteDialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_skip_btn,
                                            getString(R.string.titleOtherUser));
                                    tilteDialog.show();
                                    TextView skipBtn = tilteDialog.findViewById(R.id.dialogSkipbtn);

                                    // Picks the dialog wording. With no stored email or any saved
                                    // readings it shows skipGuestLogin. For example, a previous
                                    // account with zero readings shows skipLogin instead.
                                    if (lastUserEmail.equals("") || new GlucoseDatabase(LoginActivity.this).getReadingCount() > 0) {
                                        skipBtn.setText(R.string.skipGuestLogin);
                                    } else {
                                        skipBtn.setText(R.string.skipLogin);
                                    }
                                    tilteDialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tilteDialog.dismiss();
                                        }
                                    });
                                    tilteDialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Continuing wipes the stored user preferences and
                                            // every local record before signing in, so the new
                                            // account never sees the previous user's readings.
                                            // Cancel leaves all of it in place.
                                            LinkBluConPreferences.resetUserData(LoginActivity.this);
                                            new GlucoseDatabase(LoginActivity.this).clearAllData();
                                            // signIn runs before the dialog is dismissed, and it
                                            // checks the connection again in case it dropped while
                                            // the dialog was open.
                                            signIn(emailText, passwordText);
                                            tilteDialog.dismiss();
                                        }
                                    });
                                }
                            } else {
                                AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                        getResources().getString(R.string.enterPasswordMsg));
                            }
                        } else {
                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                    getResources().getString(R.string.enterValidEmailMsg));
                        }
                    } else {
                        final Dialog dialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_internet, getString(R.string.internetTitle));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                }
                case R.id.textViewSkipSignIn:
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Skip SignIn Clicked.", false, null);
                    // email of the previously signed-in user
                    final String lastUserEmail = LinkBluConPreferences.getEmail(this);
                    final Dialog tilteDialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_skip_btn,
                            getString(R.string.alertMsg));
                    // Clears the title the dialog was created with, so only the skipLoginMsg body
                    // text is shown.
                    tilteDialog.setTitle("");
                    tilteDialog.show();
                    TextView skipBtn = tilteDialog.findViewById(R.id.dialogSkipbtn);
                    skipBtn.setText(R.string.skipLoginMsg);
                    tilteDialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tilteDialog.dismiss();
                        }
                    });
                    tilteDialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tilteDialog.dismiss();
                            // A guest skip over an existing account asks a second time, because
                            // continuing discards that account's data. With no stored email, the
                            // flow goes straight to the getting-started notice.
                            if (!lastUserEmail.equals("")) {
                                final Dialog skipDialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_skip_btn,
                                        getString(R.string.titleOtherUser));
                                skipDialog.show();
                                ((TextView) skipDialog.findViewById(R.id.dialogSkipbtn)).setText(R.string.skipLogin);
                                skipDialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        skipDialog.dismiss();
                                    }
                                });
                                skipDialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Wipes preferences and local records just as the sign-in
                                        // branch does, then shows the getting-started notice.
                                        // Unlike sign-in, this path does not look at the reading
                                        // count.
                                        LinkBluConPreferences.resetUserData(LoginActivity.this);
                                        new GlucoseDatabase(LoginActivity.this).clearAllData();
                                        skipDialog.dismiss();
                                        try {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                                            dialog.setTitle(LoginActivity.this.getResources().getString(R.string.gettingStarted));
                                            dialog.setMessage(R.string.gettingStartedMsg);
                                            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // OK opens the scan fragment, whose connect and skip
                                                    // outcomes both lead to MainActivity, so the guest
                                                    // enters the app without an account.
                                                    showScanFragment();
                                                }
                                            });
                                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                            dialog.show();
                                        } catch (Exception e) {
                                            // If the notice cannot be built or shown, the error is
                                            // logged. By then the data is already wiped and the
                                            // user remains on the sign-in page.
                                            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // With no stored account there is nothing to wipe, so the same
                                // getting-started notice is shown directly.
                                try {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                                    dialog.setTitle(LoginActivity.this.getResources().getString(R.string.gettingStarted));
                                    dialog.setMessage(R.string.gettingStartedMsg);
                                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            showScanFragment();
                                        }
                                    });
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.show();
                                } catch (Exception e) {
                                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
                case R.id.backToHome:
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Back to Home Clicked.", false, null);
                    // Finishes this instance and starts a fresh one with CLEAR_TOP. The user lands
                    // on a newly created sign-in page instead of going back to the sign-up or
                    // reset layout.
                    finish();
                    Intent i = new Intent(LoginActivity.this, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.doneSignUp: {
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Done SignUp Clicked.", false, null);
                    String firstNameText, lastNameText, emailText, dobText, countryText, passwordText;
                    // All six values are trimmed, so input made only of spaces counts as empty and
                    // fails the checks below.
                    firstNameText = firstName.getText().toString().trim();
                    lastNameText = lastName.getText().toString().trim();
                    emailText = email.getText().toString().trim();
                    dobText = dob.getText().toString().trim();
                    countryText = country.getText().toString().trim();
                    passwordText = password.getText().toString().trim();
                    // Fields are checked in form order: first name, last name, email, year,
                    // password, country. The first empty or invalid one gets its alert and nothing
                    // is sent.
                    if (!firstNameText.isEmpty()) {
                        if (!lastNameText.isEmpty()) {
                            if (!emailText.isEmpty() && AppUtils.isValidEmail(emailText)) {
                                if (!dobText.isEmpty()) {
                                    if (!passwordText.isEmpty()) {
                                        if (!countryText.isEmpty()) {
                                            final String lastUserEmail1 = LinkBluConPreferences.getEmail(this);
                                            // A fresh database helper is opened just to count
                                            // readings. The count decides whether registering
                                            // needs a wipe confirmation.
                                            final int patientReadingCount = new GlucoseDatabase(this).getReadingCount();
                                            // A device with no stored email and no readings
                                            // registers directly. Any stored email or any reading
                                            // asks first, because registration replaces that data.
                                            if (lastUserEmail1.equals("") && patientReadingCount == 0) {
                                                // The year becomes a first-of-January date, for
                                                // example "1990" becomes "1990-01-01".
                                                signUp(firstNameText, lastNameText, emailText, dobText + "-01-01", countryText, passwordText);
                                            } else {
                                                // Final copies so the anonymous continue listener
                                                // can capture the values.
                                                final String finalFirstNameText = firstNameText;
                                                final String finalLastNameText = lastNameText;
                                                final String finalEmailText = emailText;
                                                final String finalDobText = dobText;
                                                final String finalCountryText = countryText;
                                                final String finalPasswordText = passwordText;
                                                final Dialog titleDialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_skip_btn,
                                                        getString(R.string.titleOtherUser));
                                                titleDialog.show();
                                                TextView skipBtn1 = titleDialog.findViewById(R.id.dialogSkipbtn);
                                                // In this branch, any readings show skipGuestLogin.
                                                // A stored email with zero readings shows skipLogin.
                                                if (lastUserEmail1.equals("") || patientReadingCount > 0) {
                                                    skipBtn1.setText(R.string.skipGuestLogin);
                                                } else {
                                                    skipBtn1.setText(R.string.skipLogin);
                                                }
                                                titleDialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        titleDialog.dismiss();
                                                    }
                                                });
                                                titleDialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Continuing wipes preferences and local records
                                                        // before registering, the same as the sign-in path.
                                                        LinkBluConPreferences.resetUserData(LoginActivity.this);
                                                        new GlucoseDatabase(LoginActivity.this).clearAllData();
                                                        signUp(finalFirstNameText, finalLastNameText, finalEmailText, finalDobText + "-01-01", finalCountryText, finalPasswordText);
                                                        titleDialog.dismiss();
                                                    }
                                                });
                                            }
                                        } else {
                                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                                    getResources().getString(R.string.enterCountryMsg));
                                        }
                                    } else {
                                        AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                                getResources().getString(R.string.enterPasswordMsg));
                                    }
                                } else {
                                    AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                            getResources().getString(R.string.enterYOBMsg));
                                }
                            } else {
                                AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                        getResources().getString(R.string.enterValidEmailMsg));
                            }
                        } else {
                            AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                    getResources().getString(R.string.enterLastNameMsg));
                        }
                    } else {
                        AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                getResources().getString(R.string.enterFirstNameMsg));
                    }
                    break;
                }
                case R.id.reset:
                    localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Reset Clicked.", false, null);
                    // Reads the reset field directly, because the reset layout has no bound field.
                    String emailText = ((EditText) findViewById(R.id.forgetEmail)).getText().toString().trim();
                    // An empty email gets an alert titled alertMsg. A malformed one gets the
                    // invalidEmail title. Both use the same body text.
                    if (emailText.isEmpty()) {
                        AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.alertMsg),
                                getResources().getString(R.string.enterValidEmailMsg));
                    } else if (!AppUtils.isValidEmail(emailText)) {
                        AppUtils.showAlert(LoginActivity.this, getResources().getString(R.string.invalidEmail),
                                getResources().getString(R.string.enterValidEmailMsg));
                    } else {
                        if (AppUtils.isNetworkConnected(LoginActivity.this)) {
                            FormEncodingBuilder formBody = new FormEncodingBuilder();
                            formBody.add("email", emailText);
                            RequestBody reqbody = formBody.build();
                            // The "forgetPassword" tag is the one onJsonMessage maps to its reset
                            // branch.
                            new ApiRequestTask(this, true, this, "forgetPassword", reqbody).execute();
                        } else {
                            //Display No Internet Connection Message
                            final Dialog dialog = AppUtils.createDialog(LoginActivity.this, R.layout.dialog_internet, getString(R.string.internetMsg));
                            dialog.show();
                            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception from a click branch is logged as an error event and printed. The
            // current page stays as it was, with no message to the user.
            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in layout is set before localDatabase exists. That is fine because
        // showSignInPage only attaches listeners and logs nothing.
        showSignInPage();
        localDatabase = new GlucoseDatabase(this);
        bluetoothReceiver = new BlueToothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver is registered for the connectivity-change action by its string name, for as
        // long as this activity lives.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothReceiver != null)
            unregisterReceiver(bluetoothReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared foreground flag while this screen is paused.
        LinkBluConApplication.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared foreground flag again when this screen returns to the front.
        LinkBluConApplication.appVisible = true;
    }

    /**
     * Saves the entered credentials and, when online, sends the sign-in request.
     *
     * @param emailText    login email
     * @param passwordText login password
     */
    private void signIn(String emailText, String passwordText) {
        // The credentials are saved before the connection check, so they remain stored even if no
        // request is sent. A rejected sign-in reply clears them again.
        LinkBluConPreferences.setEmail(this, emailText);
        LinkBluConPreferences.setPassword(this, passwordText);
        // Checks the connection again here, because the network may have dropped while a
        // confirmation dialog was open.
        if (!AppUtils.isNetworkConnected(this)) {
            final Dialog dialog = AppUtils.createDialog(this, R.layout.dialog_internet, getString(R.string.internetMsg));
            dialog.show();
            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return;
        }
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("hashkey", "YOUR_HASH_KEY");
        formBody.add("email", emailText);
        // The password is sent as the AppUtils.md5 form of the trimmed text.
        formBody.add("password", AppUtils.md5(passwordText));
        // This request always declares the user as Patient.
        formBody.add("user_type", "Patient");
        RequestBody reqbody = formBody.build();
        // The "signIn" tag is the one onJsonMessage maps to its sign-in branch.
        new ApiRequestTask(this, true, this, "signIn", reqbody).execute();
    }

    /**
     * Saves the sign-up data and, when online, sends the registration request.
     *
     * @param firstNameText first name
     * @param lastNameText  last name
     * @param emailText     email
     * @param dobText       date of birth
     * @param countryText   country of residence
     * @param passwordText  password
     */
    private void signUp(String firstNameText, String lastNameText, String emailText, String dobText, String countryText, String passwordText) {
        //Shared value Save
        LinkBluConPreferences.setFirstName(this, firstNameText);
        // Every field is stored before the connection check, the same as signIn. A failed
        // registration reply clears only the email and password.
        LinkBluConPreferences.setLastName(this, lastNameText);
        LinkBluConPreferences.setEmail(this, emailText);
        LinkBluConPreferences.setDob(this, dobText);
        LinkBluConPreferences.setCountry(this, countryText);
        LinkBluConPreferences.setPassword(this, passwordText);

        //Internet check
        if (!AppUtils.isNetworkConnected(this)) {
            final Dialog dialog = AppUtils.createDialog(this, R.layout.dialog_internet, getString(R.string.internetMsg));
            dialog.show();
            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return;
        }
        //Otherwise Call APi
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("hashkey", "YOUR_HASH_KEY");
        // A new random UUID is made on every call, so a retried registration sends a different
        // app_id.
        formBody.add("app_id", UUID.randomUUID().toString());
        // The device id comes from preferences, which sign-in replies fill through saveUserData.
        formBody.add("device_id", LinkBluConPreferences.getDeviceId(this));
        formBody.add("first_name", firstNameText);
        formBody.add("last_name", lastNameText);
        formBody.add("email", emailText);
        formBody.add("dob", dobText);
        formBody.add("password", AppUtils.md5(passwordText));
        formBody.add("phone1", "8888888888");
        formBody.add("country", countryText);
        RequestBody reqbody = formBody.build();
        // The registration request is tagged "signOut". onJsonMessage and saveUserData treat that
        // tag as the registration reply.
        new ApiRequestTask(this, true, this, "signOut", reqbody).execute();
    }

    /**
     * Plain-text callbacks are ignored here. Only onJsonMessage changes the screen.
     */
    @Override
    public void onMessage(Context context, String message) {

    }

    @Override
    public void onJsonMessage(Context context, JSONObject results, String webApi) {

        try {
            String msg;
            int requestType = -1;
            // The hash only picks a candidate case and equals confirms it. An unknown tag leaves
            // requestType at -1, and neither switch branch runs, so the reply is dropped.
            switch (webApi.hashCode()) {
                case -1699888216:
                    if (webApi.equals("forgetPassword")) {
                        requestType = 2;
                    }
                    break;
                case -902468670:
                    if (webApi.equals("signIn")) {
                        requestType = 0;
                    }
                    break;
                case 2088248401:
                    if (webApi.equals("signOut")) {
                        requestType = 1;
                    }
                    break;
            }
            // Request types: 0 is the sign-in reply, 1 the registration reply, 2 the
            // password-reset reply.
            switch (requestType) {
                case 1:
                    // A user_id in the reply marks a successful registration.
                    if (results.has("user_id")) {
                        //save data into preference
                        saveUserData(context, webApi, results);
                        // sign in with the newly registered account
                        FormEncodingBuilder formBody = new FormEncodingBuilder();
                        formBody.add("hashkey", "YOUR_HASH_KEY");
                        formBody.add("email", LinkBluConPreferences.getEmail(context));
                        formBody.add("password", LinkBluConPreferences.getPassword(context));
                        RequestBody reqbody = formBody.build();
                        new ApiRequestTask(context, true, this, "signIn", reqbody).execute();
                        // The sign-up event is logged once the follow-up sign-in has been queued,
                        // before its reply arrives.
                        Answers.getInstance().logSignUp(new SignUpEvent());
                    } else {
                        //Get Msg from Response
                        msg = results.optString("msg");
                        //clear the preference
                        LinkBluConPreferences.setEmail(context, "");
                        LinkBluConPreferences.setPassword(context, "");
                        //Alert Message
                        if (msg.startsWith(getResources().getString(R.string.somethingWentWrongMsg))) {
                            AppUtils.showAlert(context, getResources().getString(R.string.Error),
                                    getResources().getString(R.string.emailAlreadyUsed));
                        } else {
                            AppUtils.showAlert(context, getResources().getString(R.string.Error),
                                    getResources().getString(R.string.somethingWentWrong));
                        }
                    }
                    break;
                case 2:
                // A reply without msg shows pleaseTryAgain. With msg, upper-casing first lets
                // "Email not found" in any letter case count as a failure.
                if (results.has("msg")) {
                    msg = results.getString("msg");
                    if (msg != null && msg.toUpperCase().contains("EMAIL NOT FOUND")) {
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                            dialog.setTitle(getResources().getString(R.string.error));
                            dialog.setMessage(getResources().getString(R.string.emailNotRegistered));
                            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK restarts this activity's own intent with CLEAR_TOP,
                                    // returning to the sign-in page. This instance is not finished
                                    // here.
                                    Intent i = getIntent();
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } catch (Exception e) {
                            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                            e.printStackTrace();
                        }
                    } else {
                        // Any msg other than the not-found text counts as success, and the user is
                        // told to check their email.
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                            dialog.setTitle(getResources().getString(R.string.success));
                            dialog.setMessage(getResources().getString(R.string.checkEmailForReset));
                            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = getIntent();
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            });
                            dialog.setIcon(android.R.drawable.ic_dialog_alert);
                            dialog.show();
                        } catch (Exception e) {
                            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showAlert(context, getResources().getString(R.string.error),
                            getResources().getString(R.string.pleaseTryAgain));
                }
                break;
                case 0:
                    // A user_id in the reply marks a successful sign-in.
                    if (results.has("user_id")) {
                        //save user data into preference
                        saveUserData(context, webApi, results);
                        // The token and the logged-in state are stored only after the profile save
                        // has run.
                        LinkBluConPreferences.setLoginToken(context, results.optString("token"));
                        LinkBluConPreferences.setLogOut(context, false);

                        // If BluConService is already running and connected, pairing is skipped
                        // and MainActivity opens. Otherwise the scan fragment is shown.
                        if (ServiceUtils.isServiceRunning(context) && BluConService.getConnectionState() == BluConService.ConnectionState.STATE_CONNECTED){
                            startMainActivity();
                        }else {
                            showScanFragment();
                        }
                        Answers.getInstance().logLogin(new LoginEvent());
                    } else {
                        // A failed sign-in clears the stored credentials. getString throws when
                        // msg is absent, which jumps to the catch below, and then no alert is
                        // shown.
                        LinkBluConPreferences.setEmail(context, "");
                        LinkBluConPreferences.setPassword(context, "");

                        msg = results.getString("msg");

                        // The server message is shown after a leading space.
                        AppUtils.showAlert(context, getResources().getString(R.string.error), " " + msg);
                    }
                    break;
            }
        } catch (JSONException e) {
            // A JSONException from any getString is logged. The screen stays unchanged, so the
            // user gets no feedback.
            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

    }

    private void showScanFragment(){
        // The container layout must be in place before the posted transaction runs, because the
        // fragment replaces the content of its frame.
        setContentView(R.layout.activity_login_container);
        // Posting delays the fragment transaction until the current click or reply callback has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BluConConnectFragment bluConConnectFragment = new BluConConnectFragment();
                // Connecting and skipping both end the same way, by leaving for MainActivity.
                bluConConnectFragment.setListener(new BluConConnectFragment.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        startMainActivity();
                    }

                    @Override
                    public void onSkip() {
                        startMainActivity();
                    }
                });

                FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
                transaction.replace(R.id.frameLayoutConnectPageMain,bluConConnectFragment,getString(R.string.scan_fragment_title));
                // commitAllowingStateLoss lets the replace go through even after the activity
                // state was saved, for example when a reply arrives while the app is in the
                // background. In that case the transaction is not restored.
                transaction.commitAllowingStateLoss();
            }
        });
    }
    private void startMainActivity(){
        Intent mainIntent = new Intent(LoginActivity.this,MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        // finish runs after the start, so pressing back in MainActivity does not return to this
        // screen.
        finish();
    }

    /**
     * Copies reply fields into preferences. The "signIn" tag stores the full profile, the
     * "signOut" registration tag stores a basic subset, and any other tag stores nothing.
     */
    private void saveUserData(Context context, String webApi, JSONObject results) {
        try {
            int requestType = -1;
            switch (webApi.hashCode()) {
                case -902468670:
                    if (webApi.equals("signIn")) {
                        requestType = 0;
                        break;
                    }
                    break;
                case 2088248401:
                    if (webApi.equals("signOut")) {
                        requestType = 1;
                        break;
                    }
                    break;
            }
            switch (requestType) {
                case 0:
                    // Each getString throws on a missing key. The catch then logs it, fields
                    // already written stay saved and later ones are skipped, so the order of these
                    // writes matters.
                    LinkBluConPreferences.setUserId(context, results.getString("user_id"));
                    LinkBluConPreferences.setDeviceId(context, results.getString("device_id"));
                    LinkBluConPreferences.setEmail(context, results.getString("email"));
                    LinkBluConPreferences.setUserType(context, results.getString("user_type"));
                    LinkBluConPreferences.setFirstName(context, results.getString("first_name"));
                    LinkBluConPreferences.setLastName(context, results.getString("last_name"));
                    // Boolean.valueOf returns true only for "true" in any letter case, so a "1"
                    // here is stored as false.
                    LinkBluConPreferences.setGender(context, Boolean.valueOf(results.getString("gender")));
                    LinkBluConPreferences.setDob(context, results.getString("dob"));
                    LinkBluConPreferences.setCity(context, results.getString("city"));
                    LinkBluConPreferences.setState(context, results.getString("state"));
                    LinkBluConPreferences.setZipCode(context, results.getString("zip_code"));
                    LinkBluConPreferences.setAddress(context, results.getString("address"));
                    LinkBluConPreferences.setAvatar(context, results.getString("avatar"));
                    LinkBluConPreferences.setCountry(context, results.getString("country"));
                    LinkBluConPreferences.setPhone1(context, results.getString("phone1"));
                    LinkBluConPreferences.setGlucoseUnit(context, results.getString("glucose_unit"));
                    LinkBluConPreferences.setGlucoseRange(context, results.getString("target_range"), false);
                    LinkBluConPreferences.setCarbohydrateUnit(context, results.getString("carbohydrate_unit"));
                    // An empty string becomes 0.0f, for example "" gives 0.0 and "2.5" gives 2.5.
                    // Non-numeric text throws NumberFormatException, which the catch below
                    // handles.
                    LinkBluConPreferences.setInsulinDose(context, results.getString("insulin_dose").isEmpty() ? 0.0f : Float.parseFloat(results.getString("insulin_dose")));
                    LinkBluConPreferences.setServings(context, !results.getString("servings").isEmpty() ? Float.parseFloat(results.getString("servings")) : 0.0f);
                    // Accepts "1" or "true" in any case as true. Anything else, such as "0",
                    // "false" or "yes", is false.
                    LinkBluConPreferences.setVoiceAlert(context, "1".equals(results.getString("voice_alert")) || Boolean.parseBoolean(results.getString("voice_alert")));
                    LinkBluConPreferences.setRepeatVoice(context, "1".equals(results.getString("repeat_voice")) || Boolean.parseBoolean(results.getString("repeat_voice")));
                    // Notifications are on only for an exact "1", and "true" gives false here.
                    LinkBluConPreferences.setOutRangeNotification(context, results.getString("notifications").equals("1"));
                    LinkBluConPreferences.setHealthKitAccess(context, "1".equals(results.getString("healthkit_access")) || Boolean.parseBoolean(results.getString("healthkit_access")));
                    return;
                case 1:
                    // The registration subset only. The sign-in reply that follows overwrites
                    // these and fills in the rest.
                    LinkBluConPreferences.setUserId(context, results.getString("user_id"));
                    LinkBluConPreferences.setUserType(context, results.getString("user_type"));
                    LinkBluConPreferences.setFirstName(context, results.getString("first_name"));
                    LinkBluConPreferences.setLastName(context, results.getString("last_name"));
                    LinkBluConPreferences.setEmail(context, results.getString("email"));
                    LinkBluConPreferences.setDob(context, results.getString("dob"));
                    LinkBluConPreferences.setCountry(context, results.getString("country"));
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // Any parsing or missing-key failure is logged as an error and printed. Callers
            // continue as if the save had finished.
            localDatabase.logEvent(LoginActivity.this, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }
}
