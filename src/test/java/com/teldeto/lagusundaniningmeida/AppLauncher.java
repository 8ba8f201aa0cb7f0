/*
 * Opens the launcher activity named by the "screen" property under Robolectric, lets the app
 * settle, then prints the title, one line per list row and the controls' texts.
 */
package com.teldeto.lagusundaniningmeida;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and prints what the screen shows. Not part of the test run:
 * mvn -q test -Dtest=AppLauncher [-Dscreen=Audio376416]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Runs before the activity is built, so the services the screen binds can be bound.
        AppHost.install();
        String screen = System.getProperty("screen", "Audio376415");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName());
        ActivityInfo found = null;
        for (ResolveInfo info : AppHost.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The dot keeps e.g. "XAudio376415" from matching; if several entries match, the last
            // one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                found = info.activityInfo;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no launcher activity " + screen);
        }
        Intent intent = new Intent(launcher).setClassName(found.packageName, found.name);
        // setup() runs create, start and resume; settle then lets the services and tasks they
        // started fill the list.
        Activity activity = Robolectric.buildActivity(Class.forName(found.name).asSubclass(Activity.class), intent)
                .setup().get();
        AppHost.settle();

        StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row is bound to a fresh holder, so rows beyond the screen print too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.append(i + 1).append(". ").append(texts(holder.itemView)).append('\n');
        }
        out.append("controls: ").append(texts(activity.findViewById(R.id.music_controls))).append('\n');
        System.out.println(out);
    }

    /**
     * A TextView gives its text plus a space and nothing more; any other view gives its content
     * description in brackets, then its children depth-first, e.g. a group with a button described
     * "Play" and a label "Lagu" gives "[Play] Lagu ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view.getContentDescription() != null) {
            texts.append('[').append(view.getContentDescription()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.append(texts(group.getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
