package com.almevio.straykids;

import android.app.Activity;

public class Audio508004Test extends ScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio508004.class;
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
