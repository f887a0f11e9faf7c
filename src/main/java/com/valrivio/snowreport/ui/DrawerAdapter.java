/*
 * Supplies the navigation drawer rows: one row per string in the nav_drawer_titles array plus one
 * extra image row for the logo. getItemViewType sorts each position into header, plain option,
 * option with a badge, or image. getView inflates the matching layout only for a new view and
 * caches its child views in a ViewHolder tag. setUnreadMessageCount stores a count that getView
 * shows as a badge on the message center row. Header and image rows report themselves disabled.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.snowreport.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * {@link DrawerAdapter} is the content for the navigation drawer.
 *
 */
public class DrawerAdapter extends BaseAdapter {
	
	/**
	 * The indices below are fixed positions in the drawer list and must match the order of
	 * nav_drawer_titles.
	 */
	public static final int LOGO_COUNT = 1;
	public static final int MESSAGE_CENTER_IDX = 1;
	public static final int NOTIFICATIONS_IDX = 2;
	public static final int SETTINGS_IDX = 3;
	public static final int FEEDBACK_IDX = 4;
	public static final int SHOP_NATIVE_APP_IDX = 6;
	public static final int SHOP_STORE_LOCATOR_IDX = 7;
	public static final int SHOP_MOBILE_WEB_IDX = 8;
	/**
	 * 8 + 1 = 9, the image row placed after the last shop entry.
	 */
	public static final int REI_LOGO_IDX = SHOP_MOBILE_WEB_IDX + LOGO_COUNT;
	
	private final Context mContext;
	private final String[] mDrawerTitles;
	private int mUnreadMessageCount;
	/**
	 * Positions 0 and 5 are section headings; the array must stay sorted ascending because
	 * getItemViewType searches it with Arrays.binarySearch.
	 */
	public static final int[] HEADER_IDXES = new int[]{LOGO_COUNT - 1, SHOP_NATIVE_APP_IDX - 1};

	public DrawerAdapter(Context context) {
		super();
		mContext = context;
		mDrawerTitles = context.getResources().getStringArray(R.array.nav_drawer_titles);
	}

	public void setUnreadMessageCount(int messagesCount) {
		mUnreadMessageCount = messagesCount;
		// Makes the list call getView again so the badge reflects the new count.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A missing title array still yields one row, the logo.
		int count = mDrawerTitles != null
				? mDrawerTitles.length
				: 0;
		
		++count; // image view for REI logo
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		return mDrawerTitles[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		int viewType = getItemViewType(position);
		
		View view = convertView;
		ViewHolder holder;
		// Only a null convertView inflates a layout; the list recycles views per view type, so a
		// recycled view already has the right layout and holder tag.
		if (null == view) {
			int layoutResId;
			
			switch (viewType) {
			case ITEM_VIEW_TYPE_HEADER:
				layoutResId = R.layout.nav_drawer_list_item_heading;
				break;
				
			case ITEM_VIEW_TYPE_OPTION_2:
				layoutResId = R.layout.nav_drawer_list_item_2;
				break;

			case ITEM_VIEW_TYPE_IMAGE:
				layoutResId = R.layout.nav_drawer_list_item_image;
				break;

			case ITEM_VIEW_TYPE_OPTION:
			default:
				layoutResId = R.layout.nav_drawer_list_item;
				break;
			}
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(layoutResId, viewGroup, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		
		// The image row has no entry in mDrawerTitles, so it only sets the logo drawable and never
		// indexes the array.
		if (viewType == ITEM_VIEW_TYPE_IMAGE) {
			holder.icon.setImageResource(R.drawable.nav_logo);
		}
		else {
			String title = mDrawerTitles[position];
			if (viewType == ITEM_VIEW_TYPE_HEADER) {
				title = title.toUpperCase(Locale.getDefault());
			}
			
			holder.text1.setText(title);
			
			if (viewType == ITEM_VIEW_TYPE_OPTION_2) {
				// Zero or a negative count hides the badge with GONE so it takes no space; a count
				// of 3 shows "3".
				if (mUnreadMessageCount > 0) {
					holder.text2.setVisibility(View.VISIBLE);
					holder.text2.setText(String.valueOf(mUnreadMessageCount));
				}
				else {
					holder.text2.setVisibility(View.GONE);
				}
				holder.text2.setBackgroundResource(R.drawable.message_badge);
			}
		}
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_OPTION = 1;
	private static final int ITEM_VIEW_TYPE_OPTION_2 = 2;
	private static final int ITEM_VIEW_TYPE_IMAGE = 3;
	
	/**
	 * Checks run in order: logo position, then header positions, then message center. Position 9
	 * gives IMAGE, 5 gives HEADER, 1 gives OPTION_2, 3 gives OPTION.
	 */
	@Override
	public int getItemViewType(int position) {
		// MESSAGE_CENTER_IDX is the only row with a second text view for the unread
		// badge.
		return position == REI_LOGO_IDX
				? ITEM_VIEW_TYPE_IMAGE
				: Arrays.binarySearch(HEADER_IDXES, position) >= 0
					? ITEM_VIEW_TYPE_HEADER
					: position == MESSAGE_CENTER_IDX
						? ITEM_VIEW_TYPE_OPTION_2
						: ITEM_VIEW_TYPE_OPTION;
	}
	
	@Override
	public int getViewTypeCount() {
		// Types are numbered 0 to 3, so the count is 4, and each type stays below it as the
		// adapter contract needs.
		return ITEM_VIEW_TYPE_IMAGE + 1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int viewType = getItemViewType(position);
		return viewType != ITEM_VIEW_TYPE_HEADER && viewType != ITEM_VIEW_TYPE_IMAGE;
	}
	
	class ViewHolder {
		final TextView text1;
		final TextView text2;
		final ImageView icon;

		/**
		 * A layout lacking one of these ids leaves that field null, and getView only touches the
		 * fields its row type uses.
		 */
		public ViewHolder(View view) {
			text1 = (TextView) view.findViewById(android.R.id.text1);
			text2 = (TextView) view.findViewById(android.R.id.text2);
			icon = (ImageView) view.findViewById(android.R.id.icon);
		}
	}
}
