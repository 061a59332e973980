/*
 * Looks up a screen's title from its index in the activity_000_classes array and falls back to the
 * application's label when the index is out of range or no such activity is declared.
 */
package com.torvara.songs.zahrahits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity listed at activityIndex of activity_000_classes, or the app's
     * label when there is none.
     */
    static CharSequence getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            try {
                // Array entries are relative to the package, so an entry "Home" becomes the
                // component packageName.Home.
                ComponentName name = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classNames[activityIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing activity only prints its stack trace, then falls through to the app
                // label.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm);
    }
}
