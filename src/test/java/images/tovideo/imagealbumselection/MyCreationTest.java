/*
 * Robolectric tests of the mycreation screen, which lists video files from the app's storage
 * folder, and of its VideoListAdapter. Before each test, setUpHost grants storage permissions,
 * routes MediaStore queries to MediaIndexProvider and discards any initialized ImageLoader
 * singleton. makeVideo then writes real clips with the machine's ffmpeg. Most tests build the
 * activity, idle the main looper so posted work runs, and lay out the RecyclerView to get rows.
 * They then check the intents a row's buttons start, newest-first order, re-attach behaviour and
 * out-of-order thumbnail callbacks.
 */
package images.tovideo.imagealbumselection;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.media.MediaIndexProvider;
import images.tovideo.activity.AlbumListActivity;
import images.tovideo.activity.VideoViewActivity;
import images.tovideo.adapter.VideoListAdapter;
import images.tovideo.album.VideoListFragment;
import images.tovideo.data.VideoItem;
import top.app.moviemaker.weddingvideomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {

    /** A one-second video made by the machine's ffmpeg in the app's folder, where the app's videos go. */
    public static File makeVideo(String name) throws Exception {
        // The folder is external storage plus the app_folder_name string plus "/Square". The list
        // assertions below depend on the screen picking up files written here.
        File dir = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_folder_name) + "/Square");
        dir.mkdirs();
        File video = new File(dir, name);
        // The lavfi color source produces a blue 64x64 clip one second long. -y overwrites an
        // existing file, so repeating a name reuses its path.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=1",
                "-pix_fmt", "yuv420p", video.getPath()).redirectErrorStream(true).start();
        // A non-zero ffmpeg exit code fails the test here, before any screen is built.
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    public static void setUpHost() {
        // Both storage permissions are granted as a user would grant them, so the screen can read
        // and delete the files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaIndexProvider under MediaStore's authority, so MediaStore queries made by
        // the app reach it.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        // ImageLoader is a process-wide singleton, so destroying an initialized one keeps one
        // test's loader state out of the next.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    @Before
    public void setUp() {
        setUpHost();
    }

    @Test
    public void videosAreListedOpenedSharedAndDeleted() throws Exception {
        File video = makeVideo("Wedding.mp4");
        mycreation screen = Robolectric.buildActivity(mycreation.class).setup().get();
        // Idling runs what the activity posted to the main looper, including filling the list.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.rvAlubmPhotos);
        // A RecyclerView creates child rows only after measure and layout; the 2000-pixel height
        // leaves room so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        assertTrue(list.getAdapter().getItemCount() >= 1);
        View row = list.getChildAt(0);

        // The thumbnail tap must start VideoViewActivity carrying the file's path in the
        // "videourl" extra.
        row.findViewById(R.id.ivVideoThumb).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(video.getPath(), open.getStringExtra("videourl"));

        // Share must open a chooser wrapping a send intent whose EXTRA_STREAM is the file's Uri.
        row.findViewById(R.id.ivBtnShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.ivBtnDelete).performClick();
        // Delete asks for confirmation first. Pressing the positive button and idling must remove
        // the file, empty the list and show the llCreateStroy view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llCreateStroy).getVisibility());

        // With the list empty, the create button must open AlbumListActivity.
        screen.findViewById(R.id.ivBtnCreate).performClick();
        assertEquals(AlbumListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newestVideoComesFirst() throws Exception {
        File old = makeVideo("Old.mp4");
        // Backdating Old by 3,600,000 ms (one hour) makes New the latest file. The first row's
        // title must read "New", the name without its extension.
        old.setLastModified(System.currentTimeMillis() - 3600_000);
        makeVideo("New.mp4");
        mycreation screen = Robolectric.buildActivity(mycreation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.rvAlubmPhotos);
        list.measure(0, 0);
        list.layout(0, 0, 320, 4000);
        String first = ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tvVideoTitle)).getText().toString();
        assertEquals("New", first);
    }

    private static RecyclerView list(View screen) {
        return (RecyclerView) screen.findViewById(R.id.rvAlubmPhotos);
    }

    @Test
    public void videosAreListedWhereFfmpegCannotBeLoaded() throws Exception {
        makeVideo("Wedding.mp4");
        // The previous ffmpeg.path is saved so the finally block can restore or clear it for later
        // tests.
        String ffmpeg = System.getProperty("ffmpeg.path");
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try {
            mycreation screen = Robolectric.buildActivity(mycreation.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list(screen.getWindow().getDecorView()).getAdapter().getItemCount() >= 1);
        } finally {
            if (ffmpeg == null) {
                System.clearProperty("ffmpeg.path");
            } else {
                System.setProperty("ffmpeg.path", ffmpeg);
            }
        }
    }

    @Test
    public void aListShownAgainHoldsEachVideoOnce() throws Exception {
        makeVideo("Wedding.mp4");
        mycreation screen = Robolectric.buildActivity(mycreation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = list(screen.getWindow().getDecorView()).getAdapter().getItemCount();
        // Detaching and re-attaching each VideoListFragment rebuilds its view. The count must
        // match the first load, so showing the list again must not append duplicates.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof VideoListFragment) {
                screen.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
                screen.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
                assertEquals(shown, list(page.getView()).getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void aRowReboundBeforeItsThumbnailArrivesShowsItsNewVideo() {
        final List<ImageLoadingListener> loads = new ArrayList<>();
        // The stub only records each listener and loads nothing, so the test decides when and in
        // what order results arrive.
        ImageLoader loader = new ImageLoader() {
            @Override
            public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
                loads.add(listener);
            }
        };
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        VideoListAdapter adapter = new VideoListAdapter(context, loader, null);
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (String name : new String[]{"First.mp4", "Second.mp4"}) {
            videos.add(new VideoItem(name, "/videos/" + name, Uri.parse("content://media/external/video/media/" + name), false));
        }
        adapter.setVideos(videos);
        // One holder is bound to video 0 and then rebound to video 1, as a recycled row would be,
        // leaving two recorded listeners.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Results arrive out of order: the current binding's bitmap first, then the stale one for
        // First. The row must keep Second's bitmap.
        loads.get(1).onLoadingComplete(videos.get(1).uri.toString(), null, second);
        loads.get(0).onLoadingComplete(videos.get(0).uri.toString(), null, first);
        ImageView thumb = row.itemView.findViewById(R.id.ivVideoThumb);
        assertSame(second, ((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }
}
