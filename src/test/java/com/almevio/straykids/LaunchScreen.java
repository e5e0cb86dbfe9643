package com.almevio.straykids;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a screen the way the launcher does and prints what it shows:
 * {@code mvn -q test -Dtest=LaunchScreen -Dscreen=Audio507997} (Audio507996 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen extends ScreenHarness {
    @Override
    protected Class<? extends Activity> screen() {
        try {
            return Class.forName("com.almevio.straykids." + System.getProperty("screen", "Audio507996")).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no screen " + System.getProperty("screen"), e);
        }
    }

    @Test
    public void showsTheScreen() {
        launch(launcherIntent());
        System.out.println(describe());
        assertFalse(rows().isEmpty());
    }
}
