package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: to be written.)
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
