package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Podcast settings, kept in their own preferences file.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev710560.app759813.PodcastPreferences";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown name is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values())
            if (type.name().equals(name))
                return type;
        return PlayerType.STREAM;
    }
}
