/*
 * Mirrors the selection in AppUtils.templateItems into a table named media, one row per MediaItem,
 * and rebuilds that list from it. addMedia writes one row and clears the table first when the item
 * starts a selection; loadSelectedImages replaces the list's contents with the stored rows.
 * Booleans are stored as 0 and 1 and read back as true only when equal to 1.
 */
package top.images.tovideo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;

import java.io.IOException;

/**
 * The current project's selected media, kept in SQLite so that the selection outlives the process.
 */
public class MediaDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "media";

    public MediaDatabase(Context context) throws IOException {
        // At version 1, onCreate runs only when media.db is first created.
        super(context, "media.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key; insertion order survives through SQLite's implicit rowid.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, path TEXT, position INTEGER, type INTEGER,"
                + " folder_id INTEGER, selection_index INTEGER, is_local INTEGER, from_facebook INTEGER, selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    /** Stores one selected item; the first item of a new selection replaces the stored one. */
    public void addMedia(MediaItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // The comparison is by identity. For a selection [A, B] added in order, adding A clears
        // the old rows and B is appended after it; while the list is empty, each call clears the
        // table first.
        if (AppUtils.templateItems.isEmpty() || AppUtils.templateItems.get(0) == item) {
            db.delete(TABLE, null, null);
        }
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("path", item.path);
        values.put("position", item.position);
        values.put("type", item.type);
        values.put("folder_id", item.folderId);
        values.put("selection_index", item.selectionIndex);
        values.put("is_local", item.isLocal ? 1 : 0);
        values.put("from_facebook", item.fromFacebook ? 1 : 0);
        values.put("selected", item.selected ? 1 : 0);
        db.insert(TABLE, null, values);
    }

    /** Refills AppUtils.templateItems with the stored selection, in selection order. */
    public void loadSelectedImages() {
        // Rows are sorted by selection_index, with rowid breaking ties so that equal indexes keep
        // insertion order.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "selection_index, rowid");
        // The list is cleared even when the table is empty, which leaves no items.
        AppUtils.templateItems.clear();
        while (cursor.moveToNext()) {
            MediaItem item = new MediaItem();
            item.id = cursor.getInt(cursor.getColumnIndex("id"));
            item.path = cursor.getString(cursor.getColumnIndex("path"));
            item.position = cursor.getInt(cursor.getColumnIndex("position"));
            item.type = cursor.getInt(cursor.getColumnIndex("type"));
            item.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));
            item.selectionIndex = cursor.getInt(cursor.getColumnIndex("selection_index"));
            item.isLocal = cursor.getInt(cursor.getColumnIndex("is_local")) == 1;
            item.fromFacebook = cursor.getInt(cursor.getColumnIndex("from_facebook")) == 1;
            item.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
            AppUtils.templateItems.add(item);
        }
        cursor.close();
    }
}
