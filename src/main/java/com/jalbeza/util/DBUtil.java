/*
 * Helpers to close databases and cursors, skipping nulls and ones already closed, and to turn a
 * cursor's rows into a JSON array of column-name-to-value objects.
 */
package com.jalbeza.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {

    /**
     * Null or already closed entries are skipped, so a caller can pass everything it opened,
     * including the ones that failed to open; passing none does nothing.
     */
    public static void closeDatabase(SQLiteDatabase... databases) {
        for (SQLiteDatabase database : databases) {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }

    public static void closeCursor(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Each remaining row as an object of column name to value.
     */
    public static JSONArray cursor2Json(Cursor cursor) {
        JSONArray rows = new JSONArray();
        try {
            // Reads from the cursor's current position onward, so rows already passed are left
            // out. The cursor ends past its last row and is not closed here.
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers are stored as long, floats as double, and SQL NULL as
                            // JSONObject.NULL so the key still appears; any other type goes
                            // through getString.
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), JSONObject.NULL);
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            // A JSON error drops every row gathered so far and returns null, never a partial
            // array.
            return null;
        }
        return rows;
    }
}
