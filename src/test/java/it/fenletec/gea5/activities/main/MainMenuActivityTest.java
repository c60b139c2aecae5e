package it.fenletec.gea5.activities.main;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void mainMenuStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows what the app asks for
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(asked);
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertNotNull(activity.findViewById(it.fenletec.gea5.R.id.walk_by));
    }
}
