// Stand-in for play-services-wearable's com.google.android.gms.wearable.Node (not served): a watch node that a run attached.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
