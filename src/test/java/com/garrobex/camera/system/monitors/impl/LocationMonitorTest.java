/*
 * Checks two location sources that pass fixes to a shared callback, which records them in heard.
 * The device monitor is fed fixes directly and must keep or drop each one by its age and accuracy.
 * The Play services monitor gets a connected client and must pass on the fixes simulated through
 * the shadow location manager only between start and stop. setUp grants fine and coarse location
 * permissions and fetches the LocationManager that both tests use.
 */
package com.garrobex.camera.system.monitors.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garrobex.camera.system.monitors.LocationMonitor;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** The location sources: which fixes they keep and hand on. */
@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {
    /**
     * Every fix the monitor hands on, in order.
     */
    private final List<Location> heard = new ArrayList<>();
    private final LocationMonitor.LocationListener2 callback = new LocationMonitor.LocationListener2() {
        @Override
        public void onLocationChanged(Location location) {
            heard.add(location);
        }
    };
    private LocationManager locationManager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a fix in which only latitude tells one call from another, because longitude is always
     * 2; assertions identify fixes by latitude.
     */
    private static Location fix(String provider, double latitude, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void deviceMonitorKeepsOnlyBetterFixes() {
        DeviceLocationMonitor monitor = new DeviceLocationMonitor(locationManager);
        monitor.setCallback(callback);
        long now = System.currentTimeMillis();
        // Trace: good, at accuracy 5, is kept; a fix three minutes older is dropped even at
        // accuracy 1; one a second newer at accuracy 500 is dropped too, so good stays the last
        // location.
        Location good = fix(LocationManager.GPS_PROVIDER, 1, now, 5);
        monitor.onLocationChanged(good);
        monitor.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 3, now - 3 * 60 * 1000, 1));
        monitor.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 4, now + 1000, 500));
        assertSame(good, monitor.getLastLocation());
        // A fix three minutes newer replaces it even at accuracy 500, so heard ends as good
        // followed by newer.
        Location newer = fix(LocationManager.NETWORK_PROVIDER, 5, now + 3 * 60 * 1000, 500);
        monitor.onLocationChanged(newer);
        assertEquals(2, heard.size());
        assertSame(newer, heard.get(1));
    }

    @Test
    public void playServicesMonitorHandsOnFixesOfTheConnectedClient() {
        ShadowLocationManager shadow = shadowOf(locationManager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlayServicesLocationMonitor monitor = new PlayServicesLocationMonitor();
        monitor.setCallback(callback);

        // Idling the main looper after connect lets the client's connection callbacks run before
        // the monitor is given the client.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(LocationServices.API).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor is given the client before start in this test.
        monitor.setClient(client);
        monitor.start();

        Location location = fix(LocationManager.GPS_PROVIDER, 1, System.currentTimeMillis(), 5);
        // The simulated GPS fix reaches the callback only once the main looper runs, and it also
        // becomes the monitor's last location.
        shadow.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(1, heard.get(0).getLatitude(), 0);
        assertEquals(1, monitor.getLastLocation().getLatitude(), 0);

        // After stop the fix at latitude 7 is not passed on, so heard stays at one.
        monitor.stop();
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 7, System.currentTimeMillis(), 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        client.disconnect();
        // A monitor that was never given a client reports no last location.
        assertNull(new PlayServicesLocationMonitor().getLastLocation());
    }
}
