/*
 * Shows a resort's phone number, email, website and location in four sections, hides each section
 * that has no data, and reports taps to the host activity. The ResortDetail travels in the
 * arguments bundle built by newInstance. It is read back in onCreateView, before onViewCreated
 * runs setupUi to fill the sections. Each tappable view carries a ResortInfoDetails tag, and
 * onClick passes that tag to the OnResortInfoLinkClickListener obtained in onAttach. When no
 * section has data, an empty row is shown instead.
 */
package com.valrivio.snowreport.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.ui.ResortDetailsDisplayUtils;
import com.valrivio.snowreport.utils.DeviceUtils;
import com.valrivio.snowreport.utils.ObjectUtils;
import com.lanvenix.uberutils.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class ResortInfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * Bundle key shared by newInstance, which stores the detail, and onCreateView, which reads it
	 * back.
	 */
	private static final String ARG_RESORT_DETAIL_KEY = "resort_detail";

	/**
	 * Stored as view tags on the tappable rows; onClick reads the tag to tell the listener which
	 * row was tapped.
	 */
	public static enum ResortInfoDetails{
		PHONE_NUMBER,EMAIL,WEB_URL,LOCATION
	}

	private ResortDetail mResortDetail;

	private OnResortInfoLinkClickListener mOnResortInfoLinkClickListener;

	public ResortInfoFragment(){
		super();
	}

	/**
	 * Use this factory so the detail rides in the arguments bundle, which the framework keeps when
	 * it recreates the fragment. A fragment built with the bare constructor has no detail, so
	 * every section hides and only the empty row shows.
	 */
	public static ResortInfoFragment newInstance(ResortDetail resortDetail){

		ResortInfoFragment fragment = new ResortInfoFragment();

		//Supply parameters as an arguments bundle
		Bundle args = new Bundle();
		args.putParcelable(ARG_RESORT_DETAIL_KEY, resortDetail);
		fragment.setArguments(args);

		return fragment;

	}


	@Override
    public void onAttach(Activity activity){

		super.onAttach(activity);

		// The host activity becomes the listener that onClick calls for every tapped row.
		mOnResortInfoLinkClickListener = ObjectUtils.asRequiredType(activity, OnResortInfoLinkClickListener.class);

	}

	@Override
    public void onDetach(){

		// Dropped so the fragment keeps no reference to an activity it is no longer attached to.
		mOnResortInfoLinkClickListener = null;
		super.onDetach();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.resort_info_fragment, container, false);

		if(getArguments() != null){

			// Read here rather than in setupUi so mResortDetail is already set when onViewCreated
			// configures the sections.
			mResortDetail = getArguments().getParcelable(ARG_RESORT_DETAIL_KEY);

		}

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){

		super.onViewCreated(view, savedInstanceState);

		setupUi();

	}

	@Override
	public void onClick(View view) {

		// Only views wired by the configure methods get this listener, and each is tagged first,
		// so the cast always yields one of the four values.
		final ResortInfoDetails resortInfo = (ResortInfoDetails)view.getTag();

		mOnResortInfoLinkClickListener.onResortInfoLinkClick(resortInfo);

	}

	@Override
	public void onDestroyView(){

		// Cleared together with the view; onCreateView reads it from the arguments again when the
		// view is rebuilt.
		mResortDetail = null;
		super.onDestroyView();

	}

	private void setupUi() {

		final View rootView = getView();

		if(rootView != null){

			// All four configure calls run rather than stopping at the first success, because each
			// call also hides its own section when that section has no data.
			boolean hasAtLeastOneSection = false;

			if(configurePhoneNumberTextView(rootView)){

				hasAtLeastOneSection = true;

			}

			if(configureEmailTextView(rootView)){

				hasAtLeastOneSection = true;

			}

			if(configureWebsiteTextView(rootView)){

				hasAtLeastOneSection = true;

			}

			if(configureResortLocationTextView(rootView)){

				hasAtLeastOneSection = true;

			}

			//Show the empty row only when no section was configured
			setEmptyRowVisible(rootView, !hasAtLeastOneSection);

		}

	}

	/**
	 * Returns true when a phone number is shown. Without telephony the number stays visible but is
	 * disabled and gets no tag or listener, so it cannot be tapped.
	 */
	private boolean configurePhoneNumberTextView(View rootView){

		boolean hasPhoneNumber = false;

		final View phoneNumberSection = rootView.findViewById(R.id.phone_number_section);
		final TextView phoneNumberTextView = (TextView)rootView.findViewById(R.id.phone_number_text_view);

		if(mResortDetail != null && StringUtils.isNotBlank(mResortDetail.getPhoneNumber())){

			phoneNumberTextView.setText(mResortDetail.getPhoneNumber());

			if(DeviceUtils.isTelephonyAvailable(getActivity())){

				phoneNumberTextView.setTag(ResortInfoDetails.PHONE_NUMBER);
				phoneNumberTextView.setOnClickListener(this);

			} else {

				phoneNumberTextView.setEnabled(false);

			}

			hasPhoneNumber = true;

		} else {

			phoneNumberSection.setVisibility(View.GONE);

		}

		return hasPhoneNumber;

	}

	private boolean configureEmailTextView(View rootView){

		boolean hasEmail = false;

		final View emailSection = rootView.findViewById(R.id.email_section);
		final TextView emailTextView = (TextView)rootView.findViewById(R.id.email_text_view);

		if(mResortDetail != null && StringUtils.isNotBlank(mResortDetail.getEmailAddress())){

			emailTextView.setText(mResortDetail.getEmailAddress());

			emailTextView.setTag(ResortInfoDetails.EMAIL);
			emailTextView.setOnClickListener(this);

			hasEmail = true;

		} else {

			emailSection.setVisibility(View.GONE);

		}

		return hasEmail;

	}

	private boolean configureWebsiteTextView(View rootView){

		boolean hasWebsite = false;

		final View websiteSection = rootView.findViewById(R.id.website_section);
		final TextView websiteTextView = (TextView)rootView.findViewById(R.id.website_text_view);

		if(mResortDetail != null && StringUtils.isNotBlank(mResortDetail.getWebUrl())){

			websiteTextView.setText(mResortDetail.getWebUrl());

			// A URL that java.net.URI rejects is still shown as text but is disabled and not
			// clickable; for example, a URL containing a space fails to parse.
			if(isValidUri(mResortDetail.getWebUrl())){

				websiteTextView.setTag(ResortInfoDetails.WEB_URL);
				websiteTextView.setOnClickListener(this);

			} else {

				websiteTextView.setEnabled(false);

			}

			hasWebsite = true;

		} else {

			websiteSection.setVisibility(View.GONE);

		}

		return hasWebsite;

	}

	private boolean configureResortLocationTextView(View rootView){

		boolean hasLocation = false;

		final View locationSection = rootView.findViewById(R.id.location_section);
		final TextView locationTextView = (TextView)rootView.findViewById(R.id.location_text_view);

		// Both coordinates are needed, and NaN in either one hides the section. The displayed text
		// comes from ResortDetailsDisplayUtils, not from the raw coordinates.
		if(mResortDetail != null 
				&& !Double.isNaN(mResortDetail.getLatitude())
				&& !Double.isNaN(mResortDetail.getLongitude())){

			locationTextView.setTag(ResortInfoDetails.LOCATION);
			locationTextView.setOnClickListener(this);

			locationTextView.setText(ResortDetailsDisplayUtils.getAddressDisplay(locationTextView.getContext(), mResortDetail));

			hasLocation = true;

		} else {

			locationSection.setVisibility(View.GONE);

		}

		return hasLocation;

	}

	/**
	 * Static and null-checked, so a layout without an R.id.empty view is skipped silently.
	 */
	private static void setEmptyRowVisible(View rootView, boolean visible){

		final View empty = rootView.findViewById(R.id.empty);

		if(empty != null){

			empty.setVisibility(visible ? View.VISIBLE : View.GONE);

		}

	}

	/**
	 * Valid here only means that java.net.URI can parse the string, so a string without a scheme
	 * also passes.
	 */
	private static boolean isValidUri(String uriString){

		boolean isValid = false;

		try {

			//Make sure it is a valid URI
			new URI(uriString);
			isValid = true;

		} catch (URISyntaxException use){

			//Do nothing

		}

		return isValid;

	}

	/**
	 * Implemented by the host activity, which receives only the row type, not the phone number,
	 * address or URL itself.
	 */
	public interface OnResortInfoLinkClickListener {

		public void onResortInfoLinkClick(ResortInfoDetails resortInfoDetails);

	}

}
