/*
 * Ties the inherited ScreenTestBase setup to the Audio508005 activity, with expandable() answering
 * true for this screen.
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio508005Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508005.class;
    }

    @Override
    protected boolean expandable() {
        return true;
    }
}
