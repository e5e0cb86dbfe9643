package com.almevio.straykids;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: it shows no ad and leaves
 * the ad container empty.
 */
class AdManager {
    /** Would load the content ad into container (which may be null); shows nothing. */
    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back; does nothing. */
    static void refresh() {
    }
}
