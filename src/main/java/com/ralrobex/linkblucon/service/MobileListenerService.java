/*
 * Keeps a GoogleApiClient with the Wearable API connected from onCreate until onDestroy while it
 * receives wearable messages and data changes. Messages on the /send-history path, compared
 * without regard to case, stop here; all others go to the superclass. For each changed
 * /historydata item it saves the reading difference and writes the history list to
 * GlucoseDatabase. It then raises a notification if that option is on and the current reading lies
 * outside the stored minimum and maximum, and finally sends a local reload broadcast.
 */
package com.ralrobex.linkblucon.service;

import android.content.Intent;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.NotificationHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

public class MobileListenerService extends WearableListenerService {

    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .build(); //builds google api client
        // connect() is asynchronous, so onCreate returns without waiting for the connection.
        googleApiClient.connect();  //connects to google api client
    }

    @Override
    public void onDestroy() {
        // This pairs with the connect() in onCreate, which always assigns googleApiClient before
        // this can run.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The comparison ignores case, so any casing of /send-history is dropped.
        if(messageEvent.getPath().equalsIgnoreCase("/send-history")){
            // history requests are not passed on
        }else {
            super.onMessageReceived(messageEvent);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents){
            // Only TYPE_CHANGED events are handled; deleted items and other paths are skipped.
            if(event.getType()==DataEvent.TYPE_CHANGED){
                if(event.getDataItem().getUri().getPath().equalsIgnoreCase("/historydata")){


                    DataMapItem dataMap= DataMapItem.fromDataItem(event.getDataItem());
                    DataMap items=  dataMap.getDataMap();
                    // The difference is stored before the history insert, so it is saved even when
                    // the later steps fail.
                    LinkBluConPreferences.setDifference(getApplicationContext(),items.getInt("glucoseReadingDiff"));

                    float current_glucose =items.getFloat("glucoseReading");
                    ArrayList<DataMap> glucosereadings = items.getDataMapArrayList("glucoseHistory");
                    // A new GlucoseDatabase is created for every matching event.
                    GlucoseDatabase database= new GlucoseDatabase(getApplicationContext());
                    database.insertWearableReadings(glucosereadings,getApplicationContext());
                    // The minimum and maximum preferences are converted to stored units because
                    // current_glucose is compared in stored units; the toDisplayValue call further
                    // down shows it is held that way.
                    float minimum=  GlucoseUnits.toStoredValue(getApplicationContext(),
                            LinkBluConPreferences.getGlucoseMin(getApplicationContext()));
                    float maximum=  GlucoseUnits.toStoredValue(getApplicationContext(),
                            LinkBluConPreferences.getGlucoseMax(getApplicationContext()));
                    // The comparisons are strict, so a reading equal to a limit counts as in
                    // range: with stored limits of 70 and 180, a reading of 180 shows nothing and
                    // 181 raises the notification.
                    if(current_glucose<minimum||current_glucose>maximum){
                        //out of range
                        if(LinkBluConPreferences.isOutRangeNotification(getApplicationContext())){
                            // The message is the localized prefix, then the reading converted back
                            // to display units and formatted, then a space and the unit
                            // preference.
                            String toShow = getString(R.string.yourGlucoseMsg);
                            float displayValue = GlucoseUnits.toDisplayValue(current_glucose,getApplicationContext());
                                toShow+=GlucoseUnits.formatValue(getApplicationContext(),displayValue);
                           toShow+=" "+ LinkBluConPreferences.getGlucoseUnit(getApplicationContext());

                            NotificationHelper notificationHelper= new NotificationHelper(getApplicationContext());
                            // The fixed value 1234 is passed on every call.
                            notificationHelper.showOutOfRangeNotification(toShow,1234);
                        }
                    }


                    // The broadcast is sent after every handled item, whether or not a
                    // notification was shown, so local receivers of this action can reload.
                    Intent intent= new Intent("com.ralrobex.linkblucon.wear.reload.home");
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }
    }
}
