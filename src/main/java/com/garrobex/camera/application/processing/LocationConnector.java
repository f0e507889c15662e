/*
 * Holds one GoogleApiClient built with the location services API and relays its lifecycle to an
 * optional ConnectionCallback. connect() starts the client unless a resolution is pending. The
 * client then calls onConnected, onConnectionSuspended or onConnectionFailed, and these forward to
 * the callback as onConnected or onConnectionLost. onResult receives the activity result, clears
 * the pending flag and reconnects on RESULT_OK. disconnect() stops the client and reports the loss
 * itself.
 */
package com.garrobex.camera.application.processing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.camera.ui.coordination.ActivityResultListener;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.ui.presenters.FragmentTracker;
import com.garrobex.camera.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Manages the Google Play services connection used for location. It only handles
 * connecting and disconnecting; the connection state is reported through a ConnectionCallback.
 */
public class LocationConnector implements ActivityResultListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final GoogleApiClient apiClient;
    private final MainActivity activity;
    private final FragmentTracker presenter;
    /**
     * While this is true, connect() does nothing. onResult always resets it to false before it
     * checks whether to reconnect.
     */
    private boolean resolving;

    /**
     * This stays null until setCallback is called. Every relay checks for null, so client events
     * that arrive earlier are dropped rather than queued.
     */
    private ConnectionCallback callback;

    public interface ConnectionCallback {
        void onConnectionLost();
        void onConnected(GoogleApiClient googleApiClient);
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public LocationConnector(MainActivity activity, FragmentTracker presenter) {
        this.activity = activity;
        this.presenter = presenter;
        this.apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    public void connect(){
        if (!resolving) {
            apiClient.connect();
        }
    }

    /**
     * onConnectionLost is called even if the client was never connected, so a callback may get a
     * loss report without a preceding onConnected.
     */
    public void disconnect(){
        apiClient.disconnect();
        if (callback != null) {
            callback.onConnectionLost();
        }
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        resolving = false;
        if (resultCode == Activity.RESULT_OK) {
            // Reconnecting only when the client is neither connected nor connecting means a client
            // already in progress does not receive a second connect().
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {// reconnect after a successful resolution
                apiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("GAP","onConnected");
        if (callback != null) {
            callback.onConnected(apiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.debug("GAP", "onConnectionSuspended");
        if (callback != null) {
            callback.onConnectionLost();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug("GAP","onConnectionFailed");
        if (callback != null) {
            callback.onConnectionLost();
        }
    }

}
