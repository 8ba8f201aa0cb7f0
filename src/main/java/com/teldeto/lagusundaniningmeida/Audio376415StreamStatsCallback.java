/*
 * Relays results for one AudioItem back to the activity that created this callback.
 */
package com.teldeto.lagusundaniningmeida;

final class Audio376415StreamStatsCallback
	implements ResultCallbacks.ResultCallback{

	final Audio376415 activity;

	final AudioItem item;

	Audio376415StreamStatsCallback(Audio376415 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result)
	{
		Audio376415.deliverTrackInfo(activity, item, result);
	}

	@Override
	public final void onStatus(String text, int code)
	{
		// Only codes -3 and -1 fall through to store the text; any other code returns, leaving
		// lastStatusHtml unchanged.
		switch(code)
		{
		case -3:
		case -1: 
			break;

		default:
			return;
		}
		activity.lastStatusHtml = text;
	}
}
