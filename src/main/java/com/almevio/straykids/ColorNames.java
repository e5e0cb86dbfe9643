package com.almevio.straykids;

import android.content.Context;

/** The name the screens fall back to in their "Listening to …" share text: the app's name. */
class ColorNames {
    /** The string resource of the default name; never -1. */
    static int getDefault(Context context) {
        return R.string.app_name;
    }

    static String getName(Context context, int id) {
        return context.getString(id);
    }
}
