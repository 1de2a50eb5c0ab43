// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataClient (not served): keeps the data items put,
// in this process, one per path.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
    private final Context context;

    DataClient(Context context) {
        this.context = context;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(Wearable.store(context, Wearable.LOCAL_NODE_ID, request));
    }

    /** The item last put at the uri's path, by this phone or by an attached node; null when there is none. */
    public Task<DataItem> getDataItem(Uri uri) {
        // Only the path is matched, so the uri's node authority is ignored, while the real client
        // looks the item up by its full uri.
        return Tasks.forResult(Wearable.find(context, uri.getPath()));
    }
}
