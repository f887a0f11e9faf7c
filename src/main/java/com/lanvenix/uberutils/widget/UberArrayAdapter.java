package com.lanvenix.uberutils.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base array adapter of the library's lists.
 */
public class UberArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * @param context the context
     * @param textViewResourceId the row layout, or 0 when the subclass builds its own rows
     * @param objects the backing list
     */
    public UberArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }
}
