/*
 * Opens the shared database file and runs a creation statement only when sqlite_master does not
 * list the named table.
 */
package app.bus.ticket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's one SQLite database and creates a table in it with the given statement when the
 * table is not there yet.
 */
public abstract class DatabaseOpener {

    private static final String databaseName = "twbus.db";

    public static SQLiteDatabase openDatabase(Context context, String createSql, String table) {
        SQLiteDatabase db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);

        Cursor result = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { table });
        boolean exists = result.moveToFirst();
        result.close();

        // When the table already exists, createSql is skipped, so the existing table keeps its old
        // columns.
        if (!exists)
            db.execSQL(createSql);
        return db;
    }
}
