/*
 * Tracks device location through the platform LocationManager, listening to both the GPS and
 * network providers and keeping only the best fix seen. Each provider gets its own
 * ProviderLocationListener, which drops fixes at exactly latitude 0 and longitude 0 and forwards
 * the rest to this object's onLocationChanged. There, isBetterLocation compares each fix with
 * lastLocation before it is stored and passed to listeners. start registers both wrappers and
 * seeds lastLocation from a recent last known fix; stop unregisters them. With a null
 * LocationManager, start and stop do nothing.
 */
package com.garrobex.camera.system.monitors.impl;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.util.Logger;

@SuppressWarnings("MissingPermission")
public class DeviceLocationMonitor extends LocationMonitor implements LocationListener {

  private static final String TAG = "DLM";

  private LocationManager locationManager;
  private Criteria criteria;

  ProviderLocationListener[] providerListeners = {
      new ProviderLocationListener(android.location.LocationManager.GPS_PROVIDER, this),
      new ProviderLocationListener(android.location.LocationManager.NETWORK_PROVIDER, this)
  };
  private Location lastLocation;

  public DeviceLocationMonitor(LocationManager locationManager) {
    criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);

    if (locationManager != null) {
      this.locationManager = locationManager;
    } else {
      Logger.wtf(TAG, "LocationMonitor location manager was NULL");
    }
  }

  @Override
  public void start() {
    Logger.noOpLog(TAG, "startInternal");
    if (locationManager != null) {
      locationManager.getBestProvider(criteria, true);
      // Each provider reports at most every 5000 ms and only after a move of 500 metres.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,500,providerListeners[0]);
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000,500,providerListeners[1]);
      // When one last known fix is null, chooseBetter returns the other, and when both are null it
      // returns null.
      Location location = chooseBetter(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER), locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
      // Seeds only from a fix under 30 seconds old (1000 * 30 ms) that is not already the stored
      // one.
      if ((location != lastLocation) && (location != null) && (System.currentTimeMillis() - location.getTime() < 1000 * 30)) {
        Logger.info(TAG, "known location: " + location);
        // Calls this object's handler directly, so the seed still passes isBetterLocation but
        // skips the wrapper's zero-coordinate filter.
        onLocationChanged(location);
      }
      Logger.info(TAG, "started");
    }
  }

  private Location chooseBetter(Location first, Location second) {
    if (isBetterLocation(first, second)) {
      return first;
    } else {
      return second;
    }
  }
  /** Determines whether one Location reading is better than the current Location fix
   * @param loc  The new Location that you want to evaluate
   * @param location  The current Location fix, to which you want to compare the new one.
   */
  protected boolean isBetterLocation(Location loc, Location location) {
    boolean bIsBetter = true;
    if ((location != null) && (loc != null)) {
      // Check whether the new location fix is newer or older
      long TIME_THRESHOLD = 1000 * 60 * 2; // 2 minutes
      long timeDelta = loc.getTime() - location.getTime();
      boolean isSignificantlyNewer = timeDelta > TIME_THRESHOLD;
      boolean isSignificantlyOlder = timeDelta < -TIME_THRESHOLD;
      boolean isNewer = timeDelta > 0;
      if (isSignificantlyNewer) {
        bIsBetter = true;
      } else if (isSignificantlyOlder) {
        bIsBetter = false;
      } else {
// Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (loc.getAccuracy() - location.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
// Check if the old and new location are from the same provider
// Combine the relative accuracy and the time difference to determine
// if there is a decrease in quality
        bIsBetter = isMoreAccurate
            || isNewer && !isLessAccurate
            || isNewer && !isSignificantlyLessAccurate
            && sameProvider(loc.getProvider(),
            location.getProvider());
      }
    } else if (location != null) {
      bIsBetter = false;
    }

    return bIsBetter;
  }

  /**
   * @param lhs  The first provider name.
   * @param rhs  The second provider name.
   * @return True if both names denote the same provider.
   */
  private boolean sameProvider(String lhs, String rhs) {
    // Null-safe name comparison; two null provider names count as the same.
    return (lhs == null)
        ? (rhs == null)
        : lhs.equals(rhs);
  }

  @Override
  public void stop() {
    if (locationManager != null) {
      // lastLocation is kept, so getLastLocation still returns the last fix after stopping.
      locationManager.removeUpdates(providerListeners[0]);
      locationManager.removeUpdates(providerListeners[1]);
      Logger.info(TAG, "stopped");
    }
  }

  @Override
  public Location getLastLocation() {
    return lastLocation;
  }

  @Override
  public void onLocationChanged(Location location) {
    Logger.noOpLog(TAG, "onLocationChanged " + location);
    if (isBetterLocation(location, lastLocation)) {
      Logger.verbose(TAG, "new location: " + location);
      lastLocation = location;
      notifyLocationChanged(location);
    } else {
      Logger.noOpLog(TAG, "NOT better than old");
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Logger.noOpLog(TAG, "onStatusChanged for " + provider + " status " + Integer.toString(status));
  }

  @Override
  public void onProviderEnabled(String provider) {
    Logger.noOpLog(TAG, "onProviderEnabled " + provider);
  }

  @Override
  public void onProviderDisabled(String provider) {
    Logger.noOpLog(TAG, "onProviderDisabled " + provider);
  }

  /**
   * Per-provider wrapper; receivedFix only drives the first-fix log and is cleared when the
   * provider is disabled or goes out of service.
   */
  private class ProviderLocationListener implements LocationListener {
    boolean receivedFix = false;
    String provider;
    LocationListener delegate;
    public ProviderLocationListener(String provider, LocationListener delegate) {
      this.provider = provider;
      this.delegate = delegate;
    }

    @Override
    public void onLocationChanged(Location location) {
      // A fix at exactly 0,0 is treated as no fix and never reaches the delegate.
      if ((location.getLatitude() == 0) && (location.getLongitude() == 0)) {
        return;
      }
      if (!receivedFix) {
        Logger.noOpLog(TAG, "Got first location.");
      }
      delegate.onLocationChanged(location);
      receivedFix = true;
    }

    @Override
    public void onProviderEnabled(String provider) {
      delegate.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
      delegate.onProviderDisabled(provider);
      receivedFix = false;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      delegate.onStatusChanged(provider, status, extras);
      switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
          receivedFix = false;
          break;
        default:
          // Ignore
      }
    }
  }
}
