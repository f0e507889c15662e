package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (not served as a plain library): passed to the listener when
 * a GoogleApiClient fails to connect.
 */
public class ConnectionResult {
}
