/*
 * Runs one Thread per song to copy its direct URL into a file under StorageUtils.FILE_ROOT. It
 * reports each step as a broadcast on ACTION_BROADCAST, carrying a numeric "type" extra and the
 * SongItem. onStartCommand dispatches on the intent's "type". mDownloads, keyed by song id and
 * locked on itself, is shared between the command thread and the download threads, so
 * startDownload registers at most one Download per id. Cancel and stop only set a Download's
 * volatile mStopped flag. The thread sees that flag between blocks, closes its streams and deletes
 * the partial file.
 */
package com.galdetec.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorberix.data.DbManager;
import com.galdetec.download.utils.StorageUtils;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads songs into StorageUtils.FILE_ROOT, one thread a song, and broadcasts their progress.
 * Intent extra "type": 2 resumes the unfinished downloads, 6 adds "item", 4 cancels it, 7 stops all.
 */
public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getSimpleName();
	public static final String ACTION_BROADCAST = "com.galdetec.download.activities.DownloadService";
	private static final int BLOCK_SIZE = 8 * 1024;

	/**
	 * Downloads in progress by song id; an entry leaves on cancel, on stop, or when its own thread
	 * finishes.
	 */
	private final HashMap<Integer, Download> mDownloads = new HashMap<Integer, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		SongItem item = intent.getParcelableExtra("item");
		switch (intent.getIntExtra("type", -1)) {
		case 2: // start: resume what was not finished, but not what was cancelled or failed
			ArrayList<SongItem> items = DbManager.getInstance(this).getUncompletedDownloadItemList();
			if (items != null) {
				for (SongItem song : items) {
					if (song._progress >= 0) {
						startDownload(song);
					}
				}
			}
			break;
		case 6: // add
			// A file already on the card means nothing is fetched, and type 10 is broadcast
			// instead of 6.
			if (new File(StorageUtils.FILE_ROOT, item.getUniqueFilename()).exists()) {
				sendBroadcast(update(10, item));
			} else {
				startDownload(item);
				sendBroadcast(update(6, item).putExtra("is_paused", false));
			}
			break;
		case 4: // cancel
			synchronized (mDownloads) {
				// Removing the entry before flagging it lets a new add of the same id register a
				// fresh Download while the old thread winds down.
				Download download = mDownloads.remove(item._id);
				if (download != null) {
					download.mStopped = true;
				}
			}
			// The file is deleted here as well, so it goes even when no Download for this id is
			// running.
			new File(StorageUtils.FILE_ROOT, item.getUniqueFilename()).delete();
			sendBroadcast(update(9, item));
			break;
		case 7: // stop
			synchronized (mDownloads) {
				for (Download download : mDownloads.values()) {
					download.mStopped = true;
				}
				mDownloads.clear();
			}
			stopSelf();
			break;
		}
		return START_NOT_STICKY;
	}

	private void startDownload(SongItem item) {
		synchronized (mDownloads) {
			// A repeated add for an id that is still downloading is ignored.
			if (!mDownloads.containsKey(item._id)) {
				Download download = new Download(item);
				mDownloads.put(item._id, download);
				download.start();
			}
		}
	}

	private static Intent update(int type, SongItem item) {
		return new Intent(ACTION_BROADCAST).putExtra("type", type).putExtra("item", item);
	}

	private class Download extends Thread {
		private final SongItem mItem;
		private final File mFile;
		private volatile boolean mStopped = false;

		Download(SongItem item) {
			mItem = item;
			mFile = new File(StorageUtils.FILE_ROOT, item.getUniqueFilename());
		}

		@Override
		public void run() {
			boolean done = false;
			try {
				HttpRequest request = HttpRequest.get(mItem._urlDownloadDirect);
				if (!request.ok()) {
					throw new IOException("HTTP " + request.code());
				}
				// The length is not positive when the server gives none; percent then stays 0 for
				// the whole download.
				long length = request.contentLength();
				InputStream input = request.stream();
				OutputStream output = new FileOutputStream(mFile);
				byte[] data = new byte[BLOCK_SIZE];
				long total = 0;
				// Starting at -1 makes the first block always report, even at 0%.
				long reported = -1;
				int count;
				try {
					while (!mStopped && (count = input.read(data)) != -1) {
						output.write(data, 0, count);
						total += count;
						// progress is reported when its percent changes, not on every block
						long percent = length > 0 ? total * 100 / length : 0;
						// Example: length 300000 and total 8192 give percent 2 (819200 / 300000);
						// later blocks report again only on reaching 3. The mStopped check sends
						// no progress after a cancel.
						if (percent != reported && !mStopped) {
							reported = percent;
							sendBroadcast(update(0, mItem).putExtra("process_progress", percent));
						}
					}
				} finally {
					output.close();
					input.close();
				}
				// done is true only when the stream ended without a stop request, including a stop
				// set just after the last read.
				done = !mStopped;
			} catch (IOException | HttpRequest.HttpRequestException e) {
				Log.e(TAG, "Download failed: " + mItem._urlDownloadDirect, e);
			}
			synchronized (mDownloads) {
				// Only this thread's own entry is removed, so a newer Download registered for the
				// same id after a cancel stays in the map.
				if (mDownloads.get(mItem._id) == this) {
					mDownloads.remove(mItem._id);
				}
			}
			if (done) {
				sendBroadcast(update(1, mItem));
			} else {
				// A failure and a stop both delete the partial file. Only a failure broadcasts
				// type 9 here, since cancel has already sent it and stop sends none.
				mFile.delete();
				if (!mStopped) {
					sendBroadcast(update(9, mItem));
				}
			}
		}
	}
}
