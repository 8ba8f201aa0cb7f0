/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info text, all on the owner
 * activity.
 */
package com.teldeto.lagusundaniningmeida;

import android.widget.Toast;

final class Audio376416TrackInfoFailure implements Runnable {

    final Audio376416 owner;

    Audio376416TrackInfoFailure(final Audio376416 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                               Toast.LENGTH_LONG).show();
    }

}
