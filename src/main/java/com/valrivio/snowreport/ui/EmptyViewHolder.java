/*
 * Wraps a list's empty-state view and switches among its alternative children: a no-content
 * message, a loading spinner with an optional message, a no-results message, and an add-favorite
 * button. Each show method makes one of these four visible and hides the other three. The message
 * overloads first switch state, then set the text.
 */
package com.valrivio.snowreport.ui;

import android.view.View;
import android.widget.TextView;

import com.valrivio.snowreport.R;

/**
 * {@link EmptyViewHolder} maintains references to nested views
 * which can be displayed depending on the state of the list view:
 * <ul>
 * <li> no content available
 * <li> loading spinner
 * <li> no results available i.e. filtered result list is empty
 * </ul>
 *
 */
public class EmptyViewHolder {
	
	private final View mEmptyView;
	private final View noContentView;
	private final View spinnerView;
	private final TextView loadingMessageView;
	private final TextView noResultsView;
	private final View addFavoriteButtonView;
	
	public EmptyViewHolder(View emptyView) {
		super();
		
		mEmptyView = emptyView;
		// Child views are looked up once here and reused by every show method.
		noContentView = emptyView.findViewById(R.id.no_content);
		spinnerView = emptyView.findViewById(R.id.spinner);
		loadingMessageView = (TextView) emptyView.findViewById(R.id.loading_message);
		noResultsView = (TextView) emptyView.findViewById(R.id.no_results);
		addFavoriteButtonView = emptyView.findViewById(R.id.add_favorite_button);
	}
	
	public void setBackgroundColor(int color) {
		mEmptyView.setBackgroundColor(color);
	}
	
	public void showNoContentAvailable() {
		noContentView.setVisibility(View.VISIBLE);
		spinnerView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		addFavoriteButtonView.setVisibility(View.GONE);
	}
	
	public void showLoadingSpinner() {
		noContentView.setVisibility(View.GONE);
		spinnerView.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		addFavoriteButtonView.setVisibility(View.GONE);
	}

	public void showLoadingSpinner(int messageId) {
		showLoadingSpinner();
		// The loading message's visibility is never changed by this class; only its text is set.
		loadingMessageView.setText(messageId);
	}
	
	public void hideLoadingSpinner() {
		// Hides only the spinner and leaves the other three children as they were, so the area may
		// end up showing none of them.
		spinnerView.setVisibility(View.GONE);
	}
	
	public void showNoResults() {
		noContentView.setVisibility(View.GONE);
		spinnerView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		addFavoriteButtonView.setVisibility(View.GONE);
	}
	
	public void showNoResults(int messageId) {
		showNoResults();
		// The no-results overloads differ only in taking a string resource id or a literal string.
		noResultsView.setText(messageId);
	}
	
	public void showNoResults(String message) {
		showNoResults();
		noResultsView.setText(message);
	}
	
	public void showAddResortButton() {
		noContentView.setVisibility(View.GONE);
		spinnerView.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		addFavoriteButtonView.setVisibility(View.VISIBLE);
	}
}
