package com.valrivio.snowreport;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.ui.ResortDetailsDisplayUtils;

/**
 * Extends simple cursor adapter to allow custom views in a list and map click listeners for those
 * views
 * 
 */
class ResortsSimpleCursorAdapter extends SimpleCursorAdapter {

    /**
     * Constructor that merely delegates to the super class.
     * 
     * @param context The activity that this adapter is being built for
     * @param layout The layout to use for this list item
     * @param c The cursor that holds a result set of the resorts
     * @param from The fields to map from the adapter to the view
     * @param to The fields to populate in a view
     */
    public ResortsSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // Flags of 0 register no content observer.
        super(context, layout, c, from, to, 0);
    }

    /**
     * The onclick listener for the favorites button; toggles the resort's favorite state
     */
    private final View.OnClickListener mFavortiesButtonClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            // The tag is set in bindView. Any status other than "true" (case ignored) counts as
            // not favorite, so the click enables it.
            final Pair<Integer, String> tag = (Pair<Integer, String>) v.getTag();
            final int resortId = tag.first.intValue();
            final boolean enable = !tag.second.equalsIgnoreCase("true");
            FavoriteResortRegistryManager.setFavorite(ReiSnowReportApplication.getAppContext(), resortId, enable);
        }
    };

    /**
     * Builds the list item view and attaches a ViewHolder to it
     * 
     * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // One holder per row view. bindView reuses it through the view tag, so rows need not be
        // looked up again.
        final View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /**
     * Binds the view to a Cursor element. The favorites button gets the icon for the resort's
     * favorite state, and its tag holds the resort id and state for the click listener.
     * 
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context,
     *      android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor must contain "_id" and "favorite" columns. A missing one gives index -1 and
        // the read throws.
        final int resortIdColumnIndex = cursor.getColumnIndex("_id");
        final int resortId = cursor.getInt(resortIdColumnIndex);
        
        holder.setResortId(resortId);
        holder.cursorPosition = cursor.getPosition();

        final int favoritesColumnIndex = cursor.getColumnIndex("favorite");
        // A null favorite value throws on equalsIgnoreCase.
        final String favoriteStatus = cursor.getString(favoritesColumnIndex);
        final int imageResId = ResortDetailsDisplayUtils.getFavoriteIconResId(
                favoriteStatus.equalsIgnoreCase("true"));
        holder.favoritesButton.setImageDrawable(
                mContext.getResources().getDrawable(imageResId));
        // Re-tagged on every bind, so a recycled row acts on its current resort, not the one it
        // showed before.
        holder.favoritesButton.setTag(Pair.create(resortId, favoriteStatus));
        holder.favoritesButton.setOnClickListener(mFavortiesButtonClickListener);
    }

    /**
     * This overrides CursorAdapter's requery on change, so the current cursor stays as it is.
     */
    @Override
    protected void onContentChanged() {
        // Intentionally does nothing on content changes
    }

    /**
     * Holds related items for the lists rows
     */
    public static class ViewHolder {
        int resortId;
        /**
         * Position of the row at its last bind.
         */
        int cursorPosition;
        final ImageView favoritesButton;
        ViewHolder(View view) {
            favoritesButton = (ImageView) view.findViewById(R.id.favorites_button);
        }

        public int getResortId() {
            return resortId;
        }

        public void setResortId(int resortId) {
            this.resortId = resortId;
        }
        
        public int getCursorPosition() {
            return cursorPosition;
        }

    }

}
