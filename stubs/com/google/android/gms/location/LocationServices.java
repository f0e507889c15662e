package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services: the fused location provider, handing on to the platform
 * LocationManager of a connected client. High accuracy requests use GPS, others the network
 * provider; the last location is the newest of the two.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        FusedLocationProviderApi() {
        }

        /**
         * @throws IllegalStateException if the client is not connected
         * @throws SecurityException without a location permission
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            LocationManager manager = managerOf(client);
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Every priority other than high accuracy uses the network provider here, including
            // low power and no power.
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Only the fastest interval reaches the platform, as the minimum time between fixes,
            // and the request's interval is ignored, whereas the real fused provider uses both.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                    platformListener, Looper.getMainLooper());
            registered.put(listener, platformListener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = registered.remove(listener);
            if (platformListener != null) {
                managerOf(client).removeUpdates(platformListener);
            }
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = managerOf(client);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                return network;
            }
            return gps;
        }

        private static LocationManager managerOf(GoogleApiClient client) {
            LocationManager manager = client.getLocationManager();
            if (manager == null) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return manager;
        }
    }
}
