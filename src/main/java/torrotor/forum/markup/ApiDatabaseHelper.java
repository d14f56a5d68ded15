/*
 * Stores notices, smilies and smiley types in a local SQLite database and offers save, count and
 * delete helpers over its three tables. Each save first looks up a row by its key. An existing
 * notice is left untouched, an existing smiley or type is updated, and a missing row is inserted.
 * Opening goes through overridden getters that take the helper's lock and then a class-wide lock,
 * so separate helper instances never open the database at the same time. Deleting a notice also
 * refreshes the notification badge count.
 */
package torrotor.forum.markup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import torrotor.forum.helpers.services.MyFirebaseMessagingService;

public class ApiDatabaseHelper extends SQLiteOpenHelper {
    //database version
    private static final int DATABASE_VERSION = 1;
    //database name
    private static final String DATABASE_NAME = "android_api";
    private final Context context;
    // Shared by every helper, so that only one at a time opens the database and a new database gets
    // its tables once. The helper's own lock is taken first, in the same order as saveNotice and the
    // framework's open take them.
    private static final Object OPEN_LOCK = new Object();

    public ApiDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        synchronized (OPEN_LOCK) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        synchronized (OPEN_LOCK) {
            return super.getReadableDatabase();
        }
    }

    // backslashes are escaped first, then each quote gets a backslash before it
    private static String escape(String str) {
        // Backslashes are doubled first so the quote step's added backslashes are not doubled too:
        // a'b\ becomes a\'b\\, with one backslash before the quote and two for the original.
        str = str.replaceAll("[\\\\]", "\\\\$0");
        str = str.replaceAll("[\\'\\\"]", "\\\\$0");
        return str;
    }

    // Synchronized: the poll service's page loads run on parallel threads, and an insert closes
    // the database that the other thread is using.
    public synchronized long saveNotice(String idNum, String author, String dateline, String authorid, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Integer.valueOf makes the id numeric before it is spliced into the SQL, and throws
        // NumberFormatException for any other text.
        String selectQuery = "SELECT  * FROM notice WHERE id = '" + Integer.valueOf(idNum) + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        long row_id;
        // An existing notice is returned by its id as-is, without updating any of its fields.
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                row_id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                cursor.close();
                return row_id;
            }
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("id", idNum);
        values.put("author", author);
        values.put("dateline", dateline);
        values.put("authorid", authorid);
        // ContentValues are bound as parameters, so the message is stored as it came.
        values.put("message", message);


        // insert row
        row_id = db.insert("notice", null, values);
        db.close();

        // SQLiteDatabase.insert returns -1 when the row cannot be written, so callers see -1
        // rather than an exception.
        return row_id;
    }

    public long saveSmiley(String code, String image, String typeid) {
        SQLiteDatabase db = this.getWritableDatabase();
        long row_id;
        ContentValues values = new ContentValues();
        // The code is escaped before both the lookup and the stored value, so a lookup matches
        // codes that earlier calls saved in escaped form.
        code = escape(code);
        String selectQuery = "SELECT  * FROM smilies WHERE code = ?";
        values.put("code", code);
        values.put("image", image);
        values.put("typeid", typeid);
        Cursor cursor = db.rawQuery(selectQuery, new String[]{code});
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                // An existing code keeps its row and id, only its image and type change, and the
                // first column, id, is returned.
                db.update("smilies", values, "code = ?", new String[]{code});
                row_id = cursor.getLong(0);
                cursor.close();
                return row_id;
            }
        }
        cursor.close();

        // insert row
        row_id = db.insert("smilies", null, values);
        db.close();

        return row_id;
    }

    public long saveSmileyType(String typeid, String available, String name, String displayorder, String directory) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Going through Integer normalizes the type id, so "07" is stored and matched as "7";
        // non-numeric text throws NumberFormatException.
        String typeidNumeric = String.valueOf(Integer.valueOf(typeid));
        String selectQuery = "SELECT  * FROM smiliestype WHERE id = '" + typeidNumeric + "'";
        ContentValues values = new ContentValues();
        values.put("id", typeidNumeric);
        values.put("available", available);
        values.put("name", escape(name));
        values.put("displayorder", displayorder);
        values.put("directory", directory);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                db.update("smiliestype", values, "id = '" + typeidNumeric + "'", null);
                db.close();
                // Column 0 is id, per the table definition in onCreate.
                return cursor.getLong(0);
            }
        }

        // insert row
        long row_id = db.insert("smiliestype", null, values);
        db.close();

        return row_id;
    }

    public int countSmilies(int typeid) {
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) always yields one row, so a type with no smilies returns 0 from that row.
        String selectQuery = "SELECT COUNT(*) FROM smilies WHERE typeid = '" + typeid + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
        }
        cursor.close();
        return 0;
    }

    public void deleteNotice(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("notice", "id = '" + Integer.valueOf(id) + "'", null);
        db.close();
        MyFirebaseMessagingService.refreshBadgeCount(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The notice and smiliestype ids come from the caller, while smilies ids are
        // AUTOINCREMENT; smilies.code is UNIQUE, which saveSmiley's lookup-then-update path
        // respects.
        db.execSQL("CREATE TABLE notice(id INTEGER PRIMARY KEY, author TEXT,dateline INTEGER, authorid INTEGER , message TEXT )");
        db.execSQL("CREATE TABLE smilies(id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE,image TEXT , typeid INTEGER)");
        db.execSQL("CREATE TABLE smiliestype(id INTEGER PRIMARY KEY , available INTEGER, name TEXT,displayorder INTEGER, directory TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table, including a login table that onCreate no longer
        // makes, and rebuilds them empty, so stored notices and smilies are lost.
        db.execSQL("DROP TABLE IF EXISTS login");
        db.execSQL("DROP TABLE IF EXISTS notice");
        db.execSQL("DROP TABLE IF EXISTS smilies");
        db.execSQL("DROP TABLE IF EXISTS smiliestype");
        onCreate(db);
    }
}
