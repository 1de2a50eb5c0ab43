// Stand-in for play-services-wearable's com.google.android.gms.wearable.Wearable (not served): an in-process data layer.
// Its API lets the real GoogleApiClient connect without Google Play services. State is kept per application, so each
// Robolectric test starts with no data items, no messages and no nodes.
// Hooks for a run (they act as the watch):
//   attachNode / detachNode      a watch node appears in / leaves NodeClient.getConnectedNodes();
//   getSentMessages              the messages MessageClient.sendMessage sent to a node;
//   deliverDataItem / deliverMessage   the node puts a data item / sends a message, and the listener service hears it.
// The data items put are read back with DataClient.getDataItem(uri) and DataMapItem.fromDataItem.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Wearable {
    /**
     * A fixed id is used for this device's own puts and sent messages, where the real data layer
     * uses the device's actual node id.
     */
    static final String LOCAL_NODE_ID = "local";
    /** Wearable status code TARGET_NODE_NOT_CONNECTED. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final Api.ClientKey<LocalClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    private static final Map<Context, State> states = new WeakHashMap<>();

    public static DataClient getDataClient(Context context) {
        return new DataClient(context);
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context);
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context);
    }

    public static void attachNode(Context context, String nodeId) {
        State state = state(context);
        synchronized (state) {
            if (!state.sentMessages.containsKey(nodeId)) {
                state.sentMessages.put(nodeId, new ArrayList<MessageEvent>());
            }
        }
    }

    public static void detachNode(Context context, String nodeId) {
        State state = state(context);
        synchronized (state) {
            state.sentMessages.remove(nodeId);
        }
    }

    /** The messages sent to an attached node, oldest first; each has this phone as its source node. */
    public static List<MessageEvent> getSentMessages(Context context, String nodeId) {
        State state = state(context);
        synchronized (state) {
            List<MessageEvent> sent = state.sentMessages.get(nodeId);
            return sent == null ? Collections.<MessageEvent>emptyList() : new ArrayList<>(sent);
        }
    }

    /** The node puts the request: the item is stored and the service hears it as a TYPE_CHANGED event. */
    public static void deliverDataItem(WearableListenerService service, String nodeId, PutDataRequest request) {
        DataItem item = store(service, nodeId, request);
        List<DataEvent> events = new ArrayList<>();
        events.add(new ChangedEvent(item));
        // The service hears the event at once, on the calling thread; the real service gets its
        // events later, on a background thread.
        service.onDataChanged(new DataEventBuffer(events));
    }

    /** The node sends a message to this phone, and the service hears it. */
    public static void deliverMessage(WearableListenerService service, String nodeId, String path, byte[] data) {
        service.onMessageReceived(new Message(nodeId, path, data));
    }

    static DataItem store(Context context, String nodeId, PutDataRequest request) {
        DataItem item = new StoredItem(new Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build(),
                request.data);
        State state = state(context);
        synchronized (state) {
            // Items are keyed by path alone, so an item a node delivers replaces the phone's item
            // at the same path; in the real data layer, items at one path stay separate per node.
            state.dataItems.put(request.path, item);
        }
        return item;
    }

    static DataItem find(Context context, String path) {
        State state = state(context);
        synchronized (state) {
            return state.dataItems.get(path);
        }
    }

    static List<Node> nodes(Context context) {
        State state = state(context);
        List<Node> nodes = new ArrayList<>();
        synchronized (state) {
            for (final String id : state.sentMessages.keySet()) {
                nodes.add(new Node() {
                    @Override
                    public String getId() {
                        return id;
                    }
                });
            }
        }
        return nodes;
    }

    static Task<Integer> send(Context context, String nodeId, String path, byte[] data) {
        State state = state(context);
        synchronized (state) {
            List<MessageEvent> sent = state.sentMessages.get(nodeId);
            if (sent == null) {
                return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED)));
            }
            sent.add(new Message(LOCAL_NODE_ID, path, data));
            return Tasks.forResult(++state.lastRequestId);
        }
    }

    private static State state(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (states) {
            State state = states.get(application);
            if (state == null) {
                state = new State();
                states.put(application, state);
            }
            return state;
        }
    }

    private static class State {
        /** Attached node id -> messages sent to it. */
        final Map<String, List<MessageEvent>> sentMessages = new LinkedHashMap<>();
        /** Path -> the item last put there. */
        final Map<String, DataItem> dataItems = new LinkedHashMap<>();
        int lastRequestId;
    }

    private static class StoredItem implements DataItem {
        private final Uri uri;
        private final byte[] data;

        StoredItem(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    private static class ChangedEvent implements DataEvent {
        private final DataItem item;

        ChangedEvent(DataItem item) {
            this.item = item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private static class Message implements MessageEvent {
        private final String sourceNodeId;
        private final String path;
        private final byte[] data;

        Message(String sourceNodeId, String path, byte[] data) {
            this.sourceNodeId = sourceNodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }

    /**
     * The client GoogleApiClient builds for API. It needs no Google Play services, so GoogleApiClient skips the
     * availability check. It reports the binding and then the connection on the client's looper, as a client bound
     * to a service would.
     */
    private static class LocalClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private volatile boolean connected;

        LocalClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // This is always false, even while the posted connect is still pending; a real bound
            // client reports connecting until its binding finishes.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
