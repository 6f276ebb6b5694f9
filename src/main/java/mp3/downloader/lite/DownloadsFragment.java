package mp3.downloader.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorberix.adapter.DownloadAdapter;
import com.dorberix.adapter.DownloadViewHolder;
import com.dorberix.data.DbManager;
import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

import org.holoeverywhere.widget.ListView;

/**
 * Fragment listing the items still downloading; it relays start, done, cancel and delete actions
 * to the database, the download service and the list view.
 */
public class DownloadsFragment extends Fragment implements IBaseFragment {

	/**
	 * Bundle key for the fragment position; LibraryFragment uses the same key string.
	 */
	private static final String KEY_POSITION = "ContentFragment:Position";
	private static final String TAG = DownloadsFragment.class.getSimpleName();
	/*********************************/
	private int mFragmentPosition;
	
	private DownloadAdapter mAdapter;
	private ListView mListview;
	private ArrayList<SongItem> mSongList;
	private OnDownloadsChangeListener mCallback;
	
	public interface OnDownloadsChangeListener{
		public void onDownloadsChange();
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		
		// This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            	// The host activity must implement OnDownloadsChangeListener, otherwise attaching
            	// throws ClassCastException.
            	mCallback = (OnDownloadsChangeListener) activity;
        	} catch (ClassCastException e) {
        		throw new ClassCastException(activity.toString() + " must implement OnDownloadsChangeListener");
        	}
	}

	/**
	 * The position is kept only in a field, so onSaveInstanceState and onCreate carry it over
	 * re-creation.
	 */
	public static DownloadsFragment newInstance(int position) {
		DownloadsFragment contentFragment = new DownloadsFragment();
		contentFragment.mFragmentPosition = position;
		return contentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_POSITION)) {
				mFragmentPosition = savedInstanceState.getInt(KEY_POSITION);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mFragmentPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = org.holoeverywhere.LayoutInflater.from(getActivity()).inflate(R.layout.downloads_main, container, false);
		
		mListview = (ListView) v.findViewById(R.id.lvDownloads);
		mListview.setEmptyView(v.findViewById(android.R.id.empty));
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list loaded here is shared with the adapter and changed in place by the callbacks
		// below.
		mSongList =  DbManager.getInstance(getActivity()).getDownloadingItemList();
		mAdapter = new DownloadAdapter(getActivity(), mSongList);
		mAdapter.setAdapterChangeListener(new DownloadAdapter.OnDownloadAdapterChange(){
			/**
			 * Send a download intent to download service
			 * 
			 * @param item
			 */
			public void onStartDownload(SongItem item){
				// A restarted item begins again from progress 0, and the row is stored before the
				// service is asked to download it.
				item._progress = 0;
				// add this file to the list
				DbManager.getInstance(getActivity()).insertOrReplaceItem(item);
				
				// send this item to be downloaded
				Intent service = new Intent("com.galdetec.download.services.IDownloadService");// use IDownloadService
				service.setPackage(getActivity().getPackageName());
				// Type 6 asks the download service to start a download; type 4 below asks it to
				// cancel.
				service.putExtra("type", 6);
				service.putExtra("item", item);// put song item
				getActivity().startService(service);
				
				// Refreshes the visible row at once rather than waiting for the service to report
				// progress.
				updateSongItem(item);
			}
			
			public void onDoneDownload(SongItem item){
				// Progress 101 marks a finished download, one past the 0 to 100 range; cancel uses
				// -1.
				item._progress = 101;
				// update object in DB
				DbManager.getInstance(getActivity()).updateItemProgresss(item);
				
				// remove done item from list and update Adapter -> listview
				int pos = -1;
				// The loop keeps going after a match and removes by index, so an entry right after
				// a removed one is skipped; pos ends as the last matching index.
				for(int i=0; i<mSongList.size();i++){
					if(mSongList.get(i)._id == item._id){
						mSongList.remove(i);
						pos = i;
					}
				}
				// pos stays -1 when the item is not in the list, and then nothing is animated.
				if(pos > -1){
					removeRowWithAnim(pos);
				}
			}
			
			/**
			 * Call to cancel a current download action
			 * @param item
			 */
			public void onCancelDownload(SongItem item){
				item._progress = -1;
				// update object in DB
				DbManager.getInstance(getActivity()).updateItemProgresss(item);
				
				// send this item to be cancelled
				Intent service = new Intent("com.galdetec.download.services.IDownloadService");// use IDownloadService
				service.setPackage(getActivity().getPackageName());
				service.putExtra("type", 4);
				service.putExtra("item", item);// put song item
				getActivity().startService(service);
			}
			
			/**
			 * Remove an item from the DB and from the list
			 * @param item
			 */
			public void onDeleteDownload(SongItem item){
				
				// remove item from DB
				DbManager.getInstance(getActivity()).deleteItem(item);
				
				// remove item from the list and slide it off (notify datachanged)
				int pos = -1;
				// Same removal as in onDoneDownload: the last matching index is kept and pos stays
				// -1 when there is no match.
				for(int i=0; i<mSongList.size();i++){
					if(mSongList.get(i)._id == item._id){
						mSongList.remove(i);
						pos = i;
					}
				}
				if(pos > -1){
					removeRowWithAnim(pos);
				}
			}
		});
		
		mListview.setAdapter(mAdapter);
	}	
	
	/**
	 * This will execute a slide off animation and then notify the data has been changed
	 */
	private void removeRowWithAnim(final int row){	
		// child views are indexed from the first visible row
		View curView = mListview.getChildAt(row - mListview.getFirstVisiblePosition());
		// getChildAt returns null when the row is scrolled off screen; then the adapter is
		// refreshed without animation.
		if(curView!=null){			
			Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
			// The slide lasts 500 ms, and the adapter is refreshed only when it ends, so the row
			// stays in place while it slides.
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
	            	// notify the adapter
	                   mAdapter.updateAdapter(mSongList);		                   
	            }
	        });
		} else {
			// row is not on screen, just notify the adapter
			mAdapter.updateAdapter(mSongList);
		}
	}

	@Override
	public void onUpdate() {
		
	}

	@Override
	public void onReset() {

	}
	
	/**
	 * Add this item to downloading list
	 * @param item
	 */
	public void addNewDownloadItem(SongItem item){
		Log.d(TAG, "addNewDownloadItem @name=" + item._name + " : " + item._sizeMB);
		// New downloads go at the top of the list. This needs onActivityCreated to have run first,
		// or mSongList is null.
		mSongList.add(0, item);
		// update the adapter
		mAdapter.updateAdapter(mSongList);
	}

	/**
	 * Update status of this item in the listview. If the item is out of screen, update data in the list (array list)
	 * @param item
	 */
	public void updateSongItem(SongItem item){
		
		if(item != null){
			// Rows are looked up by a view tag equal to the item id, so only a row on screen is
			// found.
			View curView = mListview.findViewWithTag(item._id);
			
			DownloadViewHolder holder = new DownloadViewHolder();
			
			// When no row view is found the screen is left as it is, but the list entry is still
			// replaced below.
			if(holder.inflaterFromParent(curView)){
				holder.setData(item);
			} else {
				Log.d(TAG, "Cannot update song @name=" + item._name + " (" + item._sizeMB + ")");
			}
			
			// update data in list
			for(int i=0; i<mSongList.size(); i++){
				if(mSongList.get(i)._id == item._id){
					mSongList.set(i, item);
					break;
				}
			}
			
		}
	}
}
