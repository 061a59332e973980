/*
 * Resolves theme attributes to resource ids or colors and derives text and tint colors from them.
 * A lookup that fails falls back to 0 or to black.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute of the context points at, or 0.
     */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource. An
        // attribute holding a literal value rather than a reference leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of a theme (or theme overlay) style.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        // The color is read before recycle, because the array goes back to the pool and must not
        // be used afterwards.
        a.recycle();
        return color;
    }

    /**
     * The color of a theme attribute of the context, or black.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Black on a light color, white on a dark one.
     */
    static int getContrastColor(int color) {
        // Gives a weighted luminance from 0 to 1. Pure red gives 0.299, so the result is white
        // text; mid grey 128 gives about 0.502, so the result is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Half way between the theme color and the primary color: the subdued tint of a control that
     * is off.
     */
    static int getSecondaryColor(int themeColor, int primaryColor) {
        // Takes the integer mean of each channel and forces alpha to opaque. For example, 0xFF0000
        // and 0x0000FF give 0x7F007F.
        return Color.rgb((Color.red(themeColor) + Color.red(primaryColor)) / 2,
                (Color.green(themeColor) + Color.green(primaryColor)) / 2,
                (Color.blue(themeColor) + Color.blue(primaryColor)) / 2);
    }
}
