/*
 * Receives the result and status callbacks of a lookup for one AudioItem: results go to
 * Audio376416.deliverTrackInfo, and the returned text of two statuses is kept on the owner.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376416StreamStatsCallback implements ResultCallbacks.ResultCallback {

    final Audio376416 owner;
    final AudioItem item;

    Audio376416StreamStatsCallback(final Audio376416 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ItemResult itemResult) {
        // Passes the owner and the item along with the result, since the static method has no
        // other reference to them.
        Audio376416.deliverTrackInfo(owner, item, itemResult);
    }

    @Override
    public final void onStatus(String result, int status) {
        // only statuses -3 and -1 keep the returned text
        if (status != -3 && status != -1) {
            return;
        }
        // Overwrites any text kept earlier.
        owner.lastMetadataHtml = result;
    }

}
