// Stand-in for play-services-wearable's com.google.android.gms.wearable.MessageEvent (not served).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
