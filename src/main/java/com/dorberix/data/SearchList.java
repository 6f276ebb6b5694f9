/*
 * Holds the results of one keyword search, gathered page by page, together with paging and filter
 * settings.
 */
package com.dorberix.data;

import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

public class SearchList {
	public String mKeyword = "";
	
	public ArrayList<SongItem> mSongList = new ArrayList<SongItem>();
	
	/** 当前{ @link #mSongList }的最后一个页号 **/
	public int mCurrentPage = 1;
	
	public int mTotalPage = 1;

	public int mFilterBitrate = 0;
	
	public int mFilterDuration = 0;

	/**
	 * Appends the other list's songs and takes its total page count; the keyword, current page and
	 * filters stay as they are.
	 */
	public void cloneResult(SearchList searchList) {
		if (searchList != null) {
			this.mSongList.addAll(searchList.mSongList);
			this.mTotalPage = searchList.mTotalPage;
		}
	}
	
	public void setSearchInput(String keyword) {
		this.mKeyword = keyword;
	}
	
	public void addSongItem(SongItem item) {
		mSongList.add(item);
	}
}
