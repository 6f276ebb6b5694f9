package com.dorberix.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import java.io.IOException;

import mp3.downloader.lite.MainActivity;
import mp3.downloader.lite.R;

public class PlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	//tag
	private static final String TAG = PlayerService.class.getSimpleName();
	//action to receive along intent
	public static final String EXTRA_ACTION = "PlayerService.action";
	public static final String EXTRA_SONGITEM = "PlayerService.SongItem";
	public static final String EXTRA_POSITION_IN_LIST = "PlayerService.pos_in_list";
	public static final String EXTRA_RECEIVER = "PlayerService.receiver";
	//play action, not play before, play first time
	public static final int ACTION_PLAY = 0;
	public static final int ACTION_PAUSE = 1;
	//result receive back
	public static final int _SERVICE_RESULT = 1985;
	public static final int RESULT_PLAY = 0;
	public static final int RESULT_ERROR = 1;
	public static final int RESULT_STOP = 2;
	public static final int RESULT_PLAY_PROGRESS = 3;
	public static final String EXTRA_PLAY_RESULT = "PlayerService.result";
	public static final String EXTRA_PLAY_PROGRESS_RESULT = "PlayerService.result.progress";
	//others
	public static final int _NOTIFICATION_ID = 1337;
	private NotificationManager notifManager;
	private Notification noti;
	private MediaPlayer mPlayer;
	private boolean mIsPlaying = false;
	private int length = 0;
	private boolean hasCreated = false;
	private SongItem mItem;
	private ResultReceiver receiver;
	private final Handler handler = new Handler();
	// reports the play progress to the receiver every second
	private Runnable sendUpdatesToUI = new Runnable() {
	     @Override
		 public void run() {
			// Runs on the main thread through the handler and reschedules itself every second.
			// Every path that stops playback must remove this callback.
			long curPos = mPlayer.getCurrentPosition();
			long totalLength = mPlayer.getDuration();
			// A duration of 0 would throw ArithmeticException here, and -1 would give a negative
			// percent.
			int percent = (int)((curPos*100)/totalLength);
			Log.d(TAG, "=== sendUpdatesToUI " + percent);
        	Bundle resultData = new Bundle();
        	resultData.putParcelable(EXTRA_SONGITEM, mItem);
            resultData.putInt(EXTRA_PLAY_RESULT, RESULT_PLAY_PROGRESS);
            resultData.putInt(EXTRA_PLAY_PROGRESS_RESULT, percent);
            receiver.send(_SERVICE_RESULT, resultData);
            //=> 1 second
			handler.postDelayed(this, 1000);
	     }
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
		mPlayer = new MediaPlayer();
		// get the notification manager
        notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

	@Override
	public void onDestroy() {
		// stop the progress loop and free the player
		handler.removeCallbacks(sendUpdatesToUI);
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onDestroy();
	}
 
    @Override
    public void onStart(Intent intent, int startId) {
    	if (intent == null)
    		return;
    	
    	//remove update ui thread before...
    	handler.removeCallbacks(sendUpdatesToUI);
    	
    	//get previous id for checking to start new or resume
    	int oldId = -1;
    	// The previous song's id decides whether to resume the current player or build a new one.
    	if (mItem != null)
    		oldId = mItem._id;
    	
		//get data from intent
		mItem = intent.getParcelableExtra(EXTRA_SONGITEM);
		int curPosInList = intent.getIntExtra(EXTRA_POSITION_IN_LIST, 0);
		receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		// An intent without an action is treated as pause.
		int action = intent.getIntExtra(EXTRA_ACTION, ACTION_PAUSE);
    	Bundle resultData = new Bundle();
    	resultData.putParcelable(EXTRA_SONGITEM, mItem);
    	resultData.putInt(PlayerService.EXTRA_POSITION_IN_LIST, curPosInList);
    	
		if (action == ACTION_PAUSE) {
			Log.d(TAG, "PlayerService: onHandleIntent() -> ACTION_PAUSE");
			// remove update progress if have
			handler.removeCallbacks(sendUpdatesToUI);
			//report
			resultData.putInt(EXTRA_PLAY_RESULT, RESULT_STOP);
	    	if (mPlayer != null) {
	    		mPlayer.pause();
	    		mIsPlaying = false;
	    	} else {
				Log.e(TAG, "Cannot understand why mPlayer=NULL when call ACTION_PAUSE");
	    	}
			//remove noti
			removeNotification();
		} else if (action == ACTION_PLAY) {
			Log.d(TAG, "PlayerService: onHandleIntent() -> ACTION_PLAY");
			boolean hasError = false;
			if (!StorageUtils.isSDCardPresent()) {
				hasError = true;
			} else {
				//check to recreate MediaPlayer; none is left after a failed preparation
				if (oldId != mItem._id || mPlayer == null) {
					//create or recreate MediaPlayer
					if (mPlayer != null) {
						Log.d(TAG, "Player exists. Now stop and recreate it.");
						// The old player is released before its replacement is created, so native
						// player resources are not leaked.
						mPlayer.stop();
						mPlayer.release();
						mPlayer = null;
					}
					mPlayer = new MediaPlayer();
					//set listeners
					mPlayer.setOnCompletionListener(this);
					mPlayer.setOnErrorListener(this);
					mPlayer.setOnPreparedListener(this);
					mPlayer.setOnSeekCompleteListener(this);
					String path = StorageUtils.FILE_ROOT;
					String fileName = mItem.getUniqueFilename();
					Log.d(TAG, "Play new song: " + path + fileName);
					try {
						mPlayer.setDataSource(path+fileName);
						// Preparation is synchronous, so onPrepared also fires. It and the code
						// below each replace the progress loop that the other posted, so one runs.
						mPlayer.prepare();
					} catch (IllegalArgumentException e1) {
						hasError = true;
						e1.printStackTrace();
					} catch (SecurityException e1) {
						hasError = true;
						e1.printStackTrace();
					} catch (IllegalStateException e1) {
						hasError = true;
						e1.printStackTrace();
					} catch (IOException e1) {
						hasError = true;
						e1.printStackTrace();
					}
					if (hasError) {
						// a player that could not be prepared is dropped, so the next request builds a new one
						mPlayer.release();
						mPlayer = null;
					}
				}
			}
			if (!hasError) {
				//play
				mPlayer.start();
				mIsPlaying = mPlayer.isPlaying();
				resultData.putInt(EXTRA_PLAY_RESULT, RESULT_PLAY);
				//start thread for get current play position
				handler.removeCallbacks(sendUpdatesToUI);
				handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
				//show noti
				showNotification(mItem);
			} else {
				//now can not play
				removeNotification();
				mIsPlaying = false;
				resultData.putInt(EXTRA_PLAY_RESULT, RESULT_ERROR);
			}
		}
		// Every handled intent gets exactly one reply carrying the result code. The receiver must
		// be present in every intent.
		receiver.send(_SERVICE_RESULT, resultData);
	}
	
	private void showNotification(SongItem item) {
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code.
		// SINGLE_TOP reuses the main activity if it is already on top.
		PendingIntent pendingResultIntent = PendingIntent.getActivity(this, _NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setOngoing(true)
        .setContentIntent(pendingResultIntent)
        .setTicker(item._name + ", " + item._singer + " - " + item._album)
        .setLargeIcon(bitmap)
        .setSmallIcon(R.drawable.ic_launcher_small)
        .setContentTitle(item._name)
        .setContentText(item._singer + " - " + item._album);
		notifManager.notify(_NOTIFICATION_ID, builder.build());
	}
	
	private void removeNotification() {
		//remove noti
		notifManager.cancel(_NOTIFICATION_ID);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError @what=" + what + " @extra=" + extra);
		// cancel notification
		removeNotification();
		// Returning false makes MediaPlayer also call onCompletion, which stops the progress loop.
		return false;
	}
 
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion");
		// remove update progress if have
		handler.removeCallbacks(sendUpdatesToUI);
		// cancel notification
		removeNotification();
	}
 
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d(TAG, "onSeekComplete");
		// The notification is removed after any seek completes, even while playback continues.
		removeNotification();
	}
 
	@Override
	public void onPrepared(MediaPlayer mp) {
		// media player ready
		Log.d(TAG, "onPrepared");
		Log.d(TAG, "Start sendUpdatesToUI in next 1 second");
		//start thread for get current play position
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
		//show noti
		showNotification(mItem);
	}
 }
