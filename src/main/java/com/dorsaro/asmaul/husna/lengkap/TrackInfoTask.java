package com.dorsaro.asmaul.husna.lengkap;

import android.os.AsyncTask;

/**
 * A background request for a track's details; its result reaches its listener on the main
 * thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
