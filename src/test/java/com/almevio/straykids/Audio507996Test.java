/*
 * Runs the tests inherited from ScreenTestBase against the Audio507996 screen, answering true from
 * expandable().
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio507996Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio507996.class;
    }

    @Override
    protected boolean expandable() {
        return true;
    }
}
