/*
 * Runs the screen that connects the app to a BluCon reader over Bluetooth LE. Attaching binds
 * BluConService, and the binding callback registers a local receiver that turns service broadcasts
 * into dialogs, toasts, scan retries and listener calls. The Scan button starts a scan, asking
 * first for Bluetooth to be enabled and, on API 23 and above, for coarse location permission. A
 * connected but unbonded device triggers the system pairing screen, whose bond changes a
 * PairingReceiver reports. The service reference, the wait dialog, the scan counter and the
 * receiver flag are shared by the lifecycle callbacks, the receivers and the button handlers, all
 * of which run on the main thread.
 */
package com.ralrobex.linkblucon.connect;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.service.BluConService;

/**
 * Fragment that controls the BLE connection with BluCon
 */
public class BluConConnectFragment extends Fragment {

    /**
     * Local codes for the service's action strings, so the receiver can switch on an int. Any
     * unrecognised action maps to -1, which matches no case and is ignored.
     */
    private static final int ACTION_BLUCON_CONNECTED = 0;
    private static final int ACTION_BLUCON_DISCONNECTED = 1;
    private static final int ACTION_READING_AVAILABLE = 2;
    private static final int ACTION_SENSOR_TYPE_RECOGNISE = 3;
    private static final int ACTION_BLE_ERROR = 4;
    private static final int ACTION_DEVICE_NOT_SUPPORTED = 5;

    /**
     * Local codes for the EXTRA_DATA string sent with ACTION_BLE_ERROR.
     */
    private static final int ERROR_CONNECT = 0;
    private static final int ERROR_BLUCON_NOT_FOUND = 1;
    private static final int ERROR_BLE_DISABLED = 2;
    private static final int ERROR_PROTOCOL = 3;
    private static final int ERROR_SENSOR_NOT_SUPPORTED = 4;

    /**
     * Scan retry budget in the same unit. Each ERROR_BLUCON_NOT_FOUND adds SCAN_DURATION, so 360 /
     * 30 = 12 retries run before the timeout alert is shown.
     */
    private static final int SCAN_TIMEOUT = 360;
    private static final int SCAN_DURATION = 30;

    /**
     * Request codes for onActivityResult and onRequestPermissionsResult. They must differ from
     * each other so each result reaches its own branch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CODE_PAIR_DEVICE = 123;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 4369;

    /**
     * The application context, set in onCreate. It is used for toasts, the logger and starting
     * activities, and it outlives the fragment's activity.
     */
    private Context appContext = null;
    private BluConService bluConService = null;
    /**
     * Holds the most recent wait dialog. It is assigned only when a scan starts and is never reset
     * to null, so a non-null value means some scan has been started, not that the dialog is still
     * showing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Guards the local readingReceiver so it is registered and unregistered at most once each,
     * across onServiceConnected, onPause and onResume.
     */
    private boolean receiverRegistered = false;
    /**
     * Tracks whether the service binding requested in onAttach stands, whether or not the service
     * has been handed over yet.
     */
    private boolean serviceBound = false;
    /**
     * Counts scan time spent on ERROR_BLUCON_NOT_FOUND retries. It is reset to 0 when a scan
     * starts, when a device connects and when a reading arrives.
     */
    private int scanElapsed = 0;
    private GlucoseDatabase logger;
    /** The bond-state receiver, registered on the first return from the pairing screen. */
    private PairingReceiver mPairReceiver = null;

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not already running. The
     * service object itself arrives later through serviceConnection. A false result leaves
     * serviceBound false and shows the initialisation toast.
     */
    private boolean bindBluConService() {
        Intent gattServiceIntent = new Intent(getActivity(), BluConService.class);
        boolean result = getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = result;
        if (!result) {
            Toast.makeText(appContext, getString(R.string.failedToInitialize), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Receives the bound service and makes it usable. It initialises Bluetooth, unbinds if that
     * fails, drops any connection already open, and only then starts listening for service
     * broadcasts.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service's LocalBinder yields the instance. A null instance leaves bluConService
            // null, so every receiver and scan call that checks it stays inactive.
            bluConService = ((BluConService.LocalBinder) service).getService();
            if (bluConService == null) {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Failed to initialize Bluetooth! Please try again! Service is null",false, null);
                Toast.makeText(appContext, getString(R.string.failedToInitialize), Toast.LENGTH_LONG).show();
                return;
            }
            // A failed initialize releases the binding at once, so the fragment does not hold a
            // service it cannot use.
            if (!bluConService.initialize()) {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Failed to initialize Bluetooth! Please try again!",false, null);
                Toast.makeText(appContext, getString(R.string.failedToInitialize), Toast.LENGTH_LONG).show();
                unbindBluConService();
                return;
            }

            // A connection already held by the service is closed before a new scan starts from
            // this screen.
            if (BluConService.getConnectionState() != BluConService.ConnectionState.STATE_DISCONNECTED) {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Disconnecting current BluCon...",false, null);
                AppUtils
                        .showToast(getActivity(), getString(R.string.disconnectCurrentGlucose));
                // disconnect the current BluCon
                bluConService.disconnect();
            }

            // The receiver is registered only after the service is available, because
            // readingReceiver ignores broadcasts while bluConService is null.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(readingReceiver, ServiceUtils.getServiceIntentFilter());
            receiverRegistered = true;


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service was lost, so its broadcasts stop being handled here. The binding itself
            // still stands until unbindBluConService runs.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(readingReceiver);
            receiverRegistered = false;
            bluConService = null;
        }
    };

    /**
     * Unbinds only while the binding stands, so repeated calls are no-ops. A binding whose service
     * never arrived or was lost is released as well.
     */
    private void unbindBluConService() {
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
            bluConService = null;
        }
    }

    /**
     * On API 22 and below, location permission is not asked at runtime, so the scan and wait
     * dialog start directly. Newer versions start them only in onRequestPermissionsResult once the
     * permission is granted.
     */
    private void startScan(){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Scan Device.",false, null);
            setSearching(true);
            scanElapsed = 0;
            // show "please wait" dialog while searching for device
            progressDialog = ProgressDialog.show(getContext(),
                    getString(R.string.pleaseWait), getString(R.string.scanningBluconAroundYou)
                            + getString(R.string.thisCouldTakeUpto5Minutes));
        }
        else{
            // The request is made on every tap. When the permission is already held, the system
            // reports it as granted without prompting, so the scan still starts from the result
            // callback.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }
    /**
     * Starts or stops the BLE scan of the bound service.
     *
     * @param setSearching true to start scanning, false to stop
     */
    private void setSearching(boolean setSearching) {
        // Does nothing without a service, so callers may invoke it before binding completes or
        // after it is lost.
        if (bluConService != null) {
            if (setSearching) {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Start Searching BLE.",false, null);
                bluConService.startScan();
            } else {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Stop Searching BLE.",false, null);
                bluConService.stopScan();
            }
        }
    }

    /**
     * Translates service broadcasts into UI. The action string picks the event; for
     * ACTION_BLE_ERROR, the EXTRA_DATA string picks the error kind. It drops everything until the
     * service is bound.
     */
    private final BroadcastReceiver readingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null)
                return;
            if (bluConService == null) {
                return;
            }
            String action = intent.getAction();
            // The fourteen-days preference is cleared on every broadcast received here. Only
            // ERROR_SENSOR_NOT_SUPPORTED sets it back to true.
            LinkBluConPreferences.setFourteenDays(getActivity(), false);
            int i_action = -1;
            switch (action) {

                case "com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED":
                    i_action = ACTION_BLUCON_CONNECTED;
                    break;
                case "com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED":
                    i_action = ACTION_BLUCON_DISCONNECTED;
                    break;
                case "com.ralrobex.linkblucon.ACTION_READING_AVAILABLE":
                    i_action = ACTION_READING_AVAILABLE;
                    break;
                case "com.ralrobex.linkblucon.ACTION_SENSOR_TYPE_RECOGNISE":
                    i_action = ACTION_SENSOR_TYPE_RECOGNISE;
                    break;
                case "com.ralrobex.linkblucon.ACTION_BLE_ERROR":
                    i_action = ACTION_BLE_ERROR;
                    break;
                case "com.ralrobex.linkblucon.ACTION_DEVICE_NOT_SUPPORTED":
                    i_action = ACTION_DEVICE_NOT_SUPPORTED;
                    break;

            }
            switch (i_action) {

                // Both the connected and disconnected events post their UI work to the activity's
                // UI thread through runOnUiThread.
                case ACTION_BLUCON_DISCONNECTED:
                    // BluCon disconnected

                    getActivity()
                            .runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BLUCON Device "+LinkBluConPreferences.getBleDeviceName(context)+" Disconnected.",false, null);
                                    Toast.makeText(appContext, getResources()
                                                    .getString(R.string.bluconDisconnected),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                    break;
                case ACTION_BLUCON_CONNECTED:
                    // BluCon connected
                    getActivity()
                            .runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A connection ends the not-found retry loop, so the budget
                                    // starts again from zero for the next scan.
                                    scanElapsed = 0;
                                    // The dialog text and the pairing check both sit inside this
                                    // test, so pairing is requested only when a wait dialog has
                                    // been created by some scan.
                                    if (progressDialog != null) {
                                        logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BLUCON Device "+LinkBluConPreferences.getBleDeviceName(context)+" Successfully connected.",false, null);
                                        progressDialog
                                                .setMessage(getResources()
                                                        .getString(
                                                                R.string.connectedTo)
                                                        + intent.getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA")
                                                        + getResources().getString(
                                                        R.string.waitingforData));
                                       // The bond state is read from the service's current GATT
                                       // device. An unbonded device opens the system pairing
                                       // screen through requestPairing.
                                       if(bluConService.bluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED){
                                            requestPairing(context,bluConService.bluetoothGatt.getDevice());
                                        }

                                    }
                                }
                            });
                    break;

                // The first reading marks the connection as finished. It closes the wait dialog
                // and hands control to the listener through onConnected.
                case ACTION_READING_AVAILABLE:

                    scanElapsed = 0;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Reading is available.",false, null);
                    if (listener != null)
                        listener.onConnected();
                    break;

                case ACTION_SENSOR_TYPE_RECOGNISE:

                    // The message shown is the sensor type stored in preferences, not a value
                    // taken from the broadcast.
                    AppUtils.showAlert(getActivity(), getResources()
                            .getString(R.string.alertMsg), LinkBluConPreferences.getSensorType(getActivity()));
                        logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","ACTION_SENSOR_TYPE_RECOGNISE",false, null);

                    break;

                // An unsupported device is disconnected right away, and the wait dialog is closed
                // so the user can scan again.
                case ACTION_DEVICE_NOT_SUPPORTED:
                    AppUtils.showToast(getActivity(), getResources()
                            .getString(R.string.deviceNotSupported));
                    bluConService.disconnect();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","ACTION_DEVICE_NOT_SUPPORTED",false, null);

                    break;

                case ACTION_BLE_ERROR:
                    logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","ACTION_BLE_ERROR",false, null);
                    // EXTRA_DATA names the error kind. A string that matches no known name leaves
                    // errorType at -1, and no handling runs.
                    String strDetailErrorType = intent
                            .getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA");
                    int errorType = -1;
                    switch (strDetailErrorType) {

                        case "com.ralrobex.linkblucon.ERROR_CONNECT":
                            errorType = ERROR_CONNECT;
                            break;
                        case "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND":
                            errorType = ERROR_BLUCON_NOT_FOUND;
                            break;
                        case "com.ralrobex.linkblucon.ERROR_BLE_DISABLED":
                            errorType = ERROR_BLE_DISABLED;
                            break;
                        case "com.ralrobex.linkblucon.ERROR_PROTOCOL":
                            errorType = ERROR_PROTOCOL;
                            break;
                        case "com.ralrobex.linkblucon.ERROR_SENSOR_NOT_SUPPORTED":
                            errorType = ERROR_SENSOR_NOT_SUPPORTED;
                            break;
                    }

                    switch (errorType) {
                        // A connection failure closes the connection and the dialog but does not
                        // restart the scan. The user has to tap Scan again.
                        case ERROR_CONNECT:
                            // failed to connect
                            AppUtils
                                    .showToast(getActivity(),
                                            getResources()
                                                    .getString(
                                                            R.string.errorConnecting));
                            bluConService.disconnect();
                            // close pop-up
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Error connecting to BluCon!",false, null);
                            break;
                        case ERROR_BLUCON_NOT_FOUND:
                            // While the budget lasts, the scan is restarted and the counter grows
                            // by 30. Trace: 0, 30, ..., 360 after the twelfth retry. The next
                            // not-found finds scanElapsed equal to 360, shows the timeout alert
                            // and resets the counter to 0. The test is for equality, so it relies
                            // on the counter moving only in steps of 30 from 0.
                            if (scanElapsed == SCAN_TIMEOUT) {
                                scanElapsed = 0;
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BLUCON Device "+LinkBluConPreferences.getBleDeviceName(context)+" Please try resetting your BluCon and " +
                                        "tap on the Scan button again.",false, null);
                                AppUtils.showAlert(
                                        getActivity(),
                                        getResources().getString(
                                                R.string.wearesorry),
                                        getResources().getString(
                                                R.string.bluconTimeout));
                            } else {

                                setSearching(true);
                                scanElapsed += SCAN_DURATION;
                            }
                            break;
                        // The enable request sent here is answered in onActivityResult under
                        // REQUEST_ENABLE_BT, the same path the Scan button uses when Bluetooth is
                        // off.
                        case ERROR_BLE_DISABLED: {

                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BLUCON Device "+LinkBluConPreferences.getBleDeviceName(context)+"Your Bluetooth is disabled.",false, null);
                            AppUtils
                                    .showAlert(
                                            getActivity(),
                                            getResources()
                                                    .getString(
                                                            R.string.bluetoothDisabled),
                                            getResources().getString(
                                                    R.string.enableIt));
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent,
                                    REQUEST_ENABLE_BT);
                            break;
                        }
                        case ERROR_PROTOCOL:
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            bluConService.disconnect();
                            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","ERROR_PROTOCOL",false, null);
                            // EXTRA_CODE defaults to 0 when it is absent. ServiceUtils turns the
                            // code into the text shown in the alert.
                            int errorCode = intent
                                    .getIntExtra("com.ralrobex.linkblucon.EXTRA_CODE",0);
                            String strErrorMsg = ServiceUtils.getErrorMessage(appContext,errorCode);
                            AppUtils.showAlert(getActivity(), getResources().getString(R.string.errorOccure),strErrorMsg);
                            break;
                        case ERROR_SENSOR_NOT_SUPPORTED:
                            if(progressDialog != null)
                                progressDialog.dismiss();
                            AppUtils.showAlert(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.alertMsg),
                                    getResources().getString(
                                            R.string.sensorNotSupported));
                            logger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","ERROR_SENSOR_NOT_SUPPORTED",false, null);
                            // This is the only place that sets the fourteen-days flag to true. The
                            // next broadcast of any kind clears it again.
                            LinkBluConPreferences.setFourteenDays(getActivity(), true);
                            break;
                    }

                    break;
            }

        }
    };

    /**
     * Releases the service binding and, if a pairing result was ever handled, the bond-state
     * receiver registered on the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindBluConService();
        if (mPairReceiver != null)
            getActivity().unregisterReceiver(mPairReceiver);
    }

    /**
     * Broadcasts stop being handled while the fragment is paused. Any running scan is stopped and
     * the wait dialog is closed, so a scan does not continue in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bluConService != null && receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readingReceiver);
            receiverRegistered = false;
        }
        setSearching(false);
        if (progressDialog != null){
            progressDialog.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is restored only when a service is present. Before the first
        // onServiceConnected, onServiceConnected registers the receiver itself.
        if (bluConService != null && !receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(readingReceiver, ServiceUtils.getServiceIntentFilter());
            receiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(bluConService != null)
            setSearching(false);
    }

    /**
     * Callbacks to the host. onSkip comes from the skip text. onConnected comes from the first
     * reading or from a completed bond.
     */
    public interface ConnectionListener {
        abstract void onSkip();
        abstract void onConnected();
    }
    /**
     * Null until setListener is called. Every call site checks for null, so events that arrive
     * earlier are dropped.
     */
    private ConnectionListener listener = null;

    /**
     * onAttach runs before this, so logger is already set here. The service is started only on
     * devices that report Bluetooth LE support. Other devices get a dialog whose continue button
     * reopens MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            appContext = getActivity().getApplicationContext();
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Start Blucon service.",false, null);
                ServiceUtils.startBluConService(appContext);
            } else {
                final Dialog dialog = AppUtils.createTitledDialog(getActivity(),R.layout.dialog_skip_btn,getString(R.string.alertMsg));
                dialog.show();
                TextView messageTV = dialog.findViewById(R.id.dialogSkipbtn);
                Button yesBtn = dialog.findViewById(R.id.continueDialog);
                yesBtn.setText(R.string.ok);
                messageTV.setText(R.string.ble_not_supported);
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose",getString(R.string.ble_not_supported),false, null);
                dialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.continueDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(appContext, MainActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
                        // application context, not an activity. CLEAR_TOP removes activities that
                        // sit above an existing MainActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        dialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while setting up is logged as an error event and printed, not rethrown,
            // so the fragment still gets created.
            logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true, e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the layout and wires two controls: the skip text, which only notifies the listener,
     * and the Scan button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_blucon_connect,container,false);
        Button button = viewLayout.findViewById(R.id.buttonScan);
        TextView skipTV = viewLayout.findViewById(R.id.textViewSkip);
        skipTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Skip button clicked.",false, null);
                if(listener != null)
                    listener.onSkip();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Scan Button Clicked.",false, null);
                // Ensures Bluetooth is enabled on the device.
                // If not, displays a dialog requesting user permission to enable Bluetooth.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    startScan();
                } else {

                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        });
        setHasOptionsMenu(true);

        return viewLayout;
    }

    /**
     * Binding starts before the logger is created. The connection callback is delivered later on
     * the main thread, so the logger exists by the time onServiceConnected uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindBluConService();
        logger = new GlucoseDatabase(context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted location request starts the scan and shows the wait dialog, mirroring the
        // pre-API-23 branch of startScan. A denied one starts nothing.
        if(requestCode == REQUEST_CODE_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            setSearching(true);
            scanElapsed = 0;
            // Failures while showing the dialog are logged and printed. The scan started just
            // before keeps running.
            try {
                logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Scan Device for 5 minutes.",false, null);
                progressDialog = ProgressDialog.show(getContext(),
                        getString(R.string.pleaseWait), getString(R.string.scanningBluconAroundYou)
                                + getString(R.string.thisCouldTakeUpto5Minutes));
            } catch (Exception e) {
                logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true, e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Any result other than RESULT_OK, including the user declining, counts as a
                // failure to turn Bluetooth on.
                if (resultCode != Activity.RESULT_OK) {
                    logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Problem turning Bluetooth on!",false, null);
                    AppUtils.showToast(getActivity(), getString(R.string.problemTurningBluetoothOn));
                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.bluetoothTurnedOn));
                    logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Bluetooth has been turned on!",false, null);
                    // With Bluetooth on, a disabled GPS provider triggers a dialog whose OK button
                    // opens the location settings screen.
                    LocationManager mLocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    try{
                        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                            logger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Please enable location services.",false, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.locationServiceNotActive));
                            builder.setMessage(getString(R.string.pleaseEnableLocationService));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // NEW_TASK is needed because the settings screen is started
                                    // from the application context.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appContext.startActivity(intent);
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception e) {
                        logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true, e);
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CODE_PAIR_DEVICE:
               try {
                   // Results from the pairing screen arrive here. Bond progress itself is reported
                   // through ACTION_BOND_STATE_CHANGED broadcasts.
                   logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Pairing Request for Device.",false, null);
                   // One receiver serves every later return as well; onDestroy unregisters it.
                   if (mPairReceiver == null) {
                       mPairReceiver = new PairingReceiver();
                       IntentFilter filter = new IntentFilter();
                       filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                       getActivity().registerReceiver(mPairReceiver, filter);
                   }
               }catch (Exception e){
                   logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true, e);
                   e.printStackTrace();
               }

            break;
        }
    }
    /**
     * Follows bond changes of the device in each broadcast. A completed bond counts as connected.
     * Falling back to no bond disconnects the service, so an unpaired link is not kept. The
     * bonding state is only logged.
     */
    public class PairingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch(device.getBondState()){
                case BluetoothDevice.BOND_BONDED:
                    logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BOND_BONDED onSuccessfulConnection.",false, null);
                    if(listener != null)
                        listener.onConnected();
                    break;
                case BluetoothDevice.BOND_BONDING:
                    logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BOND_BONDING",false, null);
                    break;
                case BluetoothDevice.BOND_NONE:
                    if(bluConService != null){
                        logger.logEvent(appContext,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","BOND_NONE service disconnect",false, null);
                        bluConService.disconnect();
                    }
                    break;
            }
        }
    }
    /**
     * Opens the system pairing screen for the device with the PIN variant. The result comes back
     * under REQUEST_CODE_PAIR_DEVICE. Failures to launch it are logged and printed, not rethrown.
     */
    private void requestPairing(Context context, BluetoothDevice device){
        try {
            logger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","showPairDialog",false, null);
            Intent intent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent,REQUEST_CODE_PAIR_DEVICE);
            logger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose","Start PairDialog",false, null);
        }
        catch (Exception  e){
            logger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true, e);
            e.printStackTrace();
        }

    }
    /**
     * Sets the single listener that receives onSkip and onConnected. A later call replaces the
     * earlier one.
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }
}
