/*
 * Feeds search results, as SongItem entries, to a list view with the search_detail layout, caching
 * the found views in a tagged ViewHolder. Rows whose _hasView is 1 are drawn in gray and all
 * others in black. updateAdapter swaps the list and redraws.
 */
package com.dorberix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

import mp3.downloader.lite.R;

public class SearchAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<SongItem> mSongItem;

	public SearchAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public SearchAdapter(Context context, ArrayList<SongItem> songItem) {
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
		// Equal duplicates map to the first one's position.
		return mSongItem.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated and tagged with a holder; recycled rows reuse that tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_detail, null);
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
		// Both branches set all four colors because a recycled row keeps the color of the item it
		// showed before; only the exact value 1 grays a row.
		if (mCurentItem._hasView == 1) {
			holder.text_tittle.setTextColor(Color.GRAY);
			holder.text_singer.setTextColor(Color.GRAY);
			holder.text_size.setTextColor(Color.GRAY);
			holder.text_size_tit.setTextColor(Color.GRAY);
		} else {
			holder.text_tittle.setTextColor(Color.BLACK);
			holder.text_singer.setTextColor(Color.BLACK);
			holder.text_size.setTextColor(Color.BLACK);
			holder.text_size_tit.setTextColor(Color.BLACK);
		}
		holder.text_tittle.setText(mCurentItem._name);
		holder.text_size.setText(mCurentItem._sizeMB);
		// An empty album gives just the singer, else "singer - album".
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
