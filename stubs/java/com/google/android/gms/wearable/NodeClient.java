// Stand-in for play-services-wearable's com.google.android.gms.wearable.NodeClient (not served): lists the nodes a run attached.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    private final Context context;

    NodeClient(Context context) {
        this.context = context;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Wearable.nodes(context));
    }
}
