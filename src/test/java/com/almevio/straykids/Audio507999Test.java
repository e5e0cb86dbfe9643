/*
 * Runs the tests inherited from ScreenTestBase against the Audio507999 screen, answering true from
 * expandable().
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio507999Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio507999.class;
    }

    @Override
    protected boolean expandable() {
        return true;
    }
}
