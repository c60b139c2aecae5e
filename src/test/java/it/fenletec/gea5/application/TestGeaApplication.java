package it.fenletec.gea5.application;

import com.google.firebase.FirebaseApp;

import it.fenletec.hoststub.keystore.AndroidKeyStoreStandIn;

/**
 * What a device does before the app's own start and Robolectric doesn't: the device keystore
 * (stand-in) and the Firebase init that FirebaseInitProvider would run. Robolectric takes this
 * class in place of GeaApplication by its name.
 */
public class TestGeaApplication extends GeaApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.install();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
