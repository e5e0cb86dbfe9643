/*
 * Ties the inherited ScreenTestBase setup to the Audio508001 activity, with expandable() answering
 * false for this screen.
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio508001Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508001.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
