package it.fenletec.gea5.application;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import it.fenletec.hoststub.playservices.FusedLocationStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for location: the fused location client comes from the Play-services stand-in
 * (stubs/it/fenletec/hoststub/playservices/FusedLocationStandIn.java), as on a device it comes
 * from Play services. Registered for every run in robolectric.properties.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return FusedLocationStandIn.client(context);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return FusedLocationStandIn.client(activity);
    }
}
