package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The player settings the screens read, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * STREAM when nothing is stored or the stored name is not a PlayerType constant.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
