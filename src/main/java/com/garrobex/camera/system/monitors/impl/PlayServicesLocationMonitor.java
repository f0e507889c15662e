/*
 * Receives location updates from the Play Services fused location API through a weakly held
 * GoogleApiClient, so updates cannot resume once the client has been collected. State moves from
 * IDLE to STARTING on start, and to RUNNING only when a client is present and the request
 * succeeds. A start made before any client is set stays STARTING, so a later setClient finishes
 * it.
 */
package com.garrobex.camera.system.monitors.impl;

import android.location.Location;

import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.util.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

/**
 * Google Play Services implementation of LocationMonitor
 * @see LocationMonitor
 * @see FusedLocationProviderApi
 */
public class PlayServicesLocationMonitor extends LocationMonitor implements LocationListener {
  private WeakReference<GoogleApiClient> clientRef;
  private final LocationRequest locationRequest;
  private Location lastLocation;
  private ConnectionState state = ConnectionState.IDLE;

  private enum ConnectionState {
    IDLE(), STARTING(), RUNNING();
  }

  public PlayServicesLocationMonitor() {
    // High-accuracy updates about every 30 s, accepted as often as every 5 s.
    locationRequest = new LocationRequest()
        .setInterval(30000L)
        .setFastestInterval(5000L)
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  /**
   * Detaches from the old client and restarts on the new one only if a start was still waiting; a
   * RUNNING monitor ends up IDLE here.
   */
  public void setClient(final GoogleApiClient client) {
    final boolean wasStarting = state == ConnectionState.STARTING;
    stop();
    clientRef = new WeakReference<>(client);
    if (wasStarting) {
      start();
    }
  }

  @Override
  public void onLocationChanged(final Location location) {
    lastLocation = location;
    notifyLocationChanged(location);
  }

  @Override
  public void start() {
    state = ConnectionState.STARTING;
    if (clientRef != null) {
      final GoogleApiClient client = clientRef.get();
      if (client != null) {
        try {
          LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, this);
          state = ConnectionState.RUNNING;
          Logger.info("FLM", "started");
        } catch (SecurityException ignore) {
          // Dropping to IDLE means a later setClient will not retry the request.
          state = ConnectionState.IDLE;
          Logger.warn("FLM", "SecurityException occurred");
        }
      }
    }
  }

  @Override
  public void stop() {
    // Updates are removed only after a successful start, but state is reset to IDLE in every case.
    if (clientRef != null && state == ConnectionState.RUNNING) {
      final GoogleApiClient client = clientRef.get();
      if (client != null) {
        LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        Logger.info("FLM", "stopped");
      }
    }
    state = ConnectionState.IDLE;
  }

  @Override
  public Location getLastLocation() {
    // With a live client each call replaces the cache with the fused last location, even if that
    // is null; without one the cached value is returned.
    if (clientRef != null) {
      final GoogleApiClient client = clientRef.get();
      if (client != null) {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(client);
      }
    }
    return lastLocation;
  }

}
