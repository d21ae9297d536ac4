package com.mivorio.dev137436.app300438;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of a theme named by an attribute, such as R.attr.toolbar_theme, for the controls drawn
 * over the action bar's colour.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the attribute points to in the context's theme, or 0 if it does not resolve.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * The context with the theme applied over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getTintColor(Context themedContext, int fallback) {
        return getColor(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int color = attributes.getColor(0, fallback);
        attributes.recycle();
        return color;
    }
}
