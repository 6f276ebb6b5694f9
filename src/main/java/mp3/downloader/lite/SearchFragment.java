/*
 * Runs a song search screen: a typed keyword is fetched and parsed on a background thread, and the
 * main-thread Handler applies the resulting page to the list adapter. Scrolling to the end of the
 * list requests further pages of the same keyword until the total page count is reached. Tapping a
 * song either starts its download at once or first fetches its download page on a background
 * thread to extract a direct link. The worker runnables exchange data through shared fields
 * (mSearchUrl, mSearchListTempResult, mItemToDownload), so each field must be set before its
 * thread starts. The hosting activity must implement OnSearchChangeListener, which is told of each
 * new download.
 */
package mp3.downloader.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;
import com.dorberix.adapter.SearchAdapter;
import com.dorberix.data.DbManager;
import com.dorberix.data.SearchList;
import com.dorberix.net.ParsingUtils;
import com.dorberix.net.UrlBuilder;
import com.dorberix.widget.LoadMoreListView;
import com.galdetec.download.services.SongItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class SearchFragment extends Fragment implements IBaseFragment {

	private static final String TAG = SearchFragment.class.getSimpleName();

	private static final String KEY_POSITION = "ContentFragment:Position";

	/**
	 * Bound to the looper of the thread that constructs the fragment; the worker runnables post
	 * their follow-up steps through it so adapter and view updates run on that thread, not on the
	 * worker.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set by newInstance and carried across recreation through KEY_POSITION in the saved-state
	 * bundle; nothing else here reads it.
	 */
	private int mPosition;

	private EditText mEdtSearch;
	private Button mBtnClear, mBtnSearch;

	private ProgressDialog mDialog;

	private LoadMoreListView mListView;
	private TextView mEmptyView;
	private SearchAdapter mAdapter;

	/**
	 * mSearchListResult accumulates the current search (keyword, current and total page, songs);
	 * mSearchListTempResult carries one parsed page from mSearchTask to mAfterSearchTask.
	 */
	private SearchList mSearchListResult, mSearchListTempResult;
	/**
	 * The URL that mSearchTask fetches; onSearch and onLoadMore write it before starting the
	 * thread, because the runnable reads it only when it runs.
	 */
	private String mSearchUrl = "";

	private OnSearchChangeListener mCallback;

	/**
	 * The last tapped song; mGetDirectLink reads its window URL and writes the direct link back
	 * into this same object, which mAfterGetDirectLink then hands to onStartDownload.
	 */
	private SongItem mItemToDownload;

	public static SearchFragment newInstance(int position) {
		SearchFragment f = new SearchFragment();
		// The position goes on the field, not in fragment arguments, so after recreation only
		// onSaveInstanceState and onCreate preserve it.
		f.mPosition = position;
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host does not implement the listener, rethrowing with the activity
		// named; onStartDownload calls mCallback without a check.
		try {
			mCallback = (OnSearchChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSearchChangeListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The containsKey test keeps the value from newInstance when there is no saved state, as
		// on first creation.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			mPosition = savedInstanceState.getInt(KEY_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, mPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the search layout.
		View v = org.holoeverywhere.LayoutInflater.from(getActivity()).inflate(R.layout.search_main, container, false);
		mEdtSearch = (EditText) v.findViewById(R.id.edt_search);
		mBtnClear = (Button) v.findViewById(R.id.btn_clear);
		mBtnSearch = (Button) v.findViewById(R.id.btn_search);
		// default
		mEdtSearch.setText("");
		// Both buttons start disabled; mTextWatcher enables them only once the field holds
		// non-blank text.
		mBtnClear.setEnabled(false);
		mBtnSearch.setEnabled(false);
		// listeners
		mBtnClear.setOnClickListener(mClearListener);
		mBtnSearch.setOnClickListener(mSearchListener);
		mEdtSearch.addTextChangedListener(mTextWatcher);
		mEdtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the keyboard's search action runs onSearch and reports the event handled;
				// any other action returns false so default handling continues.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					onSearch();
					result = true;
					break;
				default:
					break;
				}
				return result;
			}
		});
		// create dialog
		mDialog = new ProgressDialog(getActivity());
		// One dialog serves both searching and link lookup, so its message is set again before
		// each show.
		mDialog.setCancelable(true);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Searching...");
		// search data
		mSearchListResult = new SearchList();
		// set up listview
		mAdapter = new SearchAdapter(getActivity());
		mListView = (LoadMoreListView) v.findViewById(R.id.listview);
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		mEmptyView.setVisibility(View.GONE);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				closeKeyboard();
				mItemToDownload = mAdapter.getItem(position);
				// A tapped row downloads directly only when it is marked viewed and already has a
				// direct link; otherwise the link is fetched first. For example, first tap:
				// _hasView 0, fetch starts, _hasView becomes 1; a second tap before the link
				// arrives still finds _urlDownloadDirect empty and fetches again.
				if (mItemToDownload._hasView == 1 && !TextUtils.isEmpty(mItemToDownload._urlDownloadDirect)) {
					onStartDownload(mItemToDownload);
				} else {
					Log.d(TAG, "Download: " + mItemToDownload._urlDownloadWindow);
					mDialog.setMessage("Get direct link...");
					if (!mDialog.isShowing()) {
						mDialog.show();
					}

					new Thread(mGetDirectLink).start();

					mItemToDownload._hasView = 1;
					// Refreshes the list after the row's _hasView flag changes.
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Pages are 1-based and bounded by mTotalPage; mCurrentPage is advanced before the
				// fetch, so the new URL asks for the next page of the keyword that was searched.
				if (mSearchListResult.mCurrentPage < mSearchListResult.mTotalPage) {
					mSearchListResult.mCurrentPage++;
					String keyword = mSearchListResult.mKeyword;
					mSearchUrl = UrlBuilder.buildSearchListUrl(keyword, mSearchListResult.mCurrentPage);

					new Thread(mSearchTask).start();
				} else {
					Log.d(TAG, "There is only " + mSearchListResult.mTotalPage + " pages. Stop LOADMORE");
				}
			}
		});
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener mClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEdtSearch.setText("");
			mBtnSearch.setEnabled(false);
			// The keyboard request is posted on the field with a 50 ms delay rather than made
			// inline, after the text has been cleared.
			mEdtSearch.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(mEdtSearch, 0);
				}
			}, 50);
		}
	};

	private void onSearch() {
		// The keyword is trimmed, so blank input such as three spaces clears the field and shows
		// an alert instead of searching.
		String keyword = mEdtSearch.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			mEdtSearch.setText("");
			Crouton.makeText(getActivity(), "You provide an invalid keyword. Please try again", Style.ALERT).show();
		} else {
			// A new search resets load-more state, scrolls to the top and replaces the accumulated
			// result with a fresh SearchList seeded with the keyword, so paging restarts from
			// SearchList's initial page; the dialog shows only when that page is 1.
			mListView.startNewLoadMore();
			mListView.setSelection(0);
			mSearchListResult = new SearchList();
			mSearchListResult.setSearchInput(keyword);
			closeKeyboard();
			mSearchUrl = UrlBuilder.buildSearchListUrl(keyword, mSearchListResult.mCurrentPage);
			mDialog.setMessage("Searching...");
			if (!mDialog.isShowing() && mSearchListResult.mCurrentPage == 1) {
				mDialog.show();
			}
			// Drops the previous page's parse before the new fetch starts.
			mSearchListTempResult = null;
			new Thread(mSearchTask).start();
		}
	}

	private View.OnClickListener mSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSearch();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both buttons follow whether the trimmed text is empty: "  " disables them, " a"
			// enables them.
			String keyword = s.toString().trim();
			if (TextUtils.isEmpty(keyword)) {
				mBtnClear.setEnabled(false);
				mBtnSearch.setEnabled(false);
			} else {
				mBtnClear.setEnabled(true);
				mBtnSearch.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	// ***********************************
	// TASK
	// ***********************************

	private Runnable mSearchTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "SearchTask @url=" + mSearchUrl);
			// Sends a desktop browser user agent and an HTML accept header, asks for gzip and has
			// the library decompress the body.
			HttpRequest request = HttpRequest.get(mSearchUrl);
			request.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
			request.accept(
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			request.acceptGzipEncoding().uncompress(true);
			String response = "";
			try {
				response = request.body();
			} catch (HttpRequest.HttpRequestException e) {
				// an unreachable site reads as a page without songs
				e.printStackTrace();
			}
			// parsing
			mSearchListTempResult = ParsingUtils.parseSearchList(response);
			mHandler.post(mAfterSearchTask);
		}
	};
	private Runnable mAfterSearchTask = new Runnable() {
		@Override
		public void run() {
			// Only on the first page is the field rewritten with its trimmed text and the cursor
			// put at the end; later pages leave the user's typing untouched.
			if (mSearchListResult.mCurrentPage == 1) {
				String keyword = mEdtSearch.getText().toString().trim();
				mEdtSearch.setText(keyword);
				mEdtSearch.setSelection(keyword.length());
			}

			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// cloneResult folds the fetched page into mSearchListResult; the adapter then receives
			// its whole song list, and the empty view shows only when that list has zero items.
			mSearchListResult.cloneResult(mSearchListTempResult);
			mAdapter.updateAdapter(mSearchListResult.mSongList);
			if (mSearchListResult.mSongList.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
			// Reports the current and total page back to the list so it can finish the load-more
			// cycle.
			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);
			Log.d(TAG, "SearchList: there is " + mSearchListResult.mSongList.size() + " items");
		}
	};

	/**
	 * Performs the same fetch, parse and apply sequence as mSearchTask and mAfterSearchTask, but
	 * takes the URL as params[0] and applies the result in onPostExecute on the main thread.
	 */
	class SearchTask extends AsyncTask<String, Void, SearchList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.setMessage("Loading...");
			if (!mDialog.isShowing() && mSearchListResult.mCurrentPage == 1) {
				mDialog.show();
			}
		}

		@Override
		protected SearchList doInBackground(String... params) {
			SearchList result = null;
			// If already cancelled, no request is made and null is returned.
			if (!isCancelled()) {
				String url = params[0];
				Log.d(TAG, "SearchTask @url=" + url);
				HttpRequest request = HttpRequest.get(url);
				request.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:17.0) Gecko/20100101 Firefox/17.0");
				request.accept("text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				request.acceptGzipEncoding().uncompress(true);
				String response = "";
				try {
					response = request.body();
				} catch (HttpRequest.HttpRequestException e) {
					// an unreachable site reads as a page without songs
					e.printStackTrace();
				}
				result = ParsingUtils.parseSearchList(response);
			}
			return result;
		}

		@Override
		protected void onPostExecute(SearchList result) {
			super.onPostExecute(result);

			// Unlike mAfterSearchTask, this rewrites the field after every page, not only the
			// first.
			String keyword = mEdtSearch.getText().toString().trim();
			mEdtSearch.setText(keyword);
			mEdtSearch.setSelection(keyword.length());

			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mSearchListResult.cloneResult(result);
			mAdapter.updateAdapter(mSearchListResult.mSongList);
			if (mSearchListResult.mSongList.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);
			Log.d(TAG, "SearchList: there is " + mSearchListResult.mSongList.size() + " items");
		}

		@Override
		protected void onCancelled() {
			// Cancellation steps the page counter back by one, e.g. 3 to 2, and reports that to
			// the list.
			mSearchListResult.mCurrentPage--;
			mListView.onLoadMoreComplete(mSearchListResult.mCurrentPage, mSearchListResult.mTotalPage);
		}
	}

	private Runnable mGetDirectLink = new Runnable() {
		@Override
		public void run() {
			// Fetches the item's download window page and stores whatever link the parser
			// extracts, even an empty one; onStartDownload then shows its alert for an empty link.
			String url = mItemToDownload._urlDownloadWindow;
			String response = "";
			try {
				response = HttpRequest.get(url).body();
			} catch (HttpRequest.HttpRequestException e) {
				// an unreachable page has no link, so the download is refused with its alert
				e.printStackTrace();
			}
			String directLink = ParsingUtils.parseDirectDownloadLink(response);
			mItemToDownload._urlDownloadDirect = directLink;
			mHandler.post(mAfterGetDirectLink);
		}
	};

	final Runnable mAfterGetDirectLink = new Runnable() {
		@Override
		public void run() {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			onStartDownload(mItemToDownload);
		}
	};

	private void onStartDownload(SongItem result) {
		// A download starts only with a non-empty direct link and when no item in DbManager's
		// downloading list has the same _id; a match only shows a confirmation message.
		if (result != null && !TextUtils.isEmpty(result._urlDownloadDirect)) {
			// check validation
			boolean isSongInQueue = false;
			final ArrayList<SongItem> songsInDownload = DbManager.getInstance(getActivity()).getDownloadingItemList();
			for (final SongItem item : songsInDownload) {
				if (item._id == result._id) {
					isSongInQueue = true;
					break;
				}
			}
			if (isSongInQueue) {
				// Existing messages are cleared first so repeated taps on a queued song do not
				// stack notices.
				Crouton.clearCroutonsForActivity(getActivity());
				Crouton.makeText(getActivity(), "\"" + result._name + "\" is in download queue. Please wait...",
						Style.CONFIRM).show();
			} else {
				// start download
				Log.d(TAG, "Start download MP3: " + result._urlDownloadDirect);
				Crouton.makeText(getActivity(), "Start downloading \"" + result._name + "\" (" + result._singer + " - "
						+ result._album + ")", Style.INFO).show();
				// The item is stamped with the current time, stored with insertOrReplaceItem,
				// reported to the host, then sent to the download service in an intent limited to
				// this app's package with the item under "item".
				result._date = System.currentTimeMillis();
				DbManager.getInstance(getActivity()).insertOrReplaceItem(result);
				mCallback.onNewSongDownload(result);
				Intent downloadIntent = new Intent("com.galdetec.download.services.IDownloadService");
				downloadIntent.setPackage(getActivity().getPackageName());
				downloadIntent.putExtra("type", 6);
				downloadIntent.putExtra("item", result);
				getActivity().startService(downloadIntent);
			}
		} else {
			Crouton.makeText(getActivity(), "Canot get direct download link for \"" + result._name + "\". Please try others song.",
					Style.ALERT).show();
		}
	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onReset() {

	}

	public interface OnSearchChangeListener {
		public void onNewSongDownload(SongItem result);

		public void onSearchChange();
	}

	/**
	 * Hides the soft keyboard using the token of the window's focused view; any exception, such as
	 * a null from getCurrentFocus when nothing has focus, is printed and ignored.
	 */
	public void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
