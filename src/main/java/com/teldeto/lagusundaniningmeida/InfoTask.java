package com.teldeto.lagusundaniningmeida;

import android.os.AsyncTask;

/**
 * The base of the background tasks behind the track-info dialog (MetadataTask, AssetInfoTask,
 * RemoteInfoTask): a screen keeps the running one so that it can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
