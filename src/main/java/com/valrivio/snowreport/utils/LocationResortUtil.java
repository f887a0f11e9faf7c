package com.valrivio.snowreport.utils;

import android.database.Cursor;

import com.valrivio.snowreport.model.Resort;

import java.util.ArrayList;

/**
 * Turns resort rows into Resort objects for the map.
 */
public final class LocationResortUtil
{
    private LocationResortUtil()
    {
        // do nothing
    }

    /**
     * Builds one Resort per row of a list adapter's live cursor. The cursor is left open and at
     * the position it had. A null cursor gives an empty list.
     */
    public static ArrayList<Resort> buildResortListFromCursor(Cursor cursor)
    {
        ArrayList<Resort> resorts = new ArrayList<Resort>();
        if (cursor != null)
        {
            int position = cursor.getPosition();
            if (cursor.moveToFirst())
            {
                do
                {
                    resorts.add(new Resort(cursor));
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(position);
        }
        return resorts;
    }
}
