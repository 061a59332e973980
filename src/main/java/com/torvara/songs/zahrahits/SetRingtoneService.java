package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton: to be written.)
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
