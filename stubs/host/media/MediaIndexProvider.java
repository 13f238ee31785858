// Stand-in for the device's media provider (MediaStore's authority "media"), which the Robolectric host lacks:
// answers image, video and audio queries from the files present under external storage at query time (the rows are
// loaded into an in-memory SQLite table and the caller's query runs there), and opens or deletes the file behind a
// content://media/<volume>/<images|video|audio>/media/<id> URI. The thumbnails tables hold no rows, as on a device
// where none has been made yet. Tests and the start class register it; the app never does.
package host.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.videolib.libffmpeg.FfmpegPaths;

public class MediaIndexProvider extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, "
            + "mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, "
            + "bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER, artist TEXT, album TEXT";

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/bmp", "mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
                "mkv", "video/x-matroska", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac",
                "wav", "audio/x-wav", "ogg", "audio/ogg", "amr", "audio/amr"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, ContentValues> probed = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No thumbnail is ever made here, so the thumbnails tables answer as the device's do before one is: no rows.
        if (uri.getPathSegments().size() >= 3 && "thumbnails".equals(uri.getPathSegments().get(2))) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
        }
        String kind = kind(uri);
        List<File> files = new ArrayList<>();
        // The volume segment of the URI is ignored, so internal and external queries alike read
        // external storage, whereas the platform provider keeps its volumes apart.
        collect(Environment.getExternalStorageDirectory(), kind, files);
        assignIds(files);
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
            List<String> args = new ArrayList<>();
            args.add(uri.getPathSegments().get(3));
            if (selectionArgs != null) {
                Collections.addAll(args, selectionArgs);
            }
            selectionArgs = args.toArray(new String[0]);
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (" + COLUMNS + ")");
            for (File file : files) {
                db.insert("media", null, row(file, kind));
            }
            Cursor cursor = db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
            // No notification URI is set on the returned cursor, so content observers registered
            // through it are never told of changes; the platform provider sets one on its cursors.
            MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            while (cursor.moveToNext()) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    int type = cursor.getType(i);
                    values[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i);
                }
                result.addRow(values);
            }
            cursor.close();
            return result;
        } finally {
            db.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(itemPath(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    // A video's thumbnail, asked for as an image, is a frame of the video, as on the device.
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/") || !kind(uri).equals("video")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        String video = itemPath(uri);
        File frame = new File(getContext().getCacheDir(), "media-thumb-" + uri.getLastPathSegment() + ".png");
        frame.delete();
        try {
            Process process = new ProcessBuilder(FfmpegPaths.getFfmpegPath(getContext()), "-nostdin", "-v", "error", "-y",
                    "-i", video, "-frames:v", "1", frame.getPath()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) {
                // drained so that ffmpeg can't block on a full pipe
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new FileNotFoundException("No frame of " + video + ": " + e);
        }
        if (!frame.isFile()) {
            throw new FileNotFoundException("No frame of " + video);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String itemPath(Uri uri) throws FileNotFoundException {
        String path = null;
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        if (uri.getPathSegments().size() > 3 && cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException("No media item " + uri);
        }
        return path;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            if (new File(cursor.getString(0)).delete()) {
                deleted++;
            }
        }
        cursor.close();
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        String kind = kind(uri);
        if (uri.getPathSegments().size() <= 3) {
            return "vnd.android.cursor.dir/" + kind;
        }
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return type;
    }

    // The index follows the files on disk: rows come and go with the files, so nothing is inserted or updated here.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Only the images, video and audio media tables are served here; other MediaStore paths, such
     * as the files or album tables, throw, while the platform provider answers them.
     */
    private static String kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2))) {
            String table = segments.get(1);
            if (table.equals("images") || table.equals("video") || table.equals("audio")) {
                return table.equals("images") ? "image" : table;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase());
    }

    // Like the device's scanner, skips hidden folders and folders holding a .nomedia file.
    private static void collect(File dir, String kind, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            String type = mimeType(child);
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                collect(child, kind, files);
            } else if (child.isFile() && type != null && type.startsWith(kind + "/")) {
                files.add(child);
            }
        }
    }

    // Ids stay with a file while the provider lives; new files get the next ids, older files first.
    private void assignIds(List<File> files) {
        // Ids live only in this map, so a new provider instance numbers the files again from 1;
        // the platform keeps its ids in its database.
        List<File> unseen = new ArrayList<>();
        for (File file : files) {
            if (!ids.containsKey(file.getAbsolutePath())) {
                unseen.add(file);
            }
        }
        Collections.sort(unseen, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getAbsolutePath().compareTo(b.getAbsolutePath());
            }
        });
        for (File file : unseen) {
            ids.put(file.getAbsolutePath(), ++lastId);
        }
    }

    private ContentValues row(File file, String kind) {
        String name = file.getName();
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_id", ids.get(file.getAbsolutePath()));
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType(file));
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        // Both dates come from the file's modification time, whereas the platform's date_added
        // records when the file was first indexed.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        // This is always the modification time in milliseconds; the device takes an image's date
        // from its EXIF data where that data is present.
        values.put("datetaken", file.lastModified());
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", parent.getName());
        if (kind.equals("image")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bounds.outWidth > 0) {
                values.put("width", bounds.outWidth);
                values.put("height", bounds.outHeight);
            }
        } else {
            values.putAll(probe(file, kind));
        }
        return values;
    }

    // Duration, size and tags of a video or audio file, read with ffprobe (found beside the ffmpeg that FfmpegPaths gives).
    private ContentValues probe(File file, String kind) {
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        ContentValues values = probed.get(key);
        if (values != null) {
            return values;
        }
        values = new ContentValues();
        String ffprobe = new File(new File(FfmpegPaths.getFfmpegPath(getContext())).getParentFile(), "ffprobe").getPath();
        try {
            Process process = new ProcessBuilder(ffprobe, "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration:format_tags=title,artist,album", "-of", "default=noprint_wrappers=1",
                    file.getAbsolutePath()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                int split = line.indexOf('=');
                String name = line.substring(0, Math.max(split, 0)).replace("TAG:", "").toLowerCase();
                String value = line.substring(split + 1);
                try {
                    if (name.equals("duration")) {
                        values.put("duration", Math.round(Double.parseDouble(value) * 1000));
                    } else if ((name.equals("width") || name.equals("height")) && kind.equals("video")) {
                        values.put(name, Integer.parseInt(value));
                    } else if (name.equals("title") || name.equals("artist") || name.equals("album")) {
                        values.put(name, value);
                    }
                } catch (NumberFormatException notANumber) {
                    // ffprobe prints N/A where it can't tell
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        probed.put(key, values);
        return values;
    }
}
