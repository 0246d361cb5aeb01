package com.bradavik.straykids.bayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours of the toolbar theme for the player bar.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points to, 0 if the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, used for the active controls.
     */
    static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour dimmed by the theme's disabled alpha, used for inactive controls.
     */
    static int getSecondaryColor(Context themedContext, int primaryColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(primaryColor) * alpha), Color.red(primaryColor),
                Color.green(primaryColor), Color.blue(primaryColor));
    }

    /**
     * The colour value of a theme attribute (a colour or a colour state list's default), 0 if unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
