package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM by default. */
    public static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PlayerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
