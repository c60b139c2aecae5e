package it.fenletec.gea5.application;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import it.fenletec.hoststub.playservices.AvailabilityStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the Play-services check: its answer comes from the Play-services stand-in
 * (stubs/it/fenletec/hoststub/playservices/AvailabilityStandIn.java), as on a device it comes
 * from the installed Play services. Registered for every run in robolectric.properties.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return AvailabilityStandIn.available(context);
    }
}
