package com.teldeto.lagusundaniningmeida;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that the original app loaded its banner from: it loads nothing,
 * so the screen's ad area stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into adLayout; the stand-in leaves it empty. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banner when a screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
