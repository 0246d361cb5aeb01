package com.bradavik.straykids.bayam;

import android.content.Context;

/**
 * Branding defaults of the screens: the label named in the fallback share text ("Listening to ...").
 */
final class AppBranding {

    private AppBranding() {
    }

    /**
     * The resource id of the app's label, or -1 when the app has none.
     */
    static int getLabelRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return (labelRes != 0) ? labelRes : -1;
    }

    /**
     * The text of a label resource from getLabelRes; the app's label for -1.
     */
    static String getLabel(Context context, int labelRes) {
        if (labelRes != -1) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
