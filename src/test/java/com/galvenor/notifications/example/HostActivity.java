// Stand-in for the host game's activity, for the example and the tests only.
package com.galvenor.notifications.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host game's activity: a plain Activity, registered as this package's launcher
 * activity the way the host app's manifest would register it.
 */
public class HostActivity extends Activity {

    /**
     * Registers the launcher activity and starts it, as the game's start does.
     */
    public static HostActivity launch() {
        Context application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        ComponentName component = new ComponentName(application, HostActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, launcher);
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Opens the app with the intent that a tapped notification started.
     */
    public static HostActivity open(Intent intent) {
        return Robolectric.buildActivity(HostActivity.class, intent).setup().get();
    }
}
