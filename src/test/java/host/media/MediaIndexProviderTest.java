/*
 * Checks the content provider registered under the media store authority against real PNG files on
 * external storage. One test sends an image query with a selection and a sort order and checks
 * which rows come back. The other finds an item's row by path and opens the file behind its item
 * URI. Both tests go through the application's content resolver, so the provider must be
 * registered before any query.
 */
package host.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaIndexProviderTest {

    private File root;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registering the provider under MediaStore.AUTHORITY makes the resolver's queries on
        // media URIs reach it.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        root = Environment.getExternalStorageDirectory();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Writes a real PNG of the given size so that a reader decoding it gets true dimensions,
     * creating missing folders first. The modification time is set only after the stream is
     * closed, because writing would otherwise leave the file stamped with the current time.
     */
    private File image(String path, int width, int height, long modified) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void answersTheAlbumQueryFromTheFilesOnStorage() throws IOException {
        // Of these eight entries, only a, b and c are expected back: the selection removes d, e
        // sits beside a .nomedia file, f sits in a dot-folder, and notes.txt is not an image.
        image("DCIM/Camera/a.png", 40, 30, 1000000L);
        image("DCIM/Camera/b.png", 20, 50, 2000000L);
        image("Pictures/Screenshots/c.png", 10, 10, 3000000L);
        image("WeddingVideoMaker/d.png", 10, 10, 4000000L);
        image("Movies/frames/e.png", 10, 10, 5000000L);
        new File(root, "Movies/frames/.nomedia").createNewFile();
        image("Pictures/.thumbs/f.png", 10, 10, 6000000L);
        new File(root, "DCIM/Camera/notes.txt").createNewFile();

        // Rows are sorted by folder name, then by descending _id. Camera comes before Screenshots,
        // and b before a within Camera, so the expected order also shows that b's _id is greater
        // than a's.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "bucket_id", "bucket_display_name", "width", "height"},
                "bucket_display_name != ?", new String[]{"WeddingVideoMaker"}, "bucket_display_name ASC,_id DESC");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row reads as folder, file name and size, with width and height read as strings;
            // a's 40x30 PNG gives "Camera a.png 40x30".
            rows.add(cursor.getString(3) + " " + new File(cursor.getString(1)).getName() + " "
                    + cursor.getString(4) + "x" + cursor.getString(5));
        }
        assertEquals(Arrays.asList("Camera b.png 20x50", "Camera a.png 40x30", "Screenshots c.png 10x10"), rows);
        // Both Camera rows must carry the same bucket_id, so the id follows the folder and not the
        // file.
        cursor.moveToPosition(0);
        String cameraBucket = cursor.getString(2);
        cursor.moveToPosition(1);
        assertEquals(cameraBucket, cursor.getString(2));
    }

    @Test
    public void opensTheFileBehindAnItemUri() throws IOException {
        image("DCIM/Camera/a.png", 40, 30, 1000000L);
        File photo = image("DCIM/Camera/b.png", 12, 8, 2000000L);
        // Finds b's row by its exact path in _data, then forms the item URI by appending that _id
        // to the collection URI.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data = ?", new String[]{photo.getPath()}, null);
        cursor.moveToFirst();
        Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));

        // The decoded size must be 12x8, b's size rather than a's 40x30, so the URI led to the
        // right file.
        Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(item));
        assertEquals(12, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
    }
}
