// Stand-in for play-services-wearable's com.google.android.gms.wearable.PutDataRequest (not served): a path and the bytes to put there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** In-process every put is stored at once, so urgent and normal requests are alike. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
