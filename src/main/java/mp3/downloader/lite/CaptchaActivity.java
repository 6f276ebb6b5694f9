/*
 * Shows a captcha step for one song passed in by intent, and fails at once if none is given. The
 * page is restyled in a second WebView with injected scripts, and the result goes back to the
 * caller. Three flags, for web loading, background loading and download preparation, decide when
 * the shared progress dialog may close. Either the WebView starting a download, or a background
 * captcha check that succeeds, sets RESULT_START_DOWNLOAD with the song. Only the first of these
 * closes the activity. The captcha field is disabled at setup, and its search action goes to
 * onEnterCaptcha.
 */
package mp3.downloader.lite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.kevinsawicki.http.HttpRequest;
import com.dorberix.data.Constants;
import com.dorberix.net.DownloadReceiver;
import com.dorberix.net.DownloadService;
import com.galdetec.download.services.SongItem;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

public class CaptchaActivity extends SherlockActivity {
	private static final String TAG = CaptchaActivity.class.getSimpleName();
	/**
	 * showHTML does anything only when one of these two static flags is true.
	 */
	private static boolean SHARE_HTML_LOG = false;
	private static boolean PRINT_HTML_LOG = false;

	/**
	 * True while mWebView2 is loading; onPageFinished or onDownloadStart clears it.
	 */
	private boolean mIsWebLoading = false;
	/**
	 * True from GetSongCaptcha's onPreExecute until its onPostExecute, so a page finishing
	 * meanwhile cannot close the dialog.
	 */
	private boolean mIsAsyncLoading = false;
	/**
	 * Set once the page navigates to the link-fetch URL, so onPageFinished leaves the dialog up
	 * until a download starts.
	 */
	private boolean mIsPrepareDownload = false;
	private SongItem mItem;

	private ProgressDialog mDialog;
	private TextView mTvSongName;
	private EditText mEdtCaptcha;
	private WebView mWebView;
	private WebView mWebView2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captcha_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Rebuilt through SongItem.CREATOR from the extra that the caller put in.
		mItem = getIntent().getParcelableExtra(
				Constants.TAG_SONG_ITEM);
		if (mItem == null) {
			throw new RuntimeException(
					"SongItem passed from SearchFragment cannot be NULL");
		}

		mDialog = new ProgressDialog(this);
		// Being cancelable, the user can dismiss the dialog regardless of the loading flags.
		mDialog.setCancelable(true);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Loading...");

		setupView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupView() {
		mTvSongName = (TextView) findViewById(R.id.tvSongName);
		mTvSongName.setText(mItem._name);
		mEdtCaptcha = (EditText) findViewById(R.id.edtCaptcha);
		mEdtCaptcha.setEnabled(false);
		mEdtCaptcha.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The view argument is not used by onEnterCaptcha, so null is passed.
					onEnterCaptcha(null);
					handled = true;
				}
				return handled;
			}
		});

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		// Both WebViews expose the same bridge under the name HTMLOUT, which page scripts can call
		// as HTMLOUT.showHTML. Before Android 4.2 a bridge opens all its methods to reflection by the
		// page, so it is only added from then on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		}

		mWebView2 = (WebView) findViewById(R.id.webview2);
		mWebView2.getSettings().setJavaScriptEnabled(true);
		mWebView2.getSettings().setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView2.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		}
		mWebView2.setVisibility(View.VISIBLE);

		// Set before the page client is attached so the dialog stays up until a page finishes
		// loading or starts a download.
		mIsWebLoading = true;
		mWebView2.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, "mWebView2: onPageFinished: " + url);
				mIsWebLoading = false;
				// While a download is being prepared the dialog must stay up, so only a plain page
				// load may close it here; hideProgressDialog still waits on mIsAsyncLoading.
				if (!mIsPrepareDownload) {
					hideProgressDialog();
				}
			}

			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (url.startsWith("http://m.beemp3.com/chk_cd.php?id")) {
				}
			};

			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				super.onFormResubmission(view, dontResend, resend);
			};

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading @url=" + url);
				// The check makes the message and dialog appear once per preparation. The super
				// call lets the WebView load the URL itself.
				if (url.startsWith("http://m.beemp3.com/go_r.php?url=")) {
					if (!mIsPrepareDownload) {
						mIsPrepareDownload = true;
						mDialog.setMessage("Getting download link...");
						if (!mDialog.isShowing()) {
							mDialog.show();
						}
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			};
		});

		// hand the song back to the caller and close once the page starts a download
		mWebView2.setDownloadListener(new DownloadListener() {
			@Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
				Log.d(TAG, "Start download " + url);
				// The web flag is cleared before hideProgressDialog, because otherwise it would
				// refuse to dismiss; mIsAsyncLoading can still keep the dialog up.
				mIsWebLoading = false;
				hideProgressDialog();

				mIsPrepareDownload = false;

                Intent intent = new Intent()
						.putExtra(Constants.TAG_SONG_ITEM, mItem);
				// Handing the song back lets the caller start the download itself.
				setResult(Constants.RESULT_START_DOWNLOAD, intent);

                finish();
            }
        });
	}

	/**
	 * Scripts run in whatever page mWebView2 currently shows. If an element is missing, only that
	 * one script stops; the ones after it still run.
	 */
	private void reStyleWebLayout() {
		// Each script runs as a separate javascript: URL in a function of its own, so each one
		// looks up the elements that it styles.
		String method1 = "var imgg = document.getElementById('image_c'); imgg.style.position='absolute'; imgg.style.zIndex = '999'; imgg.style.width='48%'; imgg.style.top='0px'; imgg.style.left='0px'; ";
		mWebView2.loadUrl("javascript:(function() { " + method1 + "})()");
		// Index 2 is the third form in document order.
		String methodShowForm = "var form = document.getElementsByTagName('form')[2]; form.autocomplete='off'; var imgg = document.getElementById('image_c'); imgg.style.zIndex = '999'; imgg.style.width='48%'; imgg.style.top='0px'; imgg.style.left='0px'; ";
		mWebView2.loadUrl("javascript:(function() { " + methodShowForm + "})()");

		// show security code field
		String js2 = "var divInput = document.getElementById('code_scuka'); divInput.style.position='absolute'; divInput.style.backgroundColor='#FFFFFF'; divInput.style.zIndex = '999'; divInput.style.fontSize = '16px'; divInput.style.fontWeight = 'bold'; divInput.style.width='45%'; divInput.style.height='30px'; divInput.style.top='15px'; divInput.style.left='52%'; ";
		mWebView2.loadUrl("javascript:(function() { " + js2 + "})()");

		// Index 1 picks the second submit input on the page.
		String js3 = "var divSubmit = document.querySelectorAll('input[type=submit]')[1]; var mTop = document.getElementById('image_c').style.height; divSubmit.style.position='absolute'; divSubmit.style.backgroundColor='#FFFFFF'; divSubmit.style.zIndex = '999'; divSubmit.style.width='90%'; divSubmit.style.height='40px'; divSubmit.style.top='80px'; divSubmit.style.left='5%'; ";
		mWebView2.loadUrl("javascript:(function() { " + js3 + "})()");
	}

	@SuppressLint("DefaultLocale")
	public void onEnterCaptcha(View v) {
		String strCaptcha = mEdtCaptcha.getText().toString().trim()
				.toLowerCase();
		if (TextUtils.isEmpty(strCaptcha)) {
			Crouton.makeText(this,
					"Please enter captcha to download this song", Style.ALERT)
					.show();
		} else {
			CookieManager.getInstance();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Framework ids button1 and button2 stand for refresh and share; onOptionsItemSelected
		// matches on the same ids.
		menu.add(0, android.R.id.button1, 1, R.string.action_refresh)
				.setIcon(R.drawable.ic_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, android.R.id.button2, 2, R.string.action_share)
				.setIcon(R.drawable.ic_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for the items handled here; anything else defers to the superclass.
		boolean consum = true;
		switch (item.getItemId()) {
		case android.R.id.button1:
			Toast.makeText(this, "Refresh", Toast.LENGTH_SHORT).show();
			break;
		case android.R.id.button2:
			Toast.makeText(this, "Share", Toast.LENGTH_SHORT).show();
			break;
		// Home is the up arrow enabled in onCreate.
		case android.R.id.home:
			finish();
			break;
		default:
			consum = super.onOptionsItemSelected(item);
			break;
		}
		return consum;
	}

	/**
	 * Dismisses the dialog only when neither the async task nor the web view
	 * is loading.
	 */
	private void hideProgressDialog() {
		// All three conditions must hold: the dialog is showing, no background task is loading and
		// no page is loading.
		if (mDialog.isShowing() && !mIsAsyncLoading && !mIsWebLoading) {
			mDialog.dismiss();
		}
	}

	/**
	 * --------- AsyncTask ---------------
	 *
	 */
	@SuppressLint("DefaultLocale")
	class CheckingSongCaptcha extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.setMessage("Checking captcha...");
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpRequest request = HttpRequest.get(params[0]);
			String url = params[0];
			Log.d(TAG, "CheckingSongCaptcha @url=" + url);

			CookieManager.getInstance();

			// Empty by default, so a failed request fails the "done" check.
			String bodyResponse = "";
			try {
				bodyResponse = request.body();
			} catch (HttpRequest.HttpRequestException e) {
				// an unreachable site confirms nothing
				e.printStackTrace();
			}
			Log.d(TAG, "CheckingSongCaptcha: response=" + bodyResponse);
			if (bodyResponse.toLowerCase().contains("done")) {
				int posStart = bodyResponse.indexOf("http://");
				if (posStart >= 0) {
					Intent intent = new Intent(CaptchaActivity.this, DownloadService.class);
					intent.putExtra(Constants.TAG_SONG_ITEM, mItem);
					intent.putExtra(Constants.TAG_RECEIVER, new DownloadReceiver(new Handler(Looper.getMainLooper())));
					// The service gets the song and a receiver whose progress callbacks run on the
					// main thread, and the result is set so the caller learns which song was queued.
					startService(intent);

					Intent intentFinish = new Intent().putExtra(
							Constants.TAG_SONG_ITEM, mItem);
					setResult(Constants.RESULT_START_DOWNLOAD, intentFinish);
				}
			}
			// The return value is not read; onPostExecute only dismisses the dialog.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "=== CheckingSongCaptcha:onPostExecute ===");
			// Dismisses directly, without the flag checks in hideProgressDialog.
			mDialog.dismiss();
		}
	}

	class GetSongCaptcha extends AsyncTask<String, Void, SongItem> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Raised before the dialog shows, so a page finishing during the request cannot close
			// it.
			mIsAsyncLoading = true;
			mDialog.show();
		}

		@Override
		protected SongItem doInBackground(String... params) {
			String href = params[0];
			Log.d(TAG, "GetSongCaptcha @url=" + href);
			try {
				HttpRequest.get(href).body();
			} catch (HttpRequest.HttpRequestException e) {
				// onPostExecute releases the dialog all the same
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SongItem result) {
			super.onPostExecute(result);
			Log.d(TAG, "=== GetSongCaptcha:onPostExecute ===");
			// The flag is cleared first so that hideProgressDialog can dismiss the dialog if no
			// page is loading.
			mIsAsyncLoading = false;
			hideProgressDialog();
		}
	}

	/**
	 * The bridge class for both WebViews. showHTML sends the HTML through a share chooser, writes
	 * it to the log, or both, depending on the two static flags.
	 */
	private class MyJavaScriptInterface {
		public void showHTML(String html) {
			if (SHARE_HTML_LOG || PRINT_HTML_LOG) {
				if (SHARE_HTML_LOG) {
					// Plain-text send with TAG as subject and the page HTML as body, offered
					// through a chooser.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, TAG);
					sendIntent.putExtra(Intent.EXTRA_TEXT, html);
					startActivity(Intent.createChooser(sendIntent,
							"Send log..."));
				}

				if (PRINT_HTML_LOG) {
					Log.d(TAG, "=== HTML content is:===\n" + html);
				}
			}
		}
	}
}
