package com.teldeto.lagusundaniningmeida;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view, title and up navigation,
 * and hands the screen the toolbar's colours once the screen has built its views.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether a screen's parent screen exists in this app, so that up navigation can go there. */
    public static class Helper {

        /**
         * True when one of the classes that the activity's getParentClassNamesArray() names exists.
         * The style names the screen's look ("material"); it does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app: try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now: give it the toolbar's background and text colours.
        int backgroundColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
        int textColor = -1;
        int toolbarTheme = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeAttrs.getThemeColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
        }
        if (getHandleCustomWindowColor() && backgroundColor != -1) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The end of a screen's onCreateOptionsMenu, once it has inflated its own items. The flag asks for
     * the base's own items; this app's base has none, so only the fragments add theirs.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once an ad may be loaded later than onCreate; a screen loads its ad in its override. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** The class names of the screens that are this screen's parent (may be empty). */
    public abstract String[] getParentClassNamesArray();

    /** True when the status bar takes the toolbar's background colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** True when up navigation shows in the toolbar. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's background and text colours (-1 when the theme has none). */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);
}
