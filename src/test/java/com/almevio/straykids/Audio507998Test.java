/*
 * Runs the tests inherited from ScreenTestBase against the Audio507998 screen, answering false
 * from expandable().
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio507998Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio507998.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
