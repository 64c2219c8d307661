package com.valvovel.music_tik_tok.tiktok;

import android.os.AsyncTask;

/**
 * Common type of the track info fetches (stream statistics and tag reading). The screens keep the
 * running one to cancel it; after cancel() no listener is called.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
