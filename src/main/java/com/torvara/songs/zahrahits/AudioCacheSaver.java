package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: to be written.)
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
