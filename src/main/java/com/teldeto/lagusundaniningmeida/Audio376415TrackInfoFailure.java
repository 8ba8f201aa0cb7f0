/*
 * Closes dialog 3 and shows a long toast that track info couldn't be fetched, leaving the
 * activity's track-info fields untouched.
 */
package com.teldeto.lagusundaniningmeida;

import android.widget.Toast;

final class Audio376415TrackInfoFailure implements Runnable {
    final Audio376415 activity;

    Audio376415TrackInfoFailure(Audio376415 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
