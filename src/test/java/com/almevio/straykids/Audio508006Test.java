/*
 * Ties the inherited ScreenTestBase setup to the Audio508006 activity, with expandable() answering
 * false for this screen.
 */
package com.almevio.straykids;

import android.app.Activity;

public class Audio508006Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508006.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
