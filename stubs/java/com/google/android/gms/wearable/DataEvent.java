// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataEvent (not served).
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
