/*
 * Logs per-song download progress delivered through a ResultReceiver, on the thread of the Handler
 * given at construction. Only results whose code equals DownloadService.UPDATE_PROGRESS are read,
 * and their Bundle carries the SongItem under Constants.TAG_SONG_ITEM.
 */
package com.dorberix.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.dorberix.data.Constants;
import com.galdetec.download.services.SongItem;

/**
 * Receives the progress that DownloadService reports for a song and logs it.
 */
public class DownloadReceiver extends ResultReceiver {
	private static final String TAG = DownloadReceiver.class.getSimpleName();

	public DownloadReceiver(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if (resultCode == DownloadService.UPDATE_PROGRESS) {
			SongItem item = resultData.getParcelable(Constants.TAG_SONG_ITEM);
			Log.d(TAG, "Download " + item._name + ": " + item._progress + "%");
		}
	}
}
