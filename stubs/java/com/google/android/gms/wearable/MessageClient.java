// Stand-in for play-services-wearable's com.google.android.gms.wearable.MessageClient (not served): records each message
// sent to an attached node.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class MessageClient {
    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.send(context, nodeId, path, data);
    }
}
