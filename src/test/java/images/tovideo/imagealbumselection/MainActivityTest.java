/*
 * Covers the home screen: what starting it does to files and saved state, where each button, menu
 * row and drawer row leads, and how it asks for storage access. start grants storage permission
 * unless told not to and runs the activity through setup, so each test begins after onResume. The
 * start work copies music and theme assets into the app folder on a background thread and deletes
 * leftovers. It also resets the selection state held in PreferenceManager and in AppUtils' static
 * fields. The tests read those values back once the copy has had time to finish.
 */
package images.tovideo.imagealbumselection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.activity.AlbumListActivity;
import images.tovideo.activity.DraftActivity;
import images.tovideo.activity.SettingsActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.Start;
import top.images.tovideo.slider.ImagePagerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The app folder on external storage that receives the copied assets and loses the leftovers.
     */
    private final File appFolder = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker");

    private MainActivity start(Intent intent, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Without the grant the activity takes the permission request path instead of the
            // start work, as the last test checks.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    private MainActivity start() {
        return start(new Intent(), true);
    }

    /**
     * Consumes the next queued start, so repeated calls walk through the starts in order.
     */
    private String nextStarted(MainActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so the assertion also proves the
        // test began without it.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startCleansUpCopiesTheAssetsAndResetsTheSession() throws Exception {
        // Each leftover here must be gone after start: a loose frame in the app folder, the
        // QyzxcTmp frames folder, the temp folder and a theme that isn't among the copied ones.
        File oldJpg = write(new File(appFolder, "frame_00001.jpg"));
        File oldFrames = write(new File(appFolder, "QyzxcTmp/frame_00001.jpg"));
        File temp = write(new File(Environment.getExternalStorageDirectory(), "temp/a.png"));
        File staleTheme = write(new File(appFolder, "Themes/old_theme.png"));
        // Non-zero values, so the reset to 0 can be seen.
        PreferenceManager.setSelectionCounter(5);
        PreferenceManager.setSelectionIndex(4);
        PreferenceManager.setFrameCount(3);
        AppUtils.counter = 2;
        AppUtils.pathList.add("x");

        start();

        File music = new File(appFolder, "music/Happy.mp3");
        File theme = new File(appFolder, "Themes/n_thumb_red_rose.png");
        // The copy runs off the main thread; polling up to 100 times at 50 ms gives it about five
        // seconds before the checks.
        for (int i = 0; i < 100 && !(music.exists() && theme.exists()); i++) {
            Thread.sleep(50);
        }
        // Idling afterwards runs anything the copy posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(music.length() > 0);
        assertTrue(new File(appFolder, "music/.nomedia").exists());
        assertTrue(new File(appFolder, "Themes/.nomedia").exists());
        assertTrue(new File(appFolder, "Themes/p_gold_ring.png").exists());
        assertFalse(staleTheme.exists());
        assertFalse(oldJpg.exists());
        assertFalse(oldFrames.getParentFile().exists());
        assertFalse(temp.getParentFile().exists());
        assertTrue(ImageLoader.getInstance().isInited());

        // A new install: the version is stored and the reminder alarm set.
        assertEquals(34, PreferenceManager.getVersionCode());
        // Any alarm scheduled on the shadowed AlarmManager shows that the reminder was set.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        assertEquals(0, PreferenceManager.getSelectionCounter());
        // Read from the preferences file directly with -1 as default, so a missing key fails where
        // a getter's own default might still pass.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("video_maker_prefs", Context.MODE_PRIVATE)
                .getInt("selection_index", -1));
        assertEquals(0, PreferenceManager.getFrameCount());
        assertEquals(0, AppUtils.counter);
        assertTrue(AppUtils.pathList.isEmpty());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        MainActivity home = start();
        home.findViewById(R.id.ivBtnCreate).performClick();
        Intent albums = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumListActivity.class.getName(), albums.getComponent().getClassName());
        // The reveal location is an x and y pair, and the plain Create button passes instaidx 0.
        assertEquals(2, albums.getIntArrayExtra("reveal_start_location").length);
        assertEquals(0, albums.getIntExtra("instaidx", -1));

        home.findViewById(R.id.mycreation).performClick();
        assertEquals(mycreation.class.getName(), nextStarted(home));
        home.findViewById(R.id.ivdraft).performClick();
        assertEquals(DraftActivity.class.getName(), nextStarted(home));
        Toolbar toolbar = home.findViewById(R.id.maintoolbar);
        // The toolbar menu is driven through performIdentifierAction, as a tap on the item would
        // do.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), nextStarted(home));

        home.onBackPressed();
        // Back sends a HOME-category intent and finishes the screen.
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());

        // With createmore set, the screen opens the album list by itself, revealing from the point
        // (screen width, screen height).
        MainActivity createMore = start(new Intent().putExtra("createmore", 1), true);
        Intent more = shadowOf(createMore).getNextStartedActivity();
        assertEquals(AlbumListActivity.class.getName(), more.getComponent().getClassName());
        assertArrayEquals(new int[]{AppUtils.getScreenWidth(), AppUtils.getScreenHeight()},
                more.getIntArrayExtra("reveal_start_location"));
    }

    @Test
    public void homeButtonsWorkWhereFfmpegCannotBeLoaded() {
        String ffmpeg = System.getProperty("ffmpeg.path");
        // A path that can't exist makes the ffmpeg load fail, and the buttons must still work.
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try {
            MainActivity home = start();
            home.findViewById(R.id.mycreation).performClick();
            assertEquals(mycreation.class.getName(), nextStarted(home));
        } finally {
            // The old value is put back, or removed if there was none, so later tests see the
            // property as it was.
            if (ffmpeg == null) {
                System.clearProperty("ffmpeg.path");
            } else {
                System.setProperty("ffmpeg.path", ffmpeg);
            }
        }
    }

    @Test
    public void settingsGalleryShowsTheThemeImageThatTheStartCopied() throws Exception {
        AdHelper.themeImagePaths.clear();
        MainActivity home = start();
        // Runs the services that the start queued, so the copied theme image exists before the
        // gallery opens.
        Start.runStartedServices();
        ((Toolbar) home.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.tvGallery).performClick();
        View gallery = Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        // The gallery window is drawn into a bitmap so its centre pixel can be compared with the
        // image's colour.
        Bitmap shot = Bitmap.createBitmap(gallery.getWidth(), gallery.getHeight(), Bitmap.Config.ARGB_8888);
        gallery.draw(new Canvas(shot));
        // valentine.jpg is one pink, 233/30/99.
        int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // Each channel may differ by up to 8 to allow for scaling and decoding.
        assertEquals(233, Color.red(pixel), 8);
        assertEquals(30, Color.green(pixel), 8);
        assertEquals(99, Color.blue(pixel), 8);
    }

    @Test
    public void menuIconSlidesTheItemsOutAndASecondTapRestores() {
        MainActivity home = start();
        View rate = home.findViewById(R.id.llrateus);
        View share = home.findViewById(R.id.lltellafriend);
        View privacy = home.findViewById(R.id.llprivacy_policy);
        // The menu rows stay hidden until the menu icon is tapped.
        assertEquals(View.INVISIBLE, rate.getVisibility());

        home.findViewById(R.id.img_menu).performClick();
        // Two seconds of looper time let the slide animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, rate.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, privacy.getVisibility());

        rate.performClick();
        assertEquals("market://details?id=top.app.moviemaker.weddingvideomaker",
                shadowOf(home).getNextStartedActivity().getDataString());
        share.performClick();
        // The share chooser is started through the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=top.app.moviemaker.weddingvideomaker"));
        privacy.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Privacy Policy"));

        home.findViewById(R.id.img_menu).performClick();
        // The second tap restores the rows by finishing and starting MainActivity again.
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void drawerButtonOpensTheMenuDialogWhoseRowsWork() {
        MainActivity home = start();
        home.findViewById(R.id.drawerbutton).performClick();
        // The drawer opens a support AlertDialog, which ShadowDialog still returns as the latest
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.lldraft).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The dialog's rows start their screens through the application context, so every check
        // reads the application's queue.
        assertEquals(DraftActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.llrateus).performClick();
        assertEquals("market://details?id=top.app.moviemaker.weddingvideomaker",
                shadowOf(app).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.llmorebydeveloper).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer"));
        dialog.findViewById(R.id.lltellafriend).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // The last row only closes the dialog.
        dialog.findViewById(R.id.lltellafriendd).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutStorageItAsksAndStartsAgainOnGrant() {
        MainActivity home = start(new Intent(), false);
        // Storage isn't granted, so the screen asks with request code 201 and skips the asset
        // copy, which leaves no music folder.
        assertEquals(201, shadowOf(home).getLastRequestedPermission().requestCode);
        assertFalse(new File(appFolder, "music").exists());

        home.onRequestPermissionsResult(201, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting restarts the home screen so the start work runs with access.
        assertEquals(MainActivity.class.getName(), nextStarted(home));
        home.onRequestPermissionsResult(201, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denial only shows a toast.
        assertEquals("Permission not granted...", ShadowToast.getTextOfLatestToast());
    }
}
