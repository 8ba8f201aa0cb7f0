package com.teldeto.lagusundaniningmeida;

import android.widget.Toast;

final class Audio376415Closure19 implements Runnable {
    final Audio376415 activity;

    Audio376415Closure19(Audio376415 audio376415) {
        activity = audio376415;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
