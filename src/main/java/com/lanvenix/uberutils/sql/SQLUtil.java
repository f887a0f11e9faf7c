package com.lanvenix.uberutils.sql;

import android.database.Cursor;

/**
 * Reads columns of the cursor's current row by name. Each getter returns the given default when
 * the column is missing or its value is NULL.
 */
public final class SQLUtil {

    private SQLUtil() {
    }

    /** Reads an int column of the current row. */
    public static int getInt(String column, Cursor cursor, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    /** Reads a string column of the current row. */
    public static String getString(String column, Cursor cursor, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    /** Reads a double column of the current row. */
    public static double getDouble(String column, Cursor cursor, double defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getDouble(index);
    }
}
