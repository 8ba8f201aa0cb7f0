package com.teldeto.lagusundaniningmeida;

import android.content.Context;

/** The app's name, which the screens share when they have nothing better to say. */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** The string resource id of the app's label. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the id that getAppNameId gave. */
    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
