/*
 * Stand-in for the answer of Google Play services (a host program of the device) to the client
 * libraries' availability check. On a device where Play services is installed, enabled and recent
 * enough, GoogleApiAvailability.isGooglePlayServicesAvailable answers ConnectionResult.SUCCESS;
 * this machine has none of it, so the check failed and the app's start showed the Play-services
 * error dialog over the main menu. Host use only: whatever starts the app under
 * Robolectric makes isGooglePlayServicesAvailable(context) return available(context) (the tests'
 * ShadowGoogleApiAvailability).
 */
package it.fenletec.hoststub.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class AvailabilityStandIn {

    private AvailabilityStandIn() {
    }

    public static int available(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
