package android.support.v4.view;

import android.view.MenuItem;

import com.teldeto.lagusundaniningmeida.R;

/**
 * Stand-in for an obfuscated support-library class (android.support.v4.view.g, a MenuItemCompat helper of
 * the original build; no served artifact has this name): it shows and hides a menu item's progress, an
 * indeterminate ProgressBar set as the item's action view in place of its icon.
 */
public final class g {

    private g() {
    }

    /** Hides the progress: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows the progress in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.actionbar_indeterminate_progress);
    }
}
