/*
 * Builds the setup shared by the album and editor tests. reset wipes the static selection lists
 * and registers the media provider, and photo writes JPEGs for that provider to index. The
 * navigation helpers rely on each other in turn: albumList opens the folder list, firstAlbum taps
 * its first row to open an album, and pick selects grid cells and presses Next. Because the app's
 * work comes back to the main looper, waitFor sleeps and then idles that looper until a condition
 * holds.
 */
package images.tovideo;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.media.MediaIndexProvider;
import images.tovideo.activity.AlbumListActivity;
import images.tovideo.activity.DisplayAlbumActivity;
import images.tovideo.ads.AdHelper;
import images.tovideo.album.PhotoListFragment;
import images.tovideo.utils.AppUtils;
import top.app.moviemaker.weddingvideomaker.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos on external storage, the media index, and waiting for the app's background work. */
public class PhotoTestSupport {

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted so the screens can read and write photos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        // These lists and the counter are static, so without clearing them a selection from one
        // test would carry into the next.
        AppUtils.templateItems.clear();
        AppUtils.editItems.clear();
        AppUtils.packItems.clear();
        AppUtils.clipItems.clear();
        AppUtils.counter = 0;
        AdHelper.framePaths.clear();
        AdHelper.previewPaths.clear();
        // ImageLoader is a singleton. It is destroyed only if it was initialised, so the app
        // initialises it afresh in the next test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        return app;
    }

    /** A real JPEG of one colour, so the index reads its true width and height. */
    public static File photo(String folder, String name, int width, int height, int color) throws Exception {
        // The last part of the folder path becomes the album folder's name, for example Alpha for
        // DCIM/Alpha.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Runs the main looper, delayed posts included, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 2000 rounds, each sleeping 5 ms so background threads can progress and then
        // idling the main looper 150 ms ahead so delayed posts fire. That is at most about 10 s of
        // real sleep. The final check runs the condition once more and fails the test if it still
        // does not hold.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    /** A finger's tap on the view's centre, dispatched to the activity's window. */
    public static void tapOnScreen(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Takes the view's centre in window coordinates: a 100x40 view at (20, 300) is tapped at
        // (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up go through the activity at that point, so whatever view lies on top there
        // gets the tap, not necessarily the one found by id.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted, such as showing a toast.
        ShadowLooper.idleMainLooper();
    }

    /** The list's row at position, laid out first if need be. */
    public static View row(RecyclerView list, int position) {
        // Measures and lays out the list exactly 480x4000 so that rows get bound.
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, and the
        // next call would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static RecyclerView folders(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvAlbumList);
    }

    public static AlbumListActivity albumList(Intent intent) throws Exception {
        // setup runs create, start and resume, but the adapter is set later, so the method waits
        // for it.
        final AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
        waitFor(() -> folders(activity).getAdapter() != null);
        return activity;
    }

    /** The album list's first folder, opened by tapping its row. */
    public static DisplayAlbumActivity firstAlbum() throws Exception {
        AlbumListActivity list = albumList(null);
        row(folders(list), 0).performClick();
        // The activity the list started is built from its intent, since Robolectric only records
        // the start.
        return Robolectric.buildActivity(DisplayAlbumActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    public static RecyclerView onlyPage(DisplayAlbumActivity album) {
        // Returns the root view of the first PhotoListFragment it finds, as a RecyclerView.
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoListFragment) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no PhotoListFragment");
    }

    /** Taps the first album's cells in this order, then Next; gives the paths in tap order. */
    public static List<String> pick(DisplayAlbumActivity album, int... cells) throws Exception {
        RecyclerView grid = onlyPage(album);
        List<String> paths = new ArrayList<>();
        for (int cell : cells) {
            // Each tapped cell's path is read from PhotoListFragment.photos at the same index, so
            // grid positions must follow that list's order.
            row(grid, cell).findViewById(R.id.ivSelection).performClick();
            paths.add(PhotoListFragment.photos.get(cell).uri.toString());
        }
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        final ShadowActivity shadow = shadowOf(album);
        // peek leaves the started intent in place for the caller's getNextStartedActivity.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return paths;
    }
}
