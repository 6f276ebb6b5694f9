/*
 * Application subclass that only runs the HoloEverywhere base startup.
 */
package mp3.downloader.lite;

import org.holoeverywhere.app.Application;

public class MyApp extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
    }
}
