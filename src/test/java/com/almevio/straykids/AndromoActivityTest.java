/*
 * A Robolectric test runs a minimal AndromoActivity subclass, Screen, whose hooks return fixed
 * answers and set flags when called. The test sets the activity up and checks several things: the
 * content view, the toolbar title and swatch color, the options menu, the delayed ad load once the
 * main looper has run on, and that the home button starts Parent and finishes the screen.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        boolean contentSet, adLoaded;
        int swatchColor;

        @Override protected void setContentView() { contentSet = true; setContentView(R.layout.audio_main); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        /**
         * Parent is listed here so that up navigation has a target class to start.
         */
        @Override public String[] getParentClassNamesArray() { return new String[] {Screen.class.getName(), Parent.class.getName()}; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) { swatchColor = toolbarColor; }
        @Override public void onDelayedAdLoad() { adLoaded = true; }
    }

    /**
     * An empty subclass, so the started activity can be identified by its class name.
     */
    public static class Parent extends Screen {
    }

    @Test
    public void setsUpTheToolbarLoadsTheAdLaterAndNavigatesUpToTheParent() {
        // setup() drives the activity through creation and resume, which is when setContentView
        // runs and sets contentSet.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.contentSet);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        screen.setToolbarTitle(R.string.app_name);
        assertEquals("Stray Kids", toolbar.getTitle());
        // The swatch passed to onToolbarSwatchReady is expected to be the theme's colorPrimary.
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), screen.swatchColor);
        assertTrue(screen.onCreateOptionsMenu(screen.getMenuInflater(), null, false));

        // Runs the main looper forward one second. The ad assertion holds only if the ad load is
        // posted with a delay of at most that long.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.adLoaded);

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The up click has to start Parent, the class named in getParentClassNamesArray, and
        // finish this screen.
        assertEquals(Parent.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
