/*
 * Streams one song from its direct URL into an external-storage folder on the IntentService worker
 * thread, writing each 8 KB read straight to the output file. The song item and a ResultReceiver
 * come from the intent. The item's progress field is set, and the item itself is sent back under
 * UPDATE_PROGRESS. Interim percentages go out on the first read and on every fifteenth read after
 * it, and a final 100 follows only when the copy completes.
 */
package com.dorberix.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import com.dorberix.data.Constants;
import com.galdetec.download.services.SongItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService implements Constants {
	//tag
	private static final String TAG = DownloadService.class.getSimpleName();
	//result code sent to the receiver
	public static final int UPDATE_PROGRESS = 8344;
	/**
	 * With full 8 KB reads, a report goes out about every 15 × 8192 = 122,880 bytes.
	 */
	private static final int NUM_OF_BLOCK_TO_NOTIFY = 15;
	private static final int BLOCK_SIZE = 8 * 1024;
	 
	public DownloadService() {
		super(TAG);
	}
	
	/**
	 * The name argument is ignored, so the worker thread is always named by TAG.
	 */
	public DownloadService(String name) {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Neither extra is checked, so a missing item or receiver ends in a NullPointerException.
		SongItem item = intent.getParcelableExtra(TAG_SONG_ITEM);
		ResultReceiver receiver = intent.getParcelableExtra(TAG_RECEIVER);
		try {
			int count;
		    URL url = new URL(item._urlDownloadDirect);
		    URLConnection conection = url.openConnection();
		    conection.connect();
		    //get length of mp3 file
		    int lenghtOfFile = conection.getContentLength();
		    //make sure directory created
			String savedDir = Environment.getExternalStorageDirectory().getPath() + "/Mp3Downloads/";
			File new_dir = new File(savedDir);
			if (!new_dir.exists()) {
				new_dir.mkdirs();
			}
			String fileSaved = item.getFileSaved();
			File outFile = new File(new_dir, fileSaved);
			// Canonical paths resolve any ".." parts, so a saved name that would land outside the
			// folder fails here and ends the download with no report.
			if (!outFile.getCanonicalPath().startsWith(new_dir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileSaved);
			}
		    InputStream input = new BufferedInputStream(url.openStream());
		    OutputStream output = new FileOutputStream(outFile);

		    byte data[] = new byte[BLOCK_SIZE];
		    long total = 0;
		    Log.d(TAG, "DownloadService: " + fileSaved + " > " + lenghtOfFile + " bytes");
		    int numOfBlocks = 0;
		    while ((count = input.read(data)) != -1) {
		        total += count;
		        //saving process
		        output.write(data, 0, count);
		        //report status to UI
		        if (lenghtOfFile > 0 && numOfBlocks % NUM_OF_BLOCK_TO_NOTIFY == 0) {
		        	// For example, 491,520 of 4,915,200 bytes gives 10; total is a long, so
		        	// total*100 does not overflow.
		        	Bundle resultData = new Bundle();
		        	// Divides by the Content-Length header; without one (-1) only the final report
		        	// is sent.
		        	int percent = (int)((total*100)/lenghtOfFile);
		        	item._progress = percent;
		        	resultData.putParcelable(TAG_SONG_ITEM, item);
		        	receiver.send(UPDATE_PROGRESS, resultData);
		        }
		        numOfBlocks ++;
		    }
		    output.flush();
		    output.close();
		    input.close();
		} catch (IOException e) {
			e.printStackTrace();
			// a failed download is not reported as finished
			return;
		}
		//final report status to UI
    	Bundle resultData = new Bundle();
    	item._progress = 100;
    	resultData.putParcelable(TAG_SONG_ITEM, item);
    	receiver.send(UPDATE_PROGRESS, resultData);
	}

}
