// Stand-in for play-services-wearable's com.google.android.gms.wearable.WearableListenerService (not served): hears the data
// changes and messages that a run hands in through Wearable.deliverDataItem / Wearable.deliverMessage.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // This returns null, where the real service returns its listener binder.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
