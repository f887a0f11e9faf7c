/*
 * Shows the favorite resorts in a list backed by NotificationResortsAlarmArrayAdapter. The list
 * view is looked up once in onCreate. onResume reloads the favorites from the database and
 * installs a fresh adapter each time the screen returns to the front, so changes made elsewhere
 * show up.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.ui.NotificationResortsAlarmArrayAdapter;

import java.util.List;

public class NotificationResortsAlarmActivity extends BaseActivity {
	protected static final String LOG_TAG = "NotificationResortsAlarmActivity";

	private Context activityContext;
	private ListView favoriteResortsListView;
	private NotificationResortsAlarmArrayAdapter notificationResortsAlarmArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		favoriteResortsListView = (ListView) findViewById(R.id.favorite_resorts_list_view);
		activityContext = this;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.notification_resorts_activity;
	}
	
	@Override
	protected String getActionBarTitle() {
		return getString(R.string.notifications_title);
	}
	
	@Override
	protected String getScreenName() {
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(this);
		// The database helper is closed right after the fetch, before the list is handed to the
		// adapter.
		List<Resort> favoriteResortList = databaseHelper.fetchFavoriteResorts();
		databaseHelper.close();
		notificationResortsAlarmArrayAdapter =
			new NotificationResortsAlarmArrayAdapter(activityContext, favoriteResortList);
		favoriteResortsListView.setAdapter(notificationResortsAlarmArrayAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
