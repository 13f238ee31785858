package images.tovideo;

import android.app.Application;

import images.tovideo.ads.AdHelper;
import images.tovideo.utils.PreferenceManager;

/**
 * Sets up the process-wide state (preferences, ad holder) once at start.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.init(this);
        AdHelper.init(this);
    }
}
