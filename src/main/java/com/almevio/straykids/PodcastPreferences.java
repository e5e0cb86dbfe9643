package com.almevio.straykids;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The "player type" setting; STREAM when unset or unknown. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
