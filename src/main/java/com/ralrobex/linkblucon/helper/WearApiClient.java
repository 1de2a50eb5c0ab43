/*
 * Wraps a GoogleApiClient for the Wearable API, built at construction but not connected here, and
 * forwards its connection events to one optional ClientListener. The bundle from the last
 * onConnected is stored so that a listener set while the client is connected is told at once.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class WearApiClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Context context;
    private GoogleApiClient client;
    private Bundle bundle;
    private ClientListener listener;

    public WearApiClient(Context context) {
        this.context = context;
        this.buildClient();
    }

    private void buildClient() {
        final GoogleApiClient.Builder b = new GoogleApiClient.Builder(context);
        b.addConnectionCallbacks(this);
        b.addOnConnectionFailedListener(this);
        b.addApi(Wearable.API);

        client = b.build();
    }

    public GoogleApiClient getClient() {
        return client;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public boolean hasClient() {
        return client != null;
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setListener(ClientListener listener) {
        this.listener = listener;

        if (this.listener != null && isConnected()) {
            listener.onConnected(bundle);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Kept for replay to listeners set later; it is never cleared on suspension.
        this.bundle = bundle;
        if (listener != null) {
            listener.onConnected(bundle);
        }
    }

    /**
     * client.connect() runs before the listener hears of the suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // Asks for reconnection each time it is suspended, without a delay or limit.
        client.connect();

        if (listener != null) {
            listener.onSuspended(i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are only forwarded, with no reconnect here, so any retry must come from the
        // listener.
        if (listener != null) {
            listener.onConnectionFailed(connectionResult);
        }
    }

    /**
     * Events that arrive while no listener is set are lost, except onConnected, which setListener
     * replays only if the client is still connected.
     */
    public interface ClientListener {
        void onConnected(Bundle connectionHint);
        void onSuspended(int cause);
        void onConnectionFailed(ConnectionResult result);
    }
}
