/*
 * Checks four small helpers under Robolectric. It resolves theme attributes through the app theme
 * and through the platform's plain theme, falls back to the app name for the default color,
 * formats durations as clock text, and checks that ids drawn from two threads at once stay
 * distinct.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void themeUtilsLaysTheToolbarStyleOverTheThemeAndGivesZeroWhereTheThemeHasNone() {
        Context app = RuntimeEnvironment.getApplication();
        // Attribute lookups made through this wrapper are answered by AppTheme, so the custom
        // toolbar_theme attribute can resolve to the app's ToolbarTheme style.
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(themed, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, toolbarTheme);
        // the dark toolbar style wins over the light app theme
        assertEquals(0xffffffff, ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(themed, toolbarTheme)));
        assertEquals(0xb3ffffff, ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(themed, toolbarTheme), 0));
        // The platform's plain Theme defines neither toolbar_theme nor the app's colorPrimary, so
        // both lookups are expected to give 0 rather than fail.
        Context plain = new ContextThemeWrapper(app, android.R.style.Theme);
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtils.resolveColor(plain, R.attr.colorPrimary));
        assertNotEquals(0, ThemeUtils.resolveColor(themed, R.attr.colorPrimary));
    }

    @Test
    public void colorNamesFallsBackToTheAppName() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Stray Kids", ColorNames.getName(app, ColorNames.getDefault(app)));
    }

    @Test
    public void timeFormatterGivesMinutesAndSecondsAndHoursPastAnHour() {
        // Worked cases: 999 ms truncates to 0 seconds; 65000 ms is 1 minute 5 seconds with padded
        // seconds; 3599999 ms still fits m:ss; 3600000 ms switches to h:mm:ss; 36125000 ms is 10 h
        // 2 min 5 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    @Test
    public void idGeneratorNeverRepeatsAnIdAcrossThreads() throws Exception {
        // Both threads add at once, so the set is synchronized; unsynchronized adds could be lost
        // and shrink the count without any id repeating.
        final Set<Integer> ids = Collections.synchronizedSet(new HashSet<Integer>());
        Runnable take = new Runnable() {
            public void run() {
                for (int i = 0; i < 10_000; i++) {
                    ids.add(IdGenerator.next());
                }
            }
        };
        Thread other = new Thread(take);
        other.start();
        // The test thread runs the same loop while the other thread runs, so the draws overlap. 2
        // × 10000 distinct ids give 20000 entries, and any repeat leaves fewer.
        take.run();
        other.join();
        assertEquals(20_000, ids.size());
    }
}
