package com.dorsaro.asmaul.husna.lengkap;

import android.os.AsyncTask;

/**
 * A background request for a track's details, started with the track's source; its result
 * reaches its listener on the main thread.
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
