package top.app.moviemaker.weddingvideomaker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import host.media.MediaIndexProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: does the device's part (storage permissions granted as a user would, the
 * media index registered), starts the launcher activity that the manifest names, or the one that the system
 * properties start.activity and start.extras give, runs the services that the app starts, starts the screens that
 * it opens in turn, prints what the last screen shows and writes a screenshot to target/start.png. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);

        // As another app or the shell would: -Dstart.activity=<class> -Dstart.extras=key=value,key=value
        String component = System.getProperty("start.activity");
        Intent launch = component == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, component);
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            try {
                launch.putExtra(key, Integer.parseInt(value));
            } catch (NumberFormatException notAWholeNumber) {
                launch.putExtra(key, value);
            }
        }
        // The screens that the started one opens in turn, as the host opens them, up to the last.
        Activity activity = null;
        for (Intent next = launch; next != null && next.getComponent() != null
                && app.getPackageName().equals(next.getComponent().getPackageName()); ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            runStartedServices();
            next = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * The host's part in the app's start-up: waits for the background tasks queued so far (AsyncTask's serial executor),
     * runs the main looper, then creates and starts each service that the app asked for, as the device would.
     */
    public static void runStartedServices() throws Exception {
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            CharSequence words = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            String text = words != null ? " \"" + words + "\"" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ("
                    + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
