// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataItem (not served): a path plus its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
