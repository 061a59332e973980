package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: to be written.)
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
