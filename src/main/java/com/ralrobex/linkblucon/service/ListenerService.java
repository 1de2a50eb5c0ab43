/*
 * Receives data items synced from a paired device over the Wearable Data Layer and copies their
 * fields into Preferences, choosing the handler by the item's URI path. A glucose update under
 * /wearable stores the reading, passes the history to FoodRequestTask, sends a local reload
 * broadcast and refreshes the complication. /settings-changed and /connection store user settings,
 * and /connection may open the scan screen. /disconnection can turn scanning off and stop
 * BluConService. A GoogleApiClient for the Wearable API is connected from onCreate until
 * onDestroy.
 */
package com.ralrobex.linkblucon.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.adapter.Preferences;
import com.ralrobex.linkblucon.adapter.ServiceUtils;
import com.ralrobex.linkblucon.network.FoodRequestTask;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

public class ListenerService extends WearableListenerService {

    /**
     * Data item paths are matched exactly in onDataChanged; an item on any other path is ignored.
     */
    private static final String SETTINGS =  "/settings-changed";
    private static final String CONNECTION =  "/connection";
    private static final String DISCONNECTION =  "/disconnection";
    private static final String WEAR = "/wearable";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        for (DataEvent event : dataEvents) {
            // Only changed items are handled; deletions reach the empty branch below and change no
            // preferences.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                switch(event.getDataItem().getUri().getPath()) {
                    // Reading keys missing from the map are written as DataMap defaults, such as
                    // null strings and 0 numbers, overwriting earlier values.
                    case WEAR: {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        DataMap map = dataMapItem.getDataMap();

                        Preferences.setGlucoseReading(this, map.getString("glucoseReading"));
                        Preferences.setGlucoseReadingUnit(this, map.getString("glucoseReadingUnit"));
                        // The display unit preference is also taken from the reading's unit key,
                        // so it follows the latest reading.
                        Preferences.setGlucoseUnit(this, map.getString("glucoseReadingUnit"));
                        Preferences.setGlucoseReadingTime(this, map.getLong("glucoseReadingTime"));
                        Preferences.setGlucoseReadingDiff(this, map.getInt("glucoseReadingDiff"));
                        Preferences.setBatteryStatus(this, map.getString("batteryStatus"));
                        Preferences.setConnectionStatus(this, map.getString("connectionStatus"));
                        Preferences.setCalibrationDiff(this, map.getInt("calibrationDiff"));
                        // The history list is null if the key is absent; it is passed on as-is,
                        // together with the flag true.
                        ArrayList<DataMap> history = map.getDataMapArrayList("historyData");

                        new FoodRequestTask(getApplicationContext()).execute(history, true);

                        // The broadcast and complication refresh come after all preferences are
                        // written, so receivers read the new values.
                        Intent intent = new Intent("com.ralrobex.linkblucon.wear.reload");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        CustomComplicationProviderService.requestUpdate(getApplicationContext());
                        break;
                    }
                    // Settings sync stores only unit, target range and notification flag, with no
                    // reload or refresh.
                    case SETTINGS: {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        DataMap map = dataMapItem.getDataMap();

                        Preferences.setGlucoseUnit(this, map.getString("glucoseUnit"));
                        Preferences.setTargetRange(this, map.getString("targetRange"));
                        Preferences.setNotificationEnabled(this, map.getBoolean("notification"));
                        break;
                    }
                    // Connection also stores token and email; wearScan is saved before it is
                    // checked, so the started activity sees the stored value.
                    case CONNECTION: {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        DataMap map = dataMapItem.getDataMap();

                        Preferences.setGlucoseUnit(this, map.getString("glucoseUnit"));
                        Preferences.setTargetRange(this, map.getString("targetRange"));
                        Preferences.setToken(this, map.getString("token"));
                        Preferences.setEmail(this, map.getString("email"));
                        Preferences.setNotificationEnabled(this, map.getBoolean("notification"));
                        Preferences.setCalibrationDiff(this, map.getInt("calibrationDiff"));
                        Preferences.setWearScan(getApplicationContext(), map.getInt("wearScan"));

                        // A wearScan of 1 opens MainActivity on the scan tag; NEW_TASK is required
                        // to start an activity from a service, and CLEAR_TOP reuses an existing
                        // MainActivity instance.
                        if(map.getInt("wearScan") == 1) {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("currentTag", "scan");
                            startActivity(intent);
                        }
                        break;
                    }
                    case DISCONNECTION: {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        DataMap map = dataMapItem.getDataMap();

                        Preferences.setWearScan(getApplicationContext(), map.getInt("wearScan"));

                        // Only wearScan 0 acts: scanning is disabled in preferences before a
                        // running BluConService is stopped, and the UI is told to reload even if
                        // scanning was already off.
                        if(map.getInt("wearScan") == 0) {
                            if(Preferences.isScanEnabled(getApplicationContext())) {
                                Preferences.setScanEnabled(getApplicationContext(), false);

                                // The service is stopped only when found running, using an intent
                                // that also carries the stop action.
                                if(ServiceUtils.isServiceRunning(getApplicationContext(), BluConService.class)) {
                                    Intent stopIntent = new Intent(getApplicationContext(), BluConService.class);
                                    stopIntent.setAction("com.ralrobex.linkblucon.INTENT_STOP_SERVICE");
                                    getApplicationContext().stopService(stopIntent);
                                }
                            }

                            Intent intent = new Intent("com.ralrobex.linkblucon.wear.reload");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        break;
                    }
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }

    }

    /**
     * Created in onCreate; onDestroy assumes it is non-null, so both lifecycle methods must stay
     * paired.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Wearable.API);
        googleApiClient = builder.build();
        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Messages on any path other than /start-activity go to the superclass handler.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/start-activity")) {
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

}
