package com.almevio.straykids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the Audio screens: shows the screen's layout, sets up its toolbar as the action bar,
 * themes it from the toolbar_theme attribute, offers Up navigation to the parent screen and
 * lets the screen load its ad a little after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Delay before onDelayedAdLoad, so that the screen shows first. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Shows the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /** Whether Up navigation to a parent screen may be offered. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, for Up navigation. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** When true, the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar colors are known.
     *
     * @param toolbarColor the toolbar background, or -1 for none
     * @param textColor the toolbar text color, or -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && getParentClass() != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The toolbar colors are handed over once the screen's onCreate has run, because the screens
     * paint views that their onCreate sets up (the player controls inflated from a ViewStub).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            // AppCompat themes, which this activity needs, define colorPrimary.
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(toolbarColor);
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbar.setTitleTextColor(textColor);
            }
            onToolbarSwatchReady(toolbarColor, textColor);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends each screen's onCreateOptionsMenu(Menu), after the screen has inflated its own menu.
     *
     * @param addItems the screens pass false; the base has no items of its own
     * @return true, so that the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = item.getItemId() == android.R.id.home ? getParentClass() : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /** Called some time after creation; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** The first parent screen that is another class of this app, or null when Up is not offered. */
    private Class<?> getParentClass() {
        String[] names = isParentReachable() ? getParentClassNamesArray() : null;
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this build; try the next name
                }
            }
        }
        return null;
    }

    /** Tells whether a screen shows its parent screens the way a named navigation style does. */
    public static class ParentChecker {
        /**
         * @param themeName the style; "material" is an AppCompat (material) theme, one that
         *            defines colorPrimary
         * @return true when the activity's theme is of that style, so Up navigation is offered
         */
        public boolean isReachable(Activity activity, String themeName) {
            return "material".equals(themeName)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
