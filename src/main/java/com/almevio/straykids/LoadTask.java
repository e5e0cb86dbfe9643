package com.almevio.straykids;

import android.os.AsyncTask;

/**
 * The common type of the track-info loaders, so that a screen can hold and cancel whichever runs.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
