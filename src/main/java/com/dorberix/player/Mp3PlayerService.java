/*
 * Bound service that plays one fixed MP3 file from external storage through a single MediaPlayer.
 * Clients bind, take the instance from LocalBinder.getService, then call playSong, pauzeSong or
 * stopSong, and onDestroy releases the player.
 */
package com.dorberix.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

public class Mp3PlayerService extends Service {
	public final IBinder localBinder = new LocalBinder();
	/**
	 * Set only after a successful prepare, so until then each playSong call builds a new player
	 * and retries.
	 */
	private boolean created = false;
	private MediaPlayer mplayer;
	
	public class LocalBinder extends Binder {
		public Mp3PlayerService getService() {
			return Mp3PlayerService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}
	
	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestroy() {
		if (mplayer != null) {
			mplayer.release();
		}
		super.onDestroy();
	}
	
	public void playSong(Context c) {
		// The player is built and prepared on the first call that finds the one fixed file. Later
		// calls just resume it.
		if (created == false) {
			File rootDir = Environment.getExternalStorageDirectory();
			String PATH_TO_FILE = rootDir + "/my_downloads/1343.mp3";
			mplayer = new MediaPlayer();
			try {
				mplayer.setDataSource(PATH_TO_FILE);
				mplayer.prepare();
				created = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (created) {
			mplayer.start();
		}
	}
	
	/**
	 * Before playSong has created the player, mplayer is null and this throws.
	 */
	public void pauzeSong(Context c) {
		mplayer.pause();
	}

	public void stopSong(Context c) {
		mplayer.stop();
	}
}
