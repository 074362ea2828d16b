/*
 * Reads colours and resource ids from themes and derives from them the contrast and dimmed colours
 * for drawing on top.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag makes resolveAttribute follow references through to the final value, whose
        // resource id is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given theme style, the colour its toolbar is painted with. */
    static int getThemeColor(Context context, int themeResId) {
        // Reads colorPrimary from the given style rather than from the context's theme. Black is
        // the fallback when the style leaves it unset, and recycle frees the array once the colour
        // has been read.
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The colour a theme attribute resolves to in the context's theme. */
    static int getAttributeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. For yellow (255, 255, 0): (0.299·255 + 0.587·255) / 255
        // = 0.886, so the answer is black. For blue (0, 0, 255) it is 0.114, so the answer is
        // white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour half blended into the background, for controls that are off. */
    static int getDimmedColor(int backgroundColor, int foregroundColor) {
        // Each channel is averaged with integer division, and Color.rgb makes the result opaque.
        // For example, white over black gives (127, 127, 127).
        return Color.rgb((Color.red(backgroundColor) + Color.red(foregroundColor)) / 2,
                (Color.green(backgroundColor) + Color.green(foregroundColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(foregroundColor)) / 2);
    }
}
