package mp3.downloader.lite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dorberix.adapter.LibraryAdapter;
import com.dorberix.data.DbManager;
import com.dorberix.player.PlayerService;
import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;

/**
 * Fragment listing finished downloads, with a player bar showing the current song, a play/pause
 * button and a progress bar.
 */
public class LibraryFragment extends Fragment implements IBaseFragment {

	private static final String KEY_POSITION = "ContentFragment:Position";

	private int mPosition;
	private LibraryAdapter mAdapter;
	private ArrayList<SongItem> mSongList;
	private OnLibraryChangeListener mCallback;
	
	private LinearLayout mLayout;
	private ListView mListView;	
	private ImageButton mBtnPlay;
	private TextView mTvTitle;
	private TextView mTvSingerAlbum;
	private SeekBar mSeekbar;
	
	private Handler mHandler;
	// for tracking playing status
	private boolean mIsPlaying = false;
	/**
	 * Progress bar value saved when a stop is requested.
	 */
	private int mProgress = 0;
	private SongItem mPlayingItem = null;
	/**
	 * -1 means no song is selected.
	 */
	private int mPlayingPosition = -1;	
	
	public interface OnLibraryChangeListener{
		public void onLibraryChange();
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		
		// This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
        	// The host activity must implement OnLibraryChangeListener, otherwise attaching throws
        	// ClassCastException.
        	mCallback = (OnLibraryChangeListener) activity;
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement OnLibraryChangeListener");
    	}
	}

	public static LibraryFragment newInstance(int position) {
		LibraryFragment contentFragment = new LibraryFragment();
		contentFragment.mPosition = position;
		return contentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here so the delayed scroll posted in onCreateView runs on the main thread.
		mHandler = new Handler();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_POSITION)) {
				mPosition = savedInstanceState.getInt(KEY_POSITION);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = org.holoeverywhere.LayoutInflater.from(getActivity()).inflate(R.layout.library_main, container, false);

		// create adapter
		mAdapter = new LibraryAdapter(getActivity());
		
		// set up list view
		mListView = (ListView) v.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(v.findViewById(android.R.id.empty));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// mPlayingPosition is set before the service answers, so a scroll uses the clicked
				// row even if playback later fails.
				startPlayService(mSongList.get(position), position);
				mPlayingPosition = position;
				
			}
		});
		mListView.setOnItemLongClickListener(mLvLongClick);
		
		mBtnPlay = (ImageButton) v.findViewById(R.id.button_play);
		mBtnPlay.setOnClickListener(mPlayListener);
		mTvTitle = (TextView) v.findViewById(R.id.textView1);
		mTvSingerAlbum = (TextView) v.findViewById(R.id.textView2);
		// Before any playback mPlayingItem is null, so the player bar shows "-".
		updateSongInfo(mPlayingItem);
		
		mSeekbar = (SeekBar) v.findViewById(R.id.progressBar1);
		updateSongProgress(0);
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  
			  // Progress value at the start of a touch, used to undo drags by the user.
			  int originalProgress;
			  
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
			  }
			  
			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {
			    originalProgress = seekBar.getProgress();
			  }
			  
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			    // User drags are reset to the value held before the touch, so the bar only shows
			    // progress set by updateSongProgress and cannot seek.
			    if (fromUser) 
			    {
			      seekBar.setProgress(originalProgress);
			    }
			  }
			});
		
		mLayout = (LinearLayout) v.findViewById(R.id.layout_list);
		mLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// scroll listview to current position
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// With mPlayingPosition at -1 this scrolls to an invalid position.
						mListView.smoothScrollToPosition(mPlayingPosition);
					}
				}, 1000);
				
			}
		});
		
		return v;
	}
	
	/**
	 * Handle long click action
	 */
	private AdapterView.OnItemLongClickListener mLvLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {

			// Menu order follows the array resource: 0 play, 1 stop, 2 share, anything else
			// delete.
			final String[] itemMenu = getResources().getStringArray(R.array.library_item_menu);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setIcon(R.drawable.ic_launcher);
	    	builder.setTitle(mSongList.get(position)._name);
	    	builder.setItems(itemMenu, new DialogInterface.OnClickListener() {
	    	    @Override
	    		public void onClick(DialogInterface dialog, int item) {
	    	        if(item == 0){ // play
	    	        	startPlayService(mSongList.get(position), position);
	    	        } else if(item == 1){ // stop
	    	        	stopPlayService(mSongList.get(position), position);
	    	        } else if(item == 2){// share
	    	        	sendSongItem(position);
	    	        } else { // delete 
	    	        	deleteSongItem(position);
	    	        }
	    	    }
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	
	    	// Returning true consumes the long press, so no normal click follows it.
	    	return true;
		}
		
	};
	
	/**
	 * Handle play button action
	 */
	private View.OnClickListener mPlayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Play and stop act on the last item the service reported; onStartPlay and onStopPlay
			// set it.
			if(mPlayingItem != null){// if there is something to play
				if(!mIsPlaying){
					startPlayService(mPlayingItem, mPlayingPosition);
				} else {
					stopPlayService(mPlayingItem, mPlayingPosition);
				}
			} else {
				Crouton.makeText(getActivity(), "Please choose a song to play", Style.ALERT).show();
			}
		}
	};
	
	/**
	 * Start play service
	 * @param item
	 * @param position
	 */
	private void startPlayService(SongItem item, int position){
		Log.d("LibFragment", "Request to start play song @name=" + item._name);
		
		// execute player service to play
		Intent intent = new Intent(getActivity(), PlayerService.class);
		// Action 0 asks PlayerService to play; stopPlayService sends 1.
		intent.putExtra(PlayerService.EXTRA_ACTION, PlayerService.ACTION_PLAY);// start play request
		intent.putExtra(PlayerService.EXTRA_SONGITEM, item);
		intent.putExtra(PlayerService.EXTRA_POSITION_IN_LIST, position);// track playing position
		// Needs the host to be MainActivity; any other host throws ClassCastException. The
		// receiver lets the service call back to onStartPlay, onStopPlay or onPlayError.
		MainActivity.PlayerServiceReceiver receiver = ((MainActivity)getActivity()).getPlayerServiceReceiver();
		intent.putExtra(PlayerService.EXTRA_RECEIVER, receiver);// to send result back
		getActivity().startService(intent);		
	}
	
	/**
	 * Stop play service
	 * @param item
	 * @param position
	 */
	private void stopPlayService(SongItem item, int position){
		Log.d("LibFragment", "Request to stop play song @name=" + item._name);
		
		// execute player service to stop
		Intent intent = new Intent(getActivity(), PlayerService.class);
		// mProgress is saved before the stop request is sent.
		mProgress = mSeekbar.getProgress();
		intent.putExtra(PlayerService.EXTRA_ACTION, PlayerService.ACTION_PAUSE);// stop play request				
		intent.putExtra(PlayerService.EXTRA_SONGITEM, item);
		intent.putExtra(PlayerService.EXTRA_POSITION_IN_LIST, position);// track playing position
		MainActivity.PlayerServiceReceiver receiver = ((MainActivity)getActivity()).getPlayerServiceReceiver();
		intent.putExtra(PlayerService.EXTRA_RECEIVER, receiver);// to send result back
		getActivity().startService(intent);
	}
	
	/**
	 * Call back, notify from player service
	 * @param item
	 * @param position
	 */
	public void onStartPlay(SongItem item, int position){
		// Only these service callbacks change the playing state, not the requests that were sent.
		mIsPlaying = true;
		mPlayingItem = item;
		mPlayingPosition = position;
		updateSongInfo(item);
		updateButtonPlayState();
	}
	
	/**
	 * Call back, notify from player service
	 * @param item
	 * @param position
	 */
	public void onStopPlay(SongItem item, int position){
		mIsPlaying = false;
		mPlayingItem = item;
		mPlayingPosition = position;
		updateSongInfo(item);
		updateButtonPlayState();
	}
	
	/**
	 * Call back, notify from player service
	 * @param item
	 * @param position
	 */
	public void onPlayError(SongItem item, int position){
		Crouton.cancelAllCroutons();
		Crouton.makeText(getActivity(), "There is error when play \"" + item._name + "\"", Style.ALERT).show();

		mIsPlaying = false;
		// The selection is cleared, but the bar still shows the failed item because the item, not
		// null, goes to updateSongInfo.
		mPlayingItem = null;
		mPlayingPosition = -1;
		updateSongInfo(item);
		updateButtonPlayState();
	}
	
	/**
	 * Update song information on the UI
	 * 
	 * @param item the song, or null to clear the information
	 */
	private void updateSongInfo(SongItem item){
		if(item == null){
			mTvTitle.setText("-");
			mTvSingerAlbum.setText("-");
		} else {
			mTvTitle.setText(item._name);
			mTvSingerAlbum.setText(item._singer + " - " + item._album);
		}
	}
	
	/**
	 * Update the song progress when playing
	 * 
	 * @param pro
	 */
	public void updateSongProgress(int pro){
		mSeekbar.setProgress(pro);
	}

	/**
	 * Update the state of play button. When playing, show pause icon, otherwise show play icon
	 */
	private void updateButtonPlayState(){
		int res = mIsPlaying ? R.drawable.ic_pause : R.drawable.ic_play;
		mBtnPlay.setImageResource(res);
	}
	
	/**
	 * Send song item container song path
	 * @param pos
	 */
	private void sendSongItem(int pos){
		SongItem item = mSongList.get(pos);
		// Files are looked up under StorageUtils.FILE_ROOT by their unique filename; a missing
		// file only shows a notice.
		File file = new File(StorageUtils.FILE_ROOT, item.getUniqueFilename());
		if(!file.exists()){
			Crouton.makeText(getActivity(), "Sorry, \"" + item._name + "\" doesn't exist.", Style.ALERT).show();
		} else {
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_SUBJECT, item._name);
			share.putExtra(Intent.EXTRA_TEXT,
					item._name
					+ "\n" + item._singer + " - " + item._album
					+ "\n\n" + "\n\nSend from \"Mp3 Downloader\" app: " + "https://play.google.com/store/apps/details?id=com.dorberix");
			// The file is shared through a file URI made from its absolute path.
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getAbsolutePath()));
			startActivity(Intent.createChooser(share, "Send song..."));
		}
	}
	
	/**
	 * Delete the item from library
	 * @param pos
	 */
	private void deleteSongItem(final int pos){
		SongItem item = mSongList.get(pos);
		// The file, then the database row, is deleted before any animation runs.
		File file = new File(StorageUtils.FILE_ROOT, item.getUniqueFilename());
		// delete physically
		if(file.exists())
			file.delete();
		
		// delete from DB
		Crouton.cancelAllCroutons();
		Crouton.makeText(getActivity(), "\"" + item._name + "\" is deleted", Style.CONFIRM).show();
		DbManager.getInstance(getActivity()).deleteItem(item);
				
		// remove item from the list and slide it off
		// child views are indexed from the first visible row
		View curView = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());	
		// Only a row on screen is animated; when getChildAt gives null, the item stays in
		// mSongList and the list is not refreshed.
		if(curView!=null){			
			Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
			animation.setDuration(500);
			curView.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
	            @Override
	            public void onAnimationStart(Animation animation) {
	            }
	
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	            }
	
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	// remove this one and notify the adapter
	            	mSongList.remove(pos);		 	                   
	            	// the rows below move up, the playing one too
	            	if (pos < mPlayingPosition) {
	            		mPlayingPosition--;
	            	}
	            	mAdapter.updateAdapter(mSongList);
	               
	            }
	        });
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// fetch library data from DB and update to the Library frag
		mSongList = DbManager.getInstance(getActivity()).getCompletedDownloadItemList();
		mAdapter.updateAdapter(mSongList);
	}

	@Override
	public void onUpdate() {

		
	}

	@Override
	public void onReset() {

	}
	
	/**
	 * Notify a new download item finished downloading
	 * @param item
	 */
	public void onNewDownloadFinish(SongItem item){
		// Newly finished songs go at the top; positions of rows below shift by one, including the
		// saved mPlayingPosition.
		mSongList.add(0, item);
		if (mPlayingPosition >= 0) {
			mPlayingPosition++;
		}
		// update the adapter
		mAdapter.updateAdapter(mSongList);
	}

}
