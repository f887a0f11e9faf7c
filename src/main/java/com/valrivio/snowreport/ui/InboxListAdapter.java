/*
 * Shows rich push messages as rows with a title, sent date and unread indicator, taken from a list
 * that set replaces wholesale. Each row's background reflects a SparseBooleanArray of checked
 * positions. setChecked, toggleChecked and clearCheckedItems update it, and each calls
 * notifyDataSetChanged to repaint. getCheckedMessageIds maps checked positions back to message ids
 * in the current list, so positions only have meaning against the list last passed to set.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.utils.DateUtil;
import com.valrivio.snowreport.utils.ViewUtils;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InboxListAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * Owned by the adapter and changed only through set; it starts empty, so getCount is 0 until
	 * set is called.
	 */
	private final List<RichPushMessage> items;
	private SparseBooleanArray mCheckedPositions = new SparseBooleanArray();

	public InboxListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<RichPushMessage>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names a slot in the current list, not a message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (null == view) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.inbox_list_item, parent, false);
			view.setTag(new ViewHolder(view));
		}

		// The holder comes from the tag in both branches, since a new view was tagged just above.
		ViewHolder holder = (ViewHolder)view.getTag();

		RichPushMessage message = (RichPushMessage) getItem(position);
		// Read state drives both the indicator's visibility and its content description, so screen
		// readers announce read or unread; INVISIBLE keeps the indicator's space in the layout.
		int contentDescriptionId = message.isRead()
				? R.string.message_center_message_read
				: R.string.message_center_message_unread;
		holder.unreadIndicator.setVisibility(message.isRead() ? View.INVISIBLE : View.VISIBLE);
		holder.unreadIndicator.setContentDescription(context.getString(contentDescriptionId));
		holder.title.setText(message.getTitle());
		holder.timeStamp.setText(DateUtil.getMessageDate(context, message.getSentDate()));

		// Applied on every call so a recycled row drops the checked look of its previous position.
		setBackground(position, view);

		return view;
	}

	public void set(Collection<RichPushMessage> messages) {
		// Clearing before addAll replaces the list rather than appending; checked positions are
		// left as they were.
		items.clear();
		items.addAll(messages);
		notifyDataSetChanged();
	}

	
	private static class ViewHolder {
		final TextView title;
		final TextView timeStamp;
		final ImageView unreadIndicator;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.title);
			timeStamp = (TextView) view.findViewById(R.id.date_sent);
			unreadIndicator = (ImageView) view.findViewById(R.id.unread_indicator);
		}
	}
	
	public boolean hasCheckedItems() {
		boolean hasCheckedItems = false;
		for (int idx = 0; idx < mCheckedPositions.size(); ++idx) {
			int position = mCheckedPositions.keyAt(idx);
			
			boolean isChecked = mCheckedPositions.get(position, false);
			if (isChecked) {
				hasCheckedItems = true;
				break;
			}
		}
		
		return hasCheckedItems;
	}
	
	public SparseBooleanArray getCheckedItemPositions() {
		return mCheckedPositions;
	}
	
	public boolean isChecked(int position) {
		return mCheckedPositions.get(position, false);
	}
	
	public void setChecked(int position, boolean checked) {
		mCheckedPositions.put(position, checked);
		notifyDataSetChanged();
	}
	
    public void toggleChecked(int position) {
		boolean checked = !mCheckedPositions.get(position, false);
		
		setChecked(position, checked);
    }
	
	public void clearCheckedItems() {
		mCheckedPositions.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Padding is captured in a Rect because replacing the background can reset the view's padding
	 * to the drawable's own.
	 */
	private static Rect savePadding(View view) {
		Rect rect = new Rect();
		
		rect.left = view.getPaddingLeft();
		rect.top = view.getPaddingTop();
		rect.right = view.getPaddingRight();
		rect.bottom = view.getPaddingBottom();
		return rect;
	}
	
	private static void restorePadding(Rect rect, View view) {
		view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
	}

	private void setBackground(int position, View view) {
		Rect rect = savePadding(view);

		int backgroundDrawableResId = isChecked(position)
		?
			R.drawable.list_focused_snowblind
		:
			R.drawable.selectable_background_snowblind;
		
		ViewUtils.setBackground(view, context.getResources().getDrawable(backgroundDrawableResId));
		
		restorePadding(rect, view);
	}

	/**
	 * Skips positions stored as false; entries 1 to true and 3 to false yield only the id of the
	 * message at position 1.
	 */
	public List<String> getCheckedMessageIds() {
		List<String> messageIds = new ArrayList<String>();
		
		SparseBooleanArray checkedItemPositions = mCheckedPositions;
		for (int idx = 0; idx < checkedItemPositions.size(); ++idx) {
			int position = checkedItemPositions.keyAt(idx);
			
			boolean isChecked = checkedItemPositions.get(position, false);
			if (isChecked) {
				RichPushMessage richPushMessage = (RichPushMessage) getItem(position);
				messageIds.add(richPushMessage.getMessageId());
			}
		}
		return messageIds;
	}
}
