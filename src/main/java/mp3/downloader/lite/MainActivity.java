/*
 * Hosts a tabbed pager of search, downloads and library fragments, and passes events from a
 * download service and a player service into those tabs. On creation it checks external storage
 * and, only if it is writable, builds the pager, sends the download service a start request and
 * registers a receiver for its broadcasts. Download broadcasts update the downloads tab, and
 * completions also update the library tab. Player results arrive through a ResultReceiver given to
 * the player service and go to the library tab. Tabs are fetched by pager position through
 * getFragment, so callers depend on search, downloads and library staying at positions 0, 1 and 2.
 */
package mp3.downloader.lite;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorberix.data.DbManager;
import com.dorberix.player.PlayerService;
import com.viewpagerindicator.TitlePageIndicator;
import com.galdetec.download.services.DownloadService;
import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class MainActivity extends SherlockFragmentActivity implements SearchFragment.OnSearchChangeListener,
DownloadsFragment.OnDownloadsChangeListener, LibraryFragment.OnLibraryChangeListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	public static final String URL_GOOGLE_PLAY_WEB_APP_PREFIX = "https://play.google.com/store/apps/details?id=";
	public static int REQUEST_CODE = 1;

	AlertDialog alert;
	Intent intent;
	PendingIntent pintent;
	int state;

	private ViewPager mPager;
	private ContentPagerAdapter mAdapter;
	private TitlePageIndicator mIndicator;

	/**
	 * Loaded from resources in setupViewPagerContent; getCount and getPageTitle read it, so the
	 * adapter must not be used before that method runs.
	 */
	private static String[] TAB_NAMES;

	/**
	 * Remembers the previously selected page so that leaving the search tab can close its
	 * keyboard.
	 */
	private int mCurrentPage = 0;
	/**
	 * Stays null when the storage check fails, which is why onDestroy checks it before
	 * unregistering.
	 */
	private DownloadServiceReceiver mReceiver;

	public class ContentPagerAdapter extends FragmentStatePagerAdapter {
		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "get Fragment " + position + " @title=" + getPageTitle(position));
			// Position 0 gives search and 1 gives downloads; every other position gives a library
			// fragment, so extra tab names would add more library tabs.
			return position == 0 ? SearchFragment.newInstance(position) : position == 1 ? DownloadsFragment
					.newInstance(position) : LibraryFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return TAB_NAMES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TAB_NAMES[position];
		}
	}

	public class DownloadServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);

		}

		/**
		 * A broadcast is ignored unless its action matches and the downloads tab can be obtained;
		 * a missing "type" extra defaults to -1, which matches no case.
		 */
		private void handleIntent(Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals(DownloadService.ACTION_BROADCAST)) {
					DownloadsFragment fragDownloads = (DownloadsFragment) getFragment(1);
					if (fragDownloads != null) {
						int type = intent.getIntExtra("type", -1);
						SongItem item = intent.getParcelableExtra("item");
						// Stays empty when no item is attached, and is only checked by the "added"
						// case before logging.
						String durl = "";
						if (item != null) {
							durl = item._urlDownloadDirect;
						}
						switch (type) {
						case 0: // progress
							// The long progress extra is narrowed to an int; unlike error and
							// completion, progress is only shown and is not written to the
							// database.
							int process = (int) intent.getLongExtra("process_progress", 0);
							if (process % 30 == -1) {
								Log.d(TAG, "Download PROCESS: " + process + "% > " + item._name + " : " + item._singer
										+ " / " + item._album);
							}
							item._progress = process;
							fragDownloads.updateSongItem(item);
							break;
						case 9: // error
							Log.d(TAG, "Download ERROR: " + item._name + " : " + item._singer + " / " + item._album);
							// Progress -1 marks a failed download, both in the database and in the
							// downloads list.
							item._progress = -1;
							DbManager.getInstance(MainActivity.this).updateItemProgresss(item);
							fragDownloads.updateSongItem(item);
							break;
						case 1: // complete
							Log.e(TAG, "Download COMPLETE: 100% > " + item._name + " : " + item._singer + " / "
									+ item._album);
							item._progress = 100;
							DbManager.getInstance(MainActivity.this).updateItemProgresss(item);
							fragDownloads.updateSongItem(item);
							// Completion also tells the library tab, so the finished song can be
							// added there.
							LibraryFragment fragLibrary = (LibraryFragment) getFragment(2);
							if (fragLibrary != null) {
								fragLibrary.onNewDownloadFinish(item);
							}
							break;
						case 6: // added
							boolean isPaused = intent.getBooleanExtra("is_paused", false);
							if (!TextUtils.isEmpty(durl)) {
								Log.e(TAG, "Download ADD: " + item._name + " @pause:" + isPaused + " : " + item._singer
										+ " / " + item._album + "\nUrl=" + item._urlDownloadDirect);
							}
							break;
						case 10: // already downloaded
							// Existing croutons are cleared first so repeated duplicate notices do
							// not pile up.
							Crouton.clearCroutonsForActivity(MainActivity.this);
							Crouton.makeText(MainActivity.this, "\"" + item._name + "\" is already downloaded",
									Style.CONFIRM).show();
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Each call builds a new receiver whose Handler is tied to the calling thread's looper, so
	 * results are delivered on that thread.
	 */
	public PlayerServiceReceiver getPlayerServiceReceiver() {
		return new PlayerServiceReceiver(new Handler());
	}

	public class PlayerServiceReceiver extends ResultReceiver {

		public PlayerServiceReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			Log.d(TAG, "PlayerServiceReceiver: @resultCode=" + resultCode);
			// Only results carrying the service result code are handled; a missing position or
			// play result defaults to 0.
			if (resultCode == PlayerService._SERVICE_RESULT) {
				LibraryFragment fragLibrary = (LibraryFragment) getFragment(2);
				if (fragLibrary != null) {
					SongItem item = resultData.getParcelable(PlayerService.EXTRA_SONGITEM);
					if (item != null) {
						int curPos = resultData.getInt(PlayerService.EXTRA_POSITION_IN_LIST, 0);
						int result = resultData.getInt(PlayerService.EXTRA_PLAY_RESULT, 0);
						if (result == PlayerService.RESULT_STOP) {
							Log.d(TAG, "PlayerServiceReceiver: RESULT_STOP");
							fragLibrary.onStopPlay(item, curPos);
						} else if (result == PlayerService.RESULT_PLAY) {
							Log.d(TAG, "PlayerServiceReceiver: RESULT_PLAY");
							fragLibrary.onStartPlay(item, curPos);
						} else if (result == PlayerService.RESULT_ERROR) {
							Log.e(TAG, "PlayerServiceReceiver: RESULT_ERROR");
							fragLibrary.onPlayError(item, curPos);
						} else if (result == PlayerService.RESULT_PLAY_PROGRESS) {
							int progress = resultData.getInt(PlayerService.EXTRA_PLAY_PROGRESS_RESULT, 0);
							Log.d(TAG, "PlayerServiceReceiver: RESULT_PLAY_PROGRESS=" + progress);
							// Progress updates pass only the progress value, not the item or
							// position.
							fragLibrary.updateSongProgress(progress);

						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// If the card is missing or not writable, only an alert is shown: no pager, no service
		// request and no receiver are set up.
		if (!StorageUtils.isSDCardPresent()) {
			Crouton.makeText(this, "SD Card is not present!", Style.ALERT).show();
		} else if (!StorageUtils.isSdCardWrittenable()) {
			Crouton.makeText(this, "Cannot write SD Card", Style.ALERT).show();
		} else {
			try {
				// A failure to create the folder is only printed, and setup continues.
				StorageUtils.mkdir();
			} catch (IOException e) {
				e.printStackTrace();
			}

			setupViewPagerContent();

			// Start download service:----------------
			Intent intent = new Intent("com.galdetec.download.services.IDownloadService");
			// Limits the implicit action intent to this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("type", 2);
			this.startService(intent);
			// Receiver for download service broadcasts:----------------
			mReceiver = new DownloadServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadService.ACTION_BROADCAST);
			registerReceiver(mReceiver, filter);

			// Opens the rating screen each time this branch of onCreate runs, with a new-task
			// flag.
			Intent m = new Intent(this, RateActivity.class);
			m.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(m);

		}
	}

	public int n = 0;


	@Override
	public void onBackPressed() {
		// Before the normal back handling, the download service gets a type 7 request and the
		// player service gets a pause request. The player request carries a result receiver so its
		// reply can still reach the library tab.
		Intent intent = new Intent("com.galdetec.download.services.IDownloadService");
		intent.setPackage(getPackageName());
		intent.putExtra("type", 7);
		this.startService(intent);

		// Ask the player service to cancel playback
		Intent pintent = new Intent(this, PlayerService.class);
		pintent.putExtra(PlayerService.EXTRA_ACTION, PlayerService.ACTION_PAUSE);
		pintent.putExtra(PlayerService.EXTRA_RECEIVER, getPlayerServiceReceiver());
		startService(pintent);

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	public void onDownload(View v) {

	}

	private void setupViewPagerContent() {

		TAB_NAMES = getResources().getStringArray(R.array.tab_name);

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		// Keeps up to three pages on each side of the current one alive, so lookups by position
		// find fragments that already exist.
		mPager.setOffscreenPageLimit(3);

		mAdapter = new ContentPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The keyboard is closed only when leaving page 0, not when moving between other
				// pages.
				if (mCurrentPage == 0 && position != 0) {
					SearchFragment fragSearch = (SearchFragment) getFragment(0);
					if (fragSearch != null) {
						fragSearch.closeKeyboard();
					}
				}
				mCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * instantiateItem returns the fragment already held for that position or creates one. The
	 * caller casts it by position, so it needs setupViewPagerContent to have run first.
	 */
	public IBaseFragment getFragment(int pos) {
		return (IBaseFragment) mAdapter.instantiateItem(mPager, pos);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Platform ids button1 and button2 are used as menu item ids and are matched again in
		// onOptionsItemSelected.
		menu.add(Menu.NONE, android.R.id.button1, 1, R.string.action_share).setIcon(R.drawable.ic_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(Menu.NONE, android.R.id.button2, 2, R.string.action_about).setIcon(R.drawable.ic_info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.button1:
			MainActivity.shareThisApp(this);
			break;
		case android.R.id.button2:
			startActivityForResult(new Intent(this, About.class), REQUEST_CODE);
			break;
		// The home item closes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Static so any screen with a Context can share; the share text resource is formatted with the
	 * subject and a store link, here the prefix followed by "mp3.downloader.lite".
	 */
	public static void shareThisApp(Context context) {
		String subject = "Mp3 Downloader";
		String market_uri = URL_GOOGLE_PLAY_WEB_APP_PREFIX + "mp3.downloader.lite";
		String shareContent = context.getResources().getString(R.string.pau_about_app_share_content);

		shareContent = String.format(shareContent, subject, market_uri);
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
		context.startActivity(Intent.createChooser(mailIntent,
				context.getResources().getString(R.string.pau_about_app_action_share)));
	}

	/**
	 * Listener callbacks required by the fragment interfaces; these three do nothing.
	 */
	@Override
	public void onLibraryChange() {
	}

	@Override
	public void onDownloadsChange() {
	}

	@Override
	public void onSearchChange() {
	}

	@Override
	public void onNewSongDownload(SongItem item) {
		// The item is saved first with insert-or-replace, so a repeated item overwrites its row;
		// it is then shown in the downloads tab if that tab is available.
		DbManager.getInstance(this).insertOrReplaceItem(item);
		DownloadsFragment fragDownloads = (DownloadsFragment) getFragment(1);
		if (fragDownloads != null) {
			fragDownloads.addNewDownloadItem(item);
		}
	}
}
