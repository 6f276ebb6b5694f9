package mp3.downloader.lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Asks the user to rate the app: Rate opens the app's store page, Later just closes.
 */
public class RateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_activity);
	}

	/**
	 * Rate button handler: opens the prefix plus this package name, then closes.
	 */
	public void onRate(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.URL_GOOGLE_PLAY_WEB_APP_PREFIX
				+ getPackageName())));
		finish();
	}

	public void onLater(View v) {
		finish();
	}
}
