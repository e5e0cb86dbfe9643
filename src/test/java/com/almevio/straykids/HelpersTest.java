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
        Context dark = ThemeUtils.getThemedContext(app, R.style.ThemeOverlay_AppCompat_Dark);
        assertEquals(0xffffffff, ThemeUtils.getPrimaryColor(dark));
        assertEquals(0xb3ffffff, ThemeUtils.getInactiveColor(dark, 0));
        Context light = ThemeUtils.getThemedContext(app, R.style.ThemeOverlay_AppCompat_Light);
        assertEquals(0xde000000, ThemeUtils.getPrimaryColor(light));

        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        assertEquals(R.style.Widget_AppCompat_Toolbar, ThemeUtils.resolveResourceId(themed, R.attr.toolbarStyle));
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
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    @Test
    public void idGeneratorNeverRepeatsAnIdAcrossThreads() throws Exception {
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
        take.run();
        other.join();
        assertEquals(20_000, ids.size());
    }
}
