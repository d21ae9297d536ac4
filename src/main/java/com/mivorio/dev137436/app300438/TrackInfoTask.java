package com.mivorio.dev137436.app300438;

import android.os.AsyncTask;

/**
 * A track info lookup: the stream status fetch or a tag read. The screens hold the running one so
 * that they can cancel it; each delivers its result from onPostExecute, on the main thread, and a
 * cancelled one delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
