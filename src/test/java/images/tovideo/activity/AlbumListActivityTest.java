/*
 * Tests the album flow through its screens, with photos written to storage and read back through
 * the media provider. The folder list shows folders, the album screen selects photos, and the list
 * screen shows, edits, deletes and saves the selection as frame files before opening the video
 * maker. Every test starts from reset(), and most build their selection through withSelection.
 * Selection state is kept in the static AppUtils lists templateItems, editItems and packItems, and
 * saved frames land in the app folder's QyzxcTmp directory.
 */
package images.tovideo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.media.MediaIndexProvider;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;
import top.images.editpack.PhotoEditorActivity;

import static images.tovideo.PhotoTestSupport.albumList;
import static images.tovideo.PhotoTestSupport.firstAlbum;
import static images.tovideo.PhotoTestSupport.folders;
import static images.tovideo.PhotoTestSupport.onlyPage;
import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.pick;
import static images.tovideo.PhotoTestSupport.reset;
import static images.tovideo.PhotoTestSupport.row;
import static images.tovideo.PhotoTestSupport.tapOnScreen;
import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.images.editpack.PhotoEditorActivityTest.GREY;
import static top.images.editpack.PhotoEditorActivityTest.brightenAndDrawAStroke;
import static top.images.editpack.PhotoEditorActivityTest.click;
import static top.images.editpack.PhotoEditorActivityTest.waitForPhoto;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {
    /**
     * One colour per photo that withSelection writes; isAPhotoColour matches screen pixels against
     * these.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Before
    public void setUp() {
        reset();
    }

    private static AlbumListActivity withSelection(int photos) throws Exception {
        return withSelection(photos, COLORS);
    }

    /**
     * colours needs at least four entries. Four 80x60 photos go into DCIM/Alpha, and the first
     * `photos` cells are tapped in order. The list is then built from the intent the album started
     * and is returned once its loadingDialog is no longer showing.
     */
    private static AlbumListActivity withSelection(int photos, int[] colours) throws Exception {
        for (int i = 0; i < 4; i++) {
            photo("DCIM/Alpha", "p" + i + ".jpg", 80, 60, colours[i]);
        }
        DisplayAlbumActivity album = firstAlbum();
        int[] cells = new int[photos];
        for (int i = 0; i < photos; i++) {
            cells[i] = i;
        }
        pick(album, cells);
        final AlbumListActivity list = albumList(shadowOf(album).getNextStartedActivity());
        waitFor(() -> !list.loadingDialog.isShowing());
        return list;
    }

    @Test
    public void foldersAreRowsOfTheOrientationsPhotos() throws Exception {
        // In portrait orientation, the 60x120 photos count and the 120x60 one does not. That
        // leaves Alpha with one photo and Beta with one, so there are two folders.
        PreferenceManager.setOrientation("portrait");
        photo("DCIM/Alpha", "tall.jpg", 60, 120, Color.RED);
        photo("DCIM/Alpha", "wide.jpg", 120, 60, Color.BLUE);
        photo("Pictures/Beta", "tall.jpg", 60, 120, Color.GREEN);
        AlbumListActivity list = albumList(null);
        RecyclerView folders = folders(list);
        assertEquals(2, folders.getAdapter().getItemCount());
        assertEquals("Alpha", ((TextView) row(folders, 0).findViewById(R.id.txtFolderName)).getText().toString());
        assertEquals(1, ((RecyclerView) row(folders, 0).findViewById(R.id.rvFolderData)).getAdapter().getItemCount());

        row(folders, 1).findViewById(R.id.txtViewAll).performClick();
        // View All on row 1 must open DisplayAlbumActivity for result with request code 11 and a
        // bucketid extra of 1.
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(DisplayAlbumActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.intent.getIntExtra("bucketid", -1));
        assertEquals(11, opened.requestCode);
    }

    @Test
    public void nextTurnsTheTapsIntoMediaItemsInTapOrder() throws Exception {
        for (int i = 0; i < 4; i++) {
            photo("DCIM/Alpha", "p" + i + ".jpg", 80, 80, COLORS[i]);
        }
        DisplayAlbumActivity album = firstAlbum();
        // Taps cells 2, 0 and 1 in that order. Cell 1 is tapped third, so its badge reads "3", and
        // templateItems must list the paths in that same tap order.
        List<String> tapped = pick(album, 2, 0, 1);

        assertEquals("Photos (3)", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("3", ((TextView) row(onlyPage(album), 1).findViewById(R.id.ivSelectionIcon)).getText().toString());
        assertEquals(AlbumListActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, AppUtils.templateItems.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(tapped.get(i), AppUtils.templateItems.get(i).path);
        }
    }

    @Test
    public void backKeepsTheSelection() throws Exception {
        photo("DCIM/Alpha", "p.jpg", 80, 80, Color.RED);
        DisplayAlbumActivity album = firstAlbum();
        row(onlyPage(album), 0).findViewById(R.id.ivSelection).performClick();
        album.findViewById(R.id.ivBtnBack).performClick();

        // Back ends the album screen with RESULT_OK. The first pack keeps one selected item with a
        // selectedIndex of 0 or more.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertTrue(album.isFinishing());
        assertEquals(1, AppUtils.packItems.get(0).selectedCount);
        assertTrue(AppUtils.packItems.get(0).items.get(0).selectedIndex >= 0);
    }

    /** The view's centre pixel as drawn on screen. */
    private static int centre(View view) {
        // Draws the view into a bitmap of its own size. A zero-size view would make createBitmap
        // throw, which is why the waits below check child counts first.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static boolean isAPhotoColour(int pixel) {
        // A pixel counts as a photo colour when every channel lies within 40 of one of the COLORS;
        // (250, 10, 5) matches red.
        for (int colour : COLORS) {
            if (Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void folderStripsAndTheSelectionPagerShowThePhotos() throws Exception {
        AlbumListActivity list = withSelection(2);
        RecyclerView strip = (RecyclerView) row(folders(list), 0).findViewById(R.id.rvFolderData);
        // Each wait repeats until the drawn image shows one of the photo colours, first in the
        // folder strip, then on the pager's first page, then in the banner strip.
        waitFor(() -> strip.getChildCount() > 0 && isAPhotoColour(centre(strip.getChildAt(0).findViewById(R.id.imgPic))));
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewpager);
        waitFor(() -> isAPhotoColour(centre(pager.getChildAt(0).findViewById(R.id.image_banner))));
        RecyclerView banner = (RecyclerView) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        waitFor(() -> banner.getChildCount() > 0 && isAPhotoColour(centre(banner.getChildAt(0).findViewById(R.id.image_banner))));
    }

    @Test
    public void nextWithOnePhotoRefuses() throws Exception {
        AlbumListActivity list = withSelection(1);
        // Where the layout's other Next, which this screen leaves unwired, stands, its own Next answers.
        tapOnScreen(list, R.id.ivBtnNext);
        // Fewer than two selected photos gives this toast, and nothing is started.
        assertEquals("Select at Least 2 images", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void selectedPhotosAreEditedOrDeletedFromThePager() throws Exception {
        AlbumListActivity list = withSelection(3);
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Three pages, with the count shown zero-padded to two digits.
        assertEquals("03", ((TextView) list.findViewById(R.id.tv_array_size)).getText().toString());

        pager.getChildAt(0).findViewById(R.id.editimagebanner).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("position", -1));

        // The second path is kept: after the first photo is deleted it must move to index 0, and
        // both lists must shrink to 2.
        String second = AppUtils.templateItems.get(1).path;
        pager.getChildAt(0).findViewById(R.id.deleteimagebanner).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppUtils.templateItems.size());
        assertEquals(2, AppUtils.editItems.size());
        assertEquals(second, AppUtils.templateItems.get(0).path);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void framesCarryTheEditorsStrokeAndText() throws Exception {
        // Grey photos make any strong red or white pixel come only from the editor's stroke or
        // text.
        final AlbumListActivity list = withSelection(2, new int[]{GREY, GREY, GREY, GREY});
        ((ViewPager) list.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.editimagebanner).performClick();
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitForPhoto(editor);
        brightenAndDrawAStroke(editor);
        click(editor, R.id.ivbtn_text);
        click(editor, R.id.ivBtnNext);
        list.findViewById(R.id.ivBtnNextforsave).performClick();
        // The list finishing shows that the save has run.
        waitFor(list::isFinishing);

        // On the grey photo, the red pixels come from the stroke alone and the white ones from the words.
        Bitmap frame = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(),
                list.getString(R.string.app_folder_name) + "/QyzxcTmp/frame_00001.jpg").getPath());
        // Counts strong red pixels (R > 200, G < 60) and near-white ones (every channel > 230) in
        // the first frame. More than 100 red and 20 white show that both the stroke and the text
        // reached the frame.
        int red = 0, white = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int pixel = frame.getPixel(x, y);
                red += Color.red(pixel) > 200 && Color.green(pixel) < 60 ? 1 : 0;
                white += Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230 ? 1 : 0;
            }
        }
        assertTrue(red + " red", red > 100);
        assertTrue(white + " white", white > 20);
    }

    @Test
    public void nextWritesEachFrameAndOpensTheVideoMaker() throws Exception {
        final AlbumListActivity list = withSelection(2);
        // The last video's Grayscale: a new selection is made without it.
        AppUtils.filterIndex = 1;
        // The red and blue checks below would fail for greyscale: grey from a red photo sits far
        // from 255 red, so the frames keep the photos' colours.
        list.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        Intent maker = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoMakerActivity.class.getName(), maker.getComponent().getClassName());
        File folder = new File(Environment.getExternalStorageDirectory(), list.getString(R.string.app_folder_name) + "/QyzxcTmp");
        // Frames are squares whose side is PreferenceManager.getSquareSize().
        int size = PreferenceManager.getSquareSize();
        for (int i = 0; i < 2; i++) {
            // i + 1 gives frame_00001 and frame_00002; this name pattern only fits frame numbers
            // up to 9.
            Bitmap frame = BitmapFactory.decodeStream(new FileInputStream(new File(folder, "frame_0000" + (i + 1) + ".jpg")));
            assertEquals(size, frame.getWidth());
            assertEquals(size, frame.getHeight());
            // templateItems hold content URIs, so _data gives the photo's file. (40, 30) is the
            // centre of an 80x60 photo, compared with the frame's centre.
            Cursor row = list.getContentResolver().query(Uri.parse(AppUtils.templateItems.get(i).path), new String[]{"_data"}, null, null, null);
            row.moveToFirst();
            Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(row.getString(0)));
            row.close();
            int pixel = frame.getPixel(size / 2, size / 2);
            int expected = photo.getPixel(40, 30);
            assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
        }
        ViewPager pages = Robolectric.buildActivity(VideoMakerActivity.class, maker).setup().get().findViewById(R.id.pager);
        // The first page of the video maker's pager holds an ImageView whose bitmap centre must be
        // a photo colour.
        ImageView page = (ImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        assertTrue(isAPhotoColour(((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(size / 2, size / 2)));
    }

    /** The file behind a selected photo's content URI. */
    private static File fileOf(Activity activity, int selected) {
        // Resolves a selected item's content URI to its file through the _data column.
        Cursor row = activity.getContentResolver().query(Uri.parse(AppUtils.templateItems.get(selected).path), new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        return file;
    }

    private static File frames(Activity activity) {
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_folder_name) + "/QyzxcTmp");
    }

    @Test
    public void aLastFrameThatCannotBeOpenedStillOpensTheVideoMakerOnce() throws Exception {
        final AlbumListActivity list = withSelection(2);
        // A folder left where the last frame goes, so that frame's file can't be opened.
        File kept = new File(frames(list), "frame_00002.jpg/kept");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        list.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(list::isFinishing);

        // Exactly one start: the first call gives the video maker, and the second gives null.
        assertEquals(VideoMakerActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void photosThatCannotBeReadAreLeftOutOfTheFrames() throws Exception {
        final AlbumListActivity list = withSelection(3);
        // The middle photo's colour is read before the other two files are overwritten.
        int expected = BitmapFactory.decodeFile(fileOf(list, 1).getPath()).getPixel(40, 30);
        // The first and the last photo picked are no longer images.
        for (int i = 0; i < 3; i += 2) {
            FileOutputStream out = new FileOutputStream(fileOf(list, i));
            out.write("not a photo".getBytes());
            out.close();
        }
        list.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        // Unreadable photos are skipped and frames are numbered from the ones left: photo 1
        // becomes frame_00001, and there is no frame_00002.
        Bitmap frame = BitmapFactory.decodeFile(new File(frames(list), "frame_00001.jpg").getPath());
        int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
        assertFalse(new File(frames(list), "frame_00002.jpg").exists());
    }

    @Test
    public void aDeleteInTheStripOrThePagerReachesTheOtherAndTheCount() throws Exception {
        AlbumListActivity list = withSelection(3);
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewpager);
        RecyclerView strip = (RecyclerView) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        TextView count = (TextView) list.findViewById(R.id.tv_array_size);

        strip.getChildAt(0).findViewById(R.id.deleteimagebanner).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On this screen, narrower than 720 px, the dialog keeps 8 dp from each side.
        assertEquals(AppUtils.dpToPx(8), dialog.getWindow().getAttributes().horizontalMargin * AppUtils.getScreenWidth(), 0.5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After a delete from the strip, turning the pager refreshes the count to "02".
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("02", count.getText().toString());

        pager.getChildAt(0).findViewById(R.id.deleteimagebanner).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Scrolls the strip past its end; after the pager delete only one child remains, and the
        // count reads "01".
        strip.scrollBy(2 * strip.getWidth(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals("01", count.getText().toString());
        assertEquals(1, strip.getChildCount());
    }

    /** A media index still listing files deleted since it was read, as a device's does until it rescans. */
    public static class StaleIndex extends MediaIndexProvider {
        /**
         * Files removed right after each query, so the returned rows name files that no longer
         * exist.
         */
        static final List<File> GONE = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The superclass builds its cursor before the files are deleted, so the rows still
            // list them.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            for (File file : GONE) {
                file.delete();
            }
            return cursor;
        }
    }

    @Test
    public void aFirstFolderWhosePhotosAreGoneLeavesTheNextFoldersTheirOwnPhotos() throws Exception {
        StaleIndex.GONE.clear();
        StaleIndex.GONE.add(photo("DCIM/Alpha", "gone.jpg", 80, 60, Color.RED));
        photo("DCIM/Beta", "b0.jpg", 80, 60, Color.GREEN);
        photo("DCIM/Beta", "b1.jpg", 80, 60, Color.GREEN);
        photo("DCIM/Gamma", "c0.jpg", 80, 60, Color.BLUE);
        // Registering again replaces the provider that reset() put in place for this test.
        Robolectric.setupContentProvider(StaleIndex.class, MediaStore.AUTHORITY);
        RecyclerView folders = folders(albumList(null));

        // Alpha's only photo is gone, so two folders remain: Beta with 2 photos and Gamma with 1,
        // matching 2 - i.
        assertEquals(2, folders.getAdapter().getItemCount());
        String[] names = {"Beta", "Gamma"};
        for (int i = 0; i < 2; i++) {
            assertEquals(names[i], ((TextView) row(folders, i).findViewById(R.id.txtFolderName)).getText().toString());
            assertEquals(2 - i, ((RecyclerView) row(folders, i).findViewById(R.id.rvFolderData)).getAdapter().getItemCount());
        }
    }

    @Test
    public void selectedPhotosKeepTheirNumberWhenTheGridIsBuiltAgain() throws Exception {
        for (int i = 0; i < 3; i++) {
            photo("DCIM/Alpha", "p" + i + ".jpg", 80, 80, COLORS[i]);
        }
        DisplayAlbumActivity album = firstAlbum();
        // Cell 2 is tapped first and then cell 0, so cell 2 is numbered 1, cell 0 is numbered 2,
        // and cell 1 stays blank.
        row(onlyPage(album), 2).findViewById(R.id.ivSelection).performClick();
        row(onlyPage(album), 0).findViewById(R.id.ivSelection).performClick();
        // To ALL and back: the first tab's grid is built again.
        album.findViewById(R.id.tvTabSecond).performClick();
        album.findViewById(R.id.tvTabFirst).performClick();
        // Runs the posted work that rebuilds the first tab's grid before it is read.
        ShadowLooper.idleMainLooper();

        RecyclerView grid = onlyPage(album);
        String[] badges = {"2", "", "1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(badges[i], ((TextView) row(grid, i).findViewById(R.id.ivSelectionIcon)).getText().toString());
        }
    }
}
