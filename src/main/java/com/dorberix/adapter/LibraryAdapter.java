/*
 * Feeds a list of SongItem entries to a list view using the library_detail layout, showing title,
 * size and singer/album for each. The found views are cached in a ViewHolder stored as the row's
 * tag, so recycled rows skip the lookups. updateAdapter swaps the list and triggers a redraw.
 */
package com.dorberix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

import mp3.downloader.lite.R;

public class LibraryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<SongItem> mSongItem;

	public LibraryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public LibraryAdapter(Context context, ArrayList<SongItem> songItem) {
		mInflater = LayoutInflater.from(context);
		mSongItem = songItem;
	}

	@Override
	public int getCount() {
		// A null list, as left by the one-argument constructor, counts as empty.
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
		// For equal duplicate items this yields the first one's position.
		return mSongItem.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new rows are inflated and tagged. A recycled row must carry a ViewHolder tag, which
		// holds as long as every row comes from this method.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.library_detail, null);
			holder = new ViewHolder();
			holder.text_tittle = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.text_singer = (TextView) convertView
					.findViewById(R.id.tv_singer);
			holder.text_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.text_size_tit = (TextView) convertView.findViewById(R.id.tv_size_tit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SongItem mCurentItem = mSongItem.get(position);
		holder.text_tittle.setText(mCurentItem._name);
		holder.text_size.setText(mCurentItem._sizeMB);
		// Shows just the singer when the album is empty, else "singer - album".
		if (TextUtils.isEmpty(mCurentItem._album))
			holder.text_singer.setText(mCurentItem._singer);
		else
			holder.text_singer.setText(mCurentItem._singer + " - "
					+ mCurentItem._album);

		return convertView;
	}

	static class ViewHolder {
		TextView text_size;
		TextView text_size_tit;
		TextView text_tittle;
		TextView text_singer;
	}

}
