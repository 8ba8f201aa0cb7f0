package com.teldeto.lagusundaniningmeida;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Reads colours and themes from the current theme's attributes (-1 stands for "no colour"). */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The colour that the theme attribute attr holds, or -1. */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    /** The resource id (a style) that the theme attribute attr refers to, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the style themeId. */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour, or -1. */
    public static int getThemeColor(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary);
    }

    /** The colour halfway between color and the theme's secondary text colour: the colour of an inactive control. */
    public static int blendColor(Resources.Theme theme, int color) {
        return ColorUtils.blendARGB(color, colorOf(theme, android.R.attr.textColorSecondary), 0.5f);
    }

    /** The colour that the theme's attribute attr holds, or -1. */
    private static int colorOf(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
