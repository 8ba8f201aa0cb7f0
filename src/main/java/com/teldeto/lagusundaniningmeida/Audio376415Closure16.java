package com.teldeto.lagusundaniningmeida;

final class Audio376415Closure16
	implements ResultCallbacks.ResultCallback{

	final Audio376415 activity;

	final AudioItem item;

	Audio376415Closure16(Audio376415 audio376415, AudioItem audioitem) {
		activity = audio376415;
		item = audioitem;
	}

	@Override
	public final void onResult(ItemResult result)
	{
		Audio376415.access$3300(activity, item, result);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		switch(i)
		{
		case -3:
		case -1: 
			break;

		default:
			return;
		}
		activity.lastStatusHtml = s;
	}
}
