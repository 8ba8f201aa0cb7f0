/*
 * Reads the user's chosen player type from the default SharedPreferences; with nothing stored it
 * is STREAM.
 */
package com.teldeto.lagusundaniningmeida;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
