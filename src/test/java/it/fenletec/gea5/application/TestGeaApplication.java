package it.fenletec.gea5.application;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import it.fenletec.hoststub.keystore.AndroidKeyStoreStandIn;
import it.fenletec.hoststub.playservices.MapsStandIn;
import it.fenletec.walk_by.WalkBySdk;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device does before the app's own start and Robolectric doesn't: a fresh process (no radio
 * SDK or WorkManager left over from an earlier start, the app in its own default process), a media
 * player that plays the app's sounds, the device keystore (stand-in), the maps engine of Play
 * services (stand-in; its fused location comes through ShadowLocationServices), and the Firebase and
 * WorkManager inits that FirebaseInitProvider and androidx.startup's InitializationProvider would
 * run. Robolectric takes this class in place of GeaApplication by its name.
 */
public class TestGeaApplication extends GeaApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(WalkBySdk.class, "singleton", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AndroidKeyStoreStandIn.install();
        MapsStandIn.install();
        FirebaseApp.initializeApp(this);
        ShadowApplication.setProcessName(getApplicationInfo().processName);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        super.onCreate();
    }
}
