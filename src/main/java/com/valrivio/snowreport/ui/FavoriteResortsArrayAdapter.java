/*
 * Binds ResortDetail objects to rows that show the resort name, high temperature, weather icon, 24
 * and 48 hour new snow, base depth and a notification icon. getView inflates or recycles a row,
 * paints its background from the adapter's own checked-position map, then fills it through
 * onBindViewHolder and populateResortCurrentConditions. Checked state lives in a
 * SparseBooleanArray keyed by list position. setChecked, toggleChecked and clearCheckedItems
 * change it, and each calls notifyDataSetChanged so visible rows repaint.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.WeatherForecast;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.utils.MeasurementUtil;
import com.valrivio.snowreport.utils.ViewUtils;
import com.valrivio.snowreport.widget.UnitOfLengthView;
import com.lanvenix.uberutils.widget.UberArrayAdapter;

import java.util.List;

public class FavoriteResortsArrayAdapter extends UberArrayAdapter<ResortDetail> {
	
	/**
	 * Keyed by row position; an entry can hold false after unchecking, since setChecked stores the
	 * value instead of removing the key.
	 */
	private SparseBooleanArray mCheckedPositions = new SparseBooleanArray();
	/**
	 * Zero goes to the superclass as the text view resource id, since getView here inflates and
	 * fills its own layout.
	 */
	private static final int NO_TEXT_VIEW_RESOURCE_ID_ALLOWED = 0;
	
	public FavoriteResortsArrayAdapter(Context context, List<ResortDetail> list) {
		super(context, NO_TEXT_VIEW_RESOURCE_ID_ALLOWED, list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (null == view) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.favorite_resorts_list_item, parent, false);
			viewHolder = onCreateViewHolder(view);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)view.getTag();
		}
		
		// The background is set on every call, before binding, so a recycled row drops the checked
		// look of the position it showed before.
		setBackground(position, view);
		onBindViewHolder(viewHolder, position);
		
		return view;
	}
	
    // Create new views (invoked from getView)
	private ViewHolder onCreateViewHolder(View view) {
		return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked from getView)
	private void onBindViewHolder(ViewHolder viewHolder, int position) {
    	ResortDetail resortDetail = getItem(position);
    	
    	if (resortDetail != null) {
    		resortDetail.refreshSummary(getContext());
    		
	    	populateResortCurrentConditions(resortDetail, viewHolder);
	    	
	    	viewHolder.resortNameView.setText(resortDetail.getName());

	        // Shown only when the resort wants condition notifications and notifications are on
	        // overall; INVISIBLE rather than GONE keeps the icon's space so the row layout does
	        // not shift.
	        int notificationIconViewVisibility = resortDetail.isUserWantsToBeNotifiedOfConditions()
	    			&& RemoteNotificationManager.isOverallNotificationsOn(getContext())
	    	?
	    		View.VISIBLE
	    	:
	    		View.INVISIBLE;
	    	
	    	viewHolder.notificationIconView.setVisibility(notificationIconViewVisibility);
    	}
    }

	private void populateResortCurrentConditions(ResortDetail resortDetail, ViewHolder viewHolder) {
    	viewHolder.baseSnowView.setInches(resortDetail.getBaseSnowDepth());
    	// A null figure or a stale report shows 0 instead of the reported value, so 6 inches
    	// reported on a stale resort shows 0. Base depth is passed through without these checks.
    	viewHolder.newSnow24View.setInches(resortDetail.getReportedSnowfall24() != null && !resortDetail.isStale()
    			? resortDetail.getReportedSnowfall24().intValue()
				: 0);
    	viewHolder.newSnow48View.setInches(resortDetail.getReportedSnowfall48() != null && !resortDetail.isStale()
    			? resortDetail.getReportedSnowfall48().intValue()
				: 0);
    	
    	WeatherForecast forecast = resortDetail.getCurrentWeatherForecast();
    	// Both Fahrenheit and Celsius highs go to MeasurementUtil.formatDisplayTemperature, which
    	// returns the displayed string.
    	viewHolder.highTempView.setText(
    			MeasurementUtil.formatDisplayTemperature(getContext(), forecast.getHighTempFarenheit(), forecast.getHighTempCelsius()));
    	
    	String currentWeatherIconName = resortDetail.getCurrentWeatherConditions().getConditionIconName();
    	// The condition icon name is mapped to a WeatherIcon, whose small drawable is shown in the
    	// row.
    	WeatherIcon todaysWeatherIcon = WeatherIcon.getWeatherIcon(currentWeatherIconName);
    	viewHolder.resortWeatherIcon.setImageDrawable(todaysWeatherIcon.getDrawableSmall(getContext()));
	}
	
	public boolean hasCheckedItems() {
		boolean hasCheckedItems = false;
		// Scans for any true value because false entries remain after unchecking; checking then
		// unchecking position 2 leaves one entry, 2 to false, and the result is false.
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
		// Returns the field itself, not a copy, so a caller's edits change row backgrounds without
		// a notifyDataSetChanged.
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
	
	private void setBackground(int position, View view) {
		// Setting a background drawable can replace the view's padding with the drawable's own, so
		// the four values are read first and restored afterwards.
		int paddingStart = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingEnd = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		
		int backgroundDrawableResId = isChecked(position)
		?
			R.drawable.list_focused_snowblind
		:
			R.drawable.selectable_background_snowblind;
		
		ViewUtils.setBackground(view, getContext().getResources().getDrawable(backgroundDrawableResId));
		view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
	}
	
	private static class ViewHolder {
		final TextView resortNameView;
		final TextView highTempView;
		final ImageView resortWeatherIcon;
		final UnitOfLengthView newSnow24View;
		final UnitOfLengthView newSnow48View;
		final UnitOfLengthView baseSnowView;
		final ImageView notificationIconView;
		
		public ViewHolder(View view) {
			this.resortNameView = (TextView) view.findViewById(R.id.resort_name);
			this.highTempView = (TextView) view.findViewById(R.id.high_temp);
			this.resortWeatherIcon = (ImageView) view.findViewById(R.id.resort_weather_icon);
			this.newSnow24View = (UnitOfLengthView) view.findViewById(R.id.new_snow_24);
			this.newSnow48View = (UnitOfLengthView) view.findViewById(R.id.new_snow_48);
			this.baseSnowView = (UnitOfLengthView) view.findViewById(R.id.base_snow);
			this.notificationIconView = (ImageView) view.findViewById(R.id.notification_icon);
		}
	}
}
