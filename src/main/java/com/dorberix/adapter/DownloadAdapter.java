/*
 * Feeds a list of SongItem downloads to an Android list view, one download_detail row per item.
 * DownloadViewHolder fills each row. The row's cancel, delete, restart and done buttons report
 * that row's item to the OnDownloadAdapterChange listener given to setAdapterChangeListener.
 * updateAdapter swaps the whole list and asks the view to redraw.
 */
package com.dorberix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

import mp3.downloader.lite.R;

public class DownloadAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<SongItem> mSongItem;
	private OnDownloadAdapterChange mCallback;

	public DownloadAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public DownloadAdapter(Context context, ArrayList<SongItem> songItem) {
		mInflater = LayoutInflater.from(context);
		mSongItem = songItem;
	}

	public void setAdapterChangeListener(OnDownloadAdapterChange callback) {
		mCallback = callback;
	}

	@Override
	public int getCount() {
		// A null list, as left by the one-argument constructor, counts as empty, so the view draws
		// no rows.
		return (mSongItem != null) ? mSongItem.size() : 0;
	}

	public void updateAdapter(ArrayList<SongItem> songItem) {
		mSongItem = songItem;
		notifyDataSetChanged();
	}

	@Override
	public SongItem getItem(int position) {
		return mSongItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf finds the first equal element, so for equal duplicates the id is the earlier
		// position; otherwise it equals position.
		return mSongItem.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.download_detail, null);
		}
		// The tag holds the item id rather than a holder, so the views are looked up again on
		// every call, recycled rows included.
		DownloadViewHolder holder = new DownloadViewHolder();
		holder.inflaterFromParent(convertView);

		if (position < mSongItem.size()) {
			final SongItem mCurentItem = mSongItem.get(position);
			convertView.setTag(mCurentItem._id);

			holder.setData(mCurentItem);

			// The listeners capture this row's item and are replaced on each bind, so a recycled
			// row never reports the item it showed before.
			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onCancelDownload(mCurentItem);
				}
			});
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onDeleteDownload(mCurentItem);
				}
			});
			holder.btnRestart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onStartDownload(mCurentItem);
				}
			});
			holder.btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onDoneDownload(mCurentItem);
				}
			});
		}
		return convertView;
	}

	public interface OnDownloadAdapterChange {
		public void onCancelDownload(SongItem songItem);

		public void onDeleteDownload(SongItem songItem);

		public void onStartDownload(SongItem songItem);

		public void onDoneDownload(SongItem songItem);
	}
}
