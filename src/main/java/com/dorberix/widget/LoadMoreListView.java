/*
 * A ListView that is its own scroll listener: when the last row comes into view, it adds a
 * ProgressBar footer and calls the load-more listener once. Two flags gate that trigger.
 * mIsLoadingMore blocks repeats until onLoadMoreComplete, and mHasNoMore stops loading after the
 * last page. startNewLoadMore clears both flags and the footer, so a fresh list can page again.
 */
package com.dorberix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list that asks its listener for more rows once the user scrolls to the last one, showing a
 * progress footer until the load completes.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener mOnLoadMoreListener;
	private final View mFooter;
	private boolean mIsLoadingMore = false;
	private boolean mHasNoMore = false;

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new ProgressBar(context);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 30 rows, first visible 25 and 5 visible, 25 + 5 >= 30 fires the load; an
		// empty list (total 0) never fires, and a null listener means no footer is ever added.
		if (mOnLoadMoreListener != null && !mIsLoadingMore && !mHasNoMore && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoadingMore = true;
			// The footer is added as not selectable, and it stays until onLoadMoreComplete or
			// startNewLoadMore removes it.
			addFooterView(mFooter, null, false);
			mOnLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onLoadMoreComplete(int currentPage, int totalPage) {
		removeFooterView(mFooter);
		mIsLoadingMore = false;
		// Example: page 3 of 3 sets mHasNoMore, so later scrolls to the end load nothing; page 2
		// of 3 leaves loading open.
		mHasNoMore = currentPage >= totalPage;
	}

	public void startNewLoadMore() {
		removeFooterView(mFooter);
		mIsLoadingMore = false;
		mHasNoMore = false;
	}
}
