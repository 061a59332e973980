package com.torvara.songs.zahrahits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * layout empty.
 */
final class AdsHelper {
    private AdsHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void resetAdState() {
    }
}
