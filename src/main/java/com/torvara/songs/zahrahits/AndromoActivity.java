/*
 * Base activity whose lifecycle drives the subclass. onCreate lets the subclass set its own
 * content view. onPostCreate runs after onCreate has finished, reads the toolbar_theme attribute
 * and passes that theme's color and its contrast color to onToolbarSwatchReady. The abstract
 * getters let subclasses report analytics names, navigation facts and whether they use a toolbar.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the subclass's content view and toolbar title, and hands
 * the toolbar's colors to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Only the theme named "material" can count as available; every other name gives false on any
     * API level.
     */
    public static class ThemeHelper {
        /**
         * "material" is available from API 21 on.
         */
        public boolean isThemeAvailable(Context context, String theme) {
            return "material".equals(theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Called once the content view is set up, with the toolbar theme's color and its contrast.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /**
     * The hook an ad service calls once its delayed ad may load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window and theme are ready when the subclass inflates
        // its layout.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 means the current theme defines no toolbar_theme, so the swatch callback
        // is skipped.
        int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtils.getThemeColor(this, theme);
            onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
        }
    }

    protected void setToolbarTitle(int resId) {
        // Without a support action bar the activity's own title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The inflater and the flag are ignored; this defers to the one-argument onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }
}
