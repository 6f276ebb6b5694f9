package mp3.downloader.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorberix.data.DbManager;
import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import musicsite.MusicSite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric, for the tests and the launcher: the SD card, the music site,
 * the services that the app starts, and the main looper.
 */
public class AppHost {
	/**
	 * One controller per service class, so repeated starts reach the same instance.
	 */
	private final Map<Class<?>, ServiceController<?>> mServices = new HashMap<Class<?>, ServiceController<?>>();
	private HttpServer mSite;
	private ServerSocket mDeadSite;
	/**
	 * Start ids keep growing across all services.
	 */
	private int mStartId = 0;

	public AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Serves the folder's songs as the music site, which the app then reaches as its proxy. */
	public void startSite(File folder) throws IOException {
		mSite = MusicSite.start(0, folder);
		// HttpRequest goes through java.net, so these properties send every plain http request,
		// whatever its host, to the local site.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + mSite.getAddress().getPort());
	}

	/** Points the app at a site that closes every connection unanswered. */
	public void dropConnections() throws IOException {
		// Port 0 takes a free port on loopback.
		mDeadSite = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// accept throws once close() shuts the socket, which ends this thread.
					mDeadSite.accept().close();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		// Only the port changes. The proxy host still comes from startSite, so startSite must run
		// first.
		System.setProperty("http.proxyPort", "" + mDeadSite.getLocalPort());
	}

	/** Stops a service that the app started, as Android does. */
	public Service stopService(Class<? extends Service> cls) {
		// Fails on a class that runStartedServices never started.
		return (Service) mServices.remove(cls).destroy().get();
	}

	/** Runs the services that the app asked to start, one instance a class, as Android does. */
	public void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			// Implicit intents are resolved to their service class through the package manager.
			String name = component != null ? component.getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
			ServiceController<?> controller = mServices.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				mServices.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/** Runs services and the main looper until the condition holds; false after 10 seconds. */
	public boolean waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is tested before the deadline, so it runs at least once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			// Runs posted main-thread work, such as broadcasts and results from background
			// threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Gives the download and parsing threads time to advance between passes.
			Thread.sleep(20);
		}
	}

	public void close() throws Exception {
		// Croutons and the database instance outlive a test, so they are reset here.
		Crouton.cancelAllCroutons();
		DbManager.getInstance(RuntimeEnvironment.getApplication()).close();
		if (mSite != null) {
			mSite.stop(0);
		}
		if (mDeadSite != null) {
			mDeadSite.close();
		}
	}

	/** Whether a view under the activity's window shows this text. */
	public static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	public static TextView find(View view, String text) {
		// Only text views that are shown count, and a substring match is enough.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
