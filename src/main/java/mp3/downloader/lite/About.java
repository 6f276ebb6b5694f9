/*
 * Activity that fills tvAbout from the about_text format with the app name and the package's
 * versionName, and closes when the action bar's home (up) button is pressed.
 */
package mp3.downloader.lite;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// If the package lookup fails, the text is still set, with an empty version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
		tvAbout.setText(getString(R.string.about_text, getString(R.string.app_name), version));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
