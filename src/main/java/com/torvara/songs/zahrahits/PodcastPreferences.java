/*
 * Returns PlayerType.STREAM whatever context it is passed, so no caller ever receives another
 * player type.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * This app plays every track through its stream player; it has no podcast download player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
