/*
 * Drives the app as a person would: serve a song folder, open MainActivity, search, tap a result,
 * then dump every tab. Each optional step waits on the host before the next one reads views.
 * Notices are printed and cleared first; then each tab is switched to, its shown text printed and
 * its screen drawn into a PNG.
 */
package mp3.downloader.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does, over the music-site stand-in serving -Dsongs=FOLDER:
 * mvn test -Dtest=StartApp -Dsongs=FOLDER [-Dsearch=KEYWORD [-Dtap=N]]
 * With -Dsearch it searches; with -Dtap it taps the Nth song (from 1) and waits for its download.
 * Prints each tab and saves its screenshot. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		if (System.getProperty("songs") != null) {
			host.startSite(new File(System.getProperty("songs")));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.waitFor(() -> true);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Fragment indexes are taken to match the pager's tab order: 0 is read as the search tab,
		// 2 as the library, and i as tab i + 1 below.
		View search = activity.getSupportFragmentManager().getFragments().get(0).getView();
		final ListView results = (ListView) search.findViewById(R.id.listview);
		if (System.getProperty("search") != null) {
			((TextView) search.findViewById(R.id.edt_search)).setText(System.getProperty("search"));
			search.findViewById(R.id.btn_search).performClick();
			// Waiting also ends when the empty view shows, so a search with no hits doesn't wait
			// for rows.
			host.waitFor(() -> results.getCount() > 0 || search.findViewById(android.R.id.empty).isShown());
		}
		if (System.getProperty("tap") != null) {
			// -Dtap counts from 1, so tap=3 gives position 2, used as both position and id;
			// getChildAt only counts rows laid out, so N must be a visible result.
			int position = Integer.parseInt(System.getProperty("tap")) - 1;
			results.performItemClick(results.getChildAt(position), position, position);
			View library = activity.getSupportFragmentManager().getFragments().get(2).getView();
			host.waitFor(() -> ((ListView) library.findViewById(R.id.listview)).getCount() > 0);
		}
		// the notices are printed here, then cleared so that they don't hide the tab titles
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Child 0 is the activity's own layout; notices are added after it, so counting starts at
		// 1.
		for (int i = 1; i < content.getChildCount(); i++) {
			print("Notice", content.getChildAt(i));
		}
		Crouton.clearCroutonsForActivity(activity);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// false switches without a smooth scroll, and idling the looper lets the new page lay
			// out before it is printed and drawn.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			print("Tab " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i),
					activity.getSupportFragmentManager().getFragments().get(i).getView());
			View decor = activity.getWindow().getDecorView();
			// At mdpi one dp is one pixel, so the @Config qualifiers give a 360 x 640 px screen
			// for the bitmap.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screenshot-tab" + (i + 1) + ".png").getAbsoluteFile();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png);
		}
		host.close();
	}

	private static void print(String title, View view) {
		System.out.println("== " + title + " ==");
		print(view);
	}

	private static void print(View view) {
		// Walks depth first in child order, printing only TextViews that are shown, Buttons and
		// EditTexts included; an empty one prints its hint in brackets, so an empty box with no
		// hint prints "[null]".
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println((view.isEnabled() ? "  " : "  (disabled) ") + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
