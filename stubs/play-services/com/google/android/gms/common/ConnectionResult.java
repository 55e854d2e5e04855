// Stand-in for Google Play services (a host on the device, not served here in a form that runs):
// only the result code that the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
