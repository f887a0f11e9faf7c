/*
 * Shows one ski resort's snow report and keeps it current. The fragment takes either a parcelable
 * ResortDetail or a resort id from its arguments. onCreate settles which detail and id to use,
 * preferring saved state over arguments. onViewCreated binds the layout into a Views holder and
 * starts the background image load. onResume decides whether to fetch the detail over HTTP through
 * ResortDetailGetTask, whose callbacks replace the held detail and repopulate the UI. mViews
 * exists only between onViewCreated and onDestroyView, so the async callbacks check it before
 * touching views. When opened stand-alone, the fragment also adds a favorite item to the options
 * menu.
 */
package com.valrivio.snowreport.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.NotificationsActivity;
import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.ResortTwitterFeedActivity;
import com.valrivio.snowreport.TrailMapActivity;
import com.valrivio.snowreport.WebcamActivity;
import com.valrivio.snowreport.loader.BackgroundImageTask;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.manager.ResortDetailBackgroundImageManager;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.WeatherConditions;
import com.valrivio.snowreport.model.WeatherForecast;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;
import com.valrivio.snowreport.omniture.TrackShareEvent;
import com.valrivio.snowreport.server.RemoteNotificationManager;
import com.valrivio.snowreport.task.ResortDetailGetTask;
import com.valrivio.snowreport.ui.ResortDetailsDisplayUtils;
import com.valrivio.snowreport.ui.WeatherForecastDisplayUtils;
import com.valrivio.snowreport.ui.WeatherIcon;
import com.valrivio.snowreport.utils.DateUtil;
import com.valrivio.snowreport.utils.LauncherUtils;
import com.valrivio.snowreport.utils.MeasurementUtil;
import com.valrivio.snowreport.utils.MessageFactory;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.valrivio.snowreport.widget.UnitOfLengthView;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.UberLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the listener for its own section clicks, the snow-depth dialog, the resort fetch
 * and the background bitmap load. The hosting activity may also implement OnResortLoadedListener
 * to hear about successful loads.
 */
public class ResortDetailFragment
        extends Fragment
        implements View.OnClickListener, NotificationSnowDepthSettingDialogFragment.OnSnowDepthSettingChangedListener
        , ResortDetailGetTask.GetResortDetailCallbacks, BackgroundImageTask.BitmapLoadCallback
{

    private static final String LOG_TAG = ResortDetailFragment.class.getSimpleName();

    /**
     * ARG_RESORT is also the key under which onSaveInstanceState stores the current detail.
     */
    public static final String ARG_RESORT = "actualResort";
    public static final String ARG_RESORT_ID_INT = "resort_id";
    public static final String ARG_IS_STAND_ALONE = "isStandAlone";
    public static final String ARG_POSITION = "position";

    /**
     * Stays null until a detail is known. onResume, onResortFailedToLoad and
     * fetchResortDetailsIfConnected replace null with the NULL_RESORT_DETAIL sentinel, and a
     * successful fetch replaces it with the result.
     */
    private ResortDetail mResortDetail;
    /**
     * Drives the favorite icon in the action bar. It is seeded from the detail, flipped by the
     * menu item and reset after each successful load.
     */
    private boolean mResortFavorited;
    private boolean mIsStandAlone;
    /**
     * Chosen once in onCreate, so the background stays the same when the view is recreated.
     */
    private int mBackgroundDrawableResId;
    private OnResortLoadedListener mOnResortLoadedListener;
    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    private Views mViews;
    /**
     * Starts false; needsRefresh() returns the old value and then sets it to true.
     */
    private boolean mNeedsRefresh;
    /**
     * Pending scroll that centers today's forecast; it clears itself once it has run with views
     * present.
     */
    private Runnable mScrollToCenterCallback;
    /**
     * The fetch currently in flight, if any; fetchResortDetails cancels the old one before
     * starting another, so only one runs at a time.
     */
    private ResortDetailGetTask resortDetailGetTask;
    /**
     * Created in onCreate and used only to post the no-network dialog.
     */
    private Handler mHandler;
    /**
     * Mirrors the day views added to forecastContainer and is rebuilt on each populate.
     */
    private List<View> mForecastViewList = new ArrayList<View>();
    /**
     * Used for the fetch URL and for favorite toggling. It is -1 when neither a detail nor an id
     * argument was supplied.
     */
    private int currentResortId;

    /**
     * A fragment built this way starts without a detail, so onResume fetches it.
     */
    public static ResortDetailFragment newInstance(int resortIdInt, boolean isStandAlone)
    {
        ResortDetailFragment fragment = new ResortDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESORT_ID_INT, resortIdInt);
        args.putBoolean(ARG_IS_STAND_ALONE, isStandAlone);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the position, which onCreate uses to pick the background image for that
     * position.
     */
    public static ResortDetailFragment newInstance(ResortDetail resort, boolean isStandAlone, int position)
    {
        ResortDetailFragment fragment = newInstance(resort, isStandAlone);
        fragment.getArguments().putInt(ARG_POSITION, position);
        return fragment;
    }

    public static ResortDetailFragment newInstance(ResortDetail resort, boolean isStandAlone)
    {
        ResortDetailFragment fragment = new ResortDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RESORT, resort);
        args.putBoolean(ARG_IS_STAND_ALONE, isStandAlone);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is captured only when the activity implements OnResortLoadedListener; otherwise
     * load notifications go nowhere.
     */
    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnResortLoadedListener)
        {
            mOnResortLoadedListener = (OnResortLoadedListener) activity;
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so a fetch that finishes after detach does not call into the old activity.
        mOnResortLoadedListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the latest detail, including a fetched one, so recreation restores it rather than
        // the copy in the arguments.
        outState.putParcelable(ARG_RESORT, mResortDetail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Handler binds to the thread running onCreate, the main thread, so posted dialog runs
        // happen on it.
        mHandler = new Handler();

        mIsStandAlone = getArguments().getBoolean(ARG_IS_STAND_ALONE, false);
        // Saved state wins over arguments; the argument copy is read only when nothing was saved.
        if (savedInstanceState != null)
        {
            mResortDetail = savedInstanceState.getParcelable(ARG_RESORT);
        }

        if (mResortDetail == null)
        {
            mResortDetail = getArguments().getParcelable(ARG_RESORT);
        }

        // With a detail, its own id is used; otherwise the id argument is used, defaulting to -1.
        if (mResortDetail != null)
        {
            mResortFavorited = mResortDetail.isFavorite();
            currentResortId = mResortDetail.getId();
        }
        else
        {
            currentResortId = getArguments().getInt(ARG_RESORT_ID_INT, -1);
        }

        int position;
        // -1 means no position was given, so the position-free background chooser is used instead.
        position = getArguments().getInt(ARG_POSITION, -1);
        mBackgroundDrawableResId =
                (position != -1) ? ResortDetailBackgroundImageManager.getBackgroundImageResId(position) :
                        ResortDetailBackgroundImageManager.getBackgroundImageResId();

        // Only the stand-alone fragment contributes menu items.
        setHasOptionsMenu(mIsStandAlone);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.resort_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mViews = new Views(view);
        // Both panels stay hidden until populateUi shows the loaded content or a failed load shows
        // the no-content view.
        mViews.noContent.setVisibility(View.GONE);
        mViews.loadedContent.setVisibility(View.GONE);
        mViews.shareSection.setOnClickListener(this);
        mViews.webcamSection.setOnClickListener(this);
        mViews.trailMapSection.setOnClickListener(this);
        mViews.twitterSection.setOnClickListener(this);
        mViews.swipeRefresh.setOnRefreshListener(mOnRefreshListener);

        mViews.notificationsViews.globalNotifications.setOnClickListener(this);
        mViews.notificationsViews.snowDepthSettingView.setOnClickListener(this);
        // Shows whatever detail onCreate found; with a null detail nothing is populated and both
        // panels stay hidden.
        populateUi();
        // The load runs on a thread pool and hands the bitmap back through onBitmapLoaded.
        new BackgroundImageTask(mViews.background, mBackgroundDrawableResId, this).executeOnThreadPool();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mViews.background.setImageBitmap(null);
        // null, otherwise the b/w background loader will populate the old mViews with the background bitmap
        BackgroundImageTask.recycleBitmap(mViews.backgroundBitmap);
        // Late callbacks test mViews for null and skip their view work once it is cleared.
        mViews = null;
    }

    @Override public void onResume()
    {
        super.onResume();

        // Re-reads the overall notification setting on every resume, since it can change in
        // NotificationsActivity, which onGlobalNotifications launches.
        initializeGlobalNotificationUi();

        // From here on mResortDetail is non-null, so later code can dereference it.
        if (mResortDetail == null)
        {
            mResortDetail = ResortDetail.NULL_RESORT_DETAIL;
        }

        // Fetches when there is no real detail or its report timestamp is -1. For example, a
        // fragment opened by id reaches this with the sentinel and fetches at once.
        if (mResortDetail == ResortDetail.NULL_RESORT_DETAIL || mResortDetail.getLastReportTimestamp() == -1)
        {
            fetchResortDetailsIfConnected();
        }
        else
        {
            // The view-detail analytics event is sent only when real data is already on hand.
            gaTrackViewDetail(mResortDetail);
            // On the first resume with a real detail, needsRefresh() returns false and no fetch
            // starts. Later resumes return true and refetch.
            if (needsRefresh())
            {
                fetchResortDetailsIfConnected();
            }
        }

        // Shows the current data right away; a successful fetch calls populateUi again with the
        // new detail.
        populateUi();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancels the in-flight fetch and drops the reference, so the next resume starts fresh.
        if (resortDetailGetTask != null)
        {
            resortDetailGetTask.cancel(true);
            resortDetailGetTask = null;
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (mIsStandAlone)
        {
            inflater.inflate(R.menu.resort_detail_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPrepareOptionsMenu(Menu menu)
    {
        if (mIsStandAlone)
        {
            // The item exists only when the stand-alone menu was inflated, which is why this is
            // guarded by mIsStandAlone.
            MenuItem favoriteButton = menu.findItem(R.id.favorite_item);
            int icon = ResortDetailsDisplayUtils.getFavoriteActionBarIconResId(mResortFavorited);
            favoriteButton.setIcon(icon);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (!mIsStandAlone)
        {
            handled = super.onOptionsItemSelected(item);
        }
        else
        {
            switch (item.getItemId())
            {
                case R.id.favorite_item:
                {
                    // The local flag changes only if the registry reports success.
                    // supportInvalidateOptionsMenu then makes onPrepareOptionsMenu swap the icon.
                    boolean setFavorite = !mResortFavorited;
                    if (FavoriteResortRegistryManager.setFavorite(getActivity(), currentResortId, setFavorite))
                    {
                        mResortFavorited = setFavorite;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    // The favorite item counts as handled even when the registry call fails.
                    handled = true;
                    break;
                }
                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override public void onClick(View v)
    {

        // Matches by identity against the holder's views, so it relies on mViews being the holder
        // that registered these listeners.
        if (v == mViews.shareSection)
        {
            onShare();
        }
        else if (v == mViews.webcamSection)
        {
            onWebcam();
        }
        else if (v == mViews.trailMapSection)
        {
            onTrailMap();
        }
        else if (v == mViews.twitterSection)
        {
            onTwitter();
        }
        else if (v == mViews.notificationsViews.globalNotifications)
        {
            onGlobalNotifications();
        }
        else if (v == mViews.notificationsViews.snowDepthSettingView)
        {
            onSnowDepthSetting();
        }

    }

    /**
     * Returns whether the bitmap was kept; it returns false once the view is destroyed.
     */
    @Override public boolean onBitmapLoaded(Bitmap bitmap)
    {
        boolean loaded = false;

        if (mViews != null)
        {
            mViews.backgroundBitmap = bitmap;
            loaded = true;
        }

        return loaded;
    }

    /**
     * Example: the first call returns false, and that call and every later one leave the flag
     * true, so later calls return true.
     */
    private boolean needsRefresh()
    {
        final boolean needsRefresh = mNeedsRefresh;
        mNeedsRefresh = true;
        return needsRefresh;
    }

    private void populateForecastHorizontalGallery(final List<WeatherForecast> weatherForecastList)
    {
        // Clears the previous days so repeated populateUi calls do not append duplicates.
        mForecastViewList.clear();
        mViews.forecastContainer.removeAllViews();
        // Holds the index of today's entry in weatherForecastList and stays 0 when no entry is
        // today's.
        int dayMultiplier = 0;

        for (int i = 0; i < weatherForecastList.size(); i++)
        {
            final WeatherForecast weatherForecast = weatherForecastList.get(i);

            // A day is dropped only when checkForDay() is true and both the low and the high
            // display as "--°". Every other day is shown.
            if (!weatherForecast.checkForDay() ||
                    !WeatherForecastDisplayUtils.getDisplayLowTemp(getActivity(), weatherForecast).equals("--°") ||
                    !WeatherForecastDisplayUtils.getDisplayHighTemp(getActivity(), weatherForecast).equals("--°"))
            {
                final View dayView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.forecast_view, mViews.forecastContainer, false);
                final ForecastViews dayViews = new ForecastViews(dayView);

                dayView.setTag(weatherForecast);

                mViews.forecastContainer.addView(dayView);
                mForecastViewList.add(dayView);

                if (weatherForecast.isTodays())
                {
                    // i counts every entry in the list, including entries skipped by the filter
                    // above.
                    dayMultiplier = i;
                }

                bindForecastView(dayViews, weatherForecast);
            }
        }

        final int forecastDayWidthPixels =
                WeatherIcon.getCarouselWidthDimensionPixelSize(ReiSnowReportApplication.getAppContext());

        // Example: with a 100 px day width and today at index 2, the center is 2 * 100 + 50 = 250
        // px.
        final int centerOfTodayPixels = (dayMultiplier * forecastDayWidthPixels) + (forecastDayWidthPixels / 2);

        // The runnable scrolls so today's center sits mid-screen. Example: 250 - 1080 / 2 = -290,
        // and HorizontalScrollView clamps that to its start.
        mScrollToCenterCallback = new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable runs later, and the view may have been destroyed in between.
                if (mViews != null)
                {
                    final int screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
                    mViews.forecastsScrollView.smoothScrollTo(centerOfTodayPixels - screenWidthPixels / 2, 0);
                    mScrollToCenterCallback = null;
                }
            }
        };
        // Posting delays the scroll until the new children have been laid out, so the scroll range
        // covers them.
        mViews.forecastsScrollView.post(mScrollToCenterCallback);
    }

    private void bindForecastView(final ForecastViews dayViews, final WeatherForecast weatherForecast)
    {
        // The "cm" suffix is added only for metric users and only when the value is not the "--"
        // placeholder.
        String snowFall = WeatherForecastDisplayUtils.getDisplaySnowFall(getActivity(), weatherForecast);
        if (MeasurementUtil.isMetricWorld(getActivity()))
        {
            if (!"--".equals(snowFall))
            {
                snowFall += "cm";
            }
        }
        dayViews.forecastedSnowView.setText(snowFall);

        final String highTemp = WeatherForecastDisplayUtils.getDisplayHighTemp(getActivity(), weatherForecast);
        final String lowTemp = WeatherForecastDisplayUtils.getDisplayLowTemp(getActivity(), weatherForecast);
        dayViews.hiLoTemperatureView.setText(getString(R.string.resort_detail_hi_low, highTemp, lowTemp));

        final String dayName = WeatherForecastDisplayUtils.getDisplayDayOfWeek(weatherForecast);
        dayViews.dayNameView.setText(dayName);
        // The day view is freshly inflated, so only today's label needs its color set; other days
        // keep the layout default.
        if (weatherForecast.isTodays())
        {
            dayViews.dayNameView.setTextColor(getResources().getColor(R.color.today_forecast_text_color));
        }

        final String weatherIconName = weatherForecast.getIconName();
        dayViews.weatherIcon.setImageDrawable(WeatherIcon.getWeatherIcon(weatherIconName).getDrawableSmall(getActivity()));
    }

    private void populateUi()
    {

        // Every step below dereferences mViews, so populateUi must run only while the view exists.
        if (mResortDetail != null)
        {
            mViews.loadedContent.setVisibility(View.VISIBLE);
            mViews.resortName.setText(mResortDetail.getName());
            // A stale report hides both snowfall figures and shows the unknown view instead.
            if (mResortDetail.isStale())
            {
                mViews.newSnowUnknown.setVisibility(View.VISIBLE);
                mViews.newSnow24Hours.setVisibility(View.GONE);
                mViews.newSnow48Hours.setVisibility(View.GONE);
            }
            else
            {
                Integer newSnow24 = mResortDetail.getReportedSnowfall24();
                Integer newSnow48 = mResortDetail.getReportedSnowfall48();
                mViews.newSnowUnknown.setVisibility(View.GONE);
                mViews.newSnow24Hours.setVisibility(View.VISIBLE);
                mViews.newSnow48Hours.setVisibility(View.VISIBLE);
                // A null snowfall value is shown as 0 inches.
                mViews.newSnow24Hours.setInches(newSnow24 != null ? newSnow24 : 0);
                mViews.newSnow48Hours.setInches(newSnow48 != null ? newSnow48 : 0);
            }
            mViews.baseSnow.setInches(mResortDetail.getBaseSnowDepth());
            mViews.lifts.setText(getString(
                    R.string.resort_detail_lifts, mResortDetail.getOpenLifts(), mResortDetail.getTotalLifts()));

            String surfacePrimary = mResortDetail.getSurfacePrimary();
            // A blank or missing primary surface shows as "--".
            mViews.surfaceValue.setText(
                    StringUtils.isNotBlank(surfacePrimary) ? surfacePrimary : "--");

            WeatherConditions currentConditions = mResortDetail.getCurrentWeatherConditions();
            // Without current conditions, the wind, weather text and icon keep whatever they
            // showed before.
            if (currentConditions != null)
            {
                String windSpeed = currentConditions.getDisplayWindSpeed(getActivity());
                String windUnit = MeasurementUtil.getSpeedUnitAbbreviation(getActivity());
                String currentWeather = currentConditions.getConditionsDescription();
                mViews.wind.setText(windSpeed + " " + windUnit);
                mViews.weather.setText(currentWeather != null ? currentWeather : getString(R.string.unknown));
                String todaysWeatherIconName = currentConditions.getConditionIconName();
                mViews.weatherImage.setImageDrawable(
                        WeatherIcon.getWeatherIcon(todaysWeatherIconName).getDrawableLarge(getActivity()));
            }

            // A blank time-ago string is replaced with the unknown text.
            String timeAgo =
                    DateUtil.getTimeAgo(mResortDetail.getLastReportTimestamp());
            mViews.lastReport.setText(
                    StringUtils.isBlank(timeAgo) ? getString(R.string.unknown) : timeAgo);

            WeatherForecast currentForecast = mResortDetail.getCurrentWeatherForecast();
            // Without a current forecast, the high/low text keeps its previous content.
            if (currentForecast != null)
            {
                String highTemp = WeatherForecastDisplayUtils.getDisplayHighTemp(getActivity(), currentForecast);
                String lowTemp = WeatherForecastDisplayUtils.getDisplayLowTemp(getActivity(), currentForecast);
                mViews.hiLowTemperatureText.setText(getString(R.string.resort_detail_hi_low, highTemp, lowTemp));
            }
            populateForecastHorizontalGallery(mResortDetail.getWeatherForecasts());
            // Runs after the forecast gallery and before the notification and info sections; all
            // three read mResortDetail.
            configureUiForMissingResortValues();
            populateNotificationsUi();
            populateResortInfo();
        }
    }

    private void initializeGlobalNotificationUi()
    {
        final Context context = getActivity();
        final boolean globalNotificationsEnabled = RemoteNotificationManager.isOverallNotificationOn(context);

        // The label is picked from the overall notification setting held by
        // RemoteNotificationManager.
        mViews.notificationsViews.globalNotifications.setText(
                globalNotificationsEnabled ? R.string.resort_details_global_notifications_off
                        : R.string.resort_details_global_notifications_on);

        // The resort notifications switch is enabled only while overall notifications are enabled
        mViews.notificationsViews.notificationsToggle.setEnabled(globalNotificationsEnabled);

        // The snow depth setting is shown whenever global notifications are enabled
        mViews.notificationsViews.snowDepthSettingView.setVisibility(globalNotificationsEnabled ? View.VISIBLE
                : View.GONE);
    }

    private void populateNotificationsUi()
    {
        // Applies the overall state first, so the isEnabled() check below sees it.
        initializeGlobalNotificationUi();

        // don't fire the state change listener since we are just initializing the ui
        mViews.notificationsViews.notificationsToggle.setOnCheckedChangeListener(null);
        // Sets the resort-level checkbox from the detail while no listener is attached.
        mViews.notificationsViews.notificationsToggle.setChecked(mResortDetail.isUserWantsToBeNotifiedOfConditions());
        mViews.notificationsViews.notificationsToggle.setOnCheckedChangeListener(null);

        // The stored notification depth is displayed in inches.
        int notifySnowDepth = mResortDetail.getNotifyConditionSnowDepth();
        mViews.notificationsViews.snowDepthText.setInches(notifySnowDepth);

        // The depth setting is shown only when overall notifications are on and this resort wants
        // notifications. This overrides the visibility set by initializeGlobalNotificationUi.
        final boolean visible = (mViews.notificationsViews.notificationsToggle.isEnabled() && mResortDetail.isUserWantsToBeNotifiedOfConditions());
        mViews.notificationsViews.snowDepthSettingView.setVisibility(visible ? View.VISIBLE
                : View.GONE);
        // The listener is reattached only after the programmatic setChecked, so only user taps
        // reach it.
        mViews.notificationsViews.notificationsToggle.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void populateResortInfo()
    {
        // The child fragment manager ties the info fragment to this fragment. Each call builds a
        // new ResortInfoFragment from the current detail, adding it the first time and replacing
        // the old one afterwards.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ResortInfoFragment newFragment = ResortInfoFragment.newInstance(mResortDetail);
        if (fm.findFragmentById(R.id.resort_info_fragment_container) == null)
        {
            ft.add(R.id.resort_info_fragment_container, newFragment);
        }
        else
        {
            ft.replace(R.id.resort_info_fragment_container, newFragment);
        }
        // commit() is asynchronous; the add or replace happens on a later main-thread pass.
        ft.commit();
    }

    private void configureUiForMissingResortValues()
    {
        // getWebcamList() is dereferenced directly, so the detail must supply a list, which may be
        // empty.
        boolean hasWebcams = mResortDetail.getWebcamList().size() > 0;
        boolean hasTrailMap = StringUtils.isNotBlank(mResortDetail.getTrailMapUrl());
        boolean hasTwitterFeed = StringUtils.isNotBlank(mResortDetail.getTwitterName());

        // Each section shows, with its spacer, only while the report has its content. A detail
        // shown before the fetch (opened by id, or from the database) has none of them.
        mViews.webcamSection.setVisibility(hasWebcams ? View.VISIBLE : View.GONE);
        mViews.webcamSpacer.setVisibility(hasWebcams ? View.VISIBLE : View.GONE);
        mViews.trailMapSection.setVisibility(hasTrailMap ? View.VISIBLE : View.GONE);
        mViews.trailMapSpacer.setVisibility(hasTrailMap ? View.VISIBLE : View.GONE);
        mViews.twitterSection.setVisibility(hasTwitterFeed ? View.VISIBLE : View.GONE);
        mViews.twitterSpacer.setVisibility(hasTwitterFeed ? View.VISIBLE : View.GONE);
    }

    private void onShare()
    {
        // The subject is built right away; the body is built on a background task, and both reach
        // the share chooser together.
        final String subject = MessageFactory.createResortConditionsMessageSubject(mResortDetail);
        new MessageFactory.CreateShortResortConditionsMessageAsyncTask()
        {
            @Override
            protected void onPostExecute(String text)
            {
                // A result that arrives while the fragment is not resumed is dropped: no tracking
                // and no share.
                if (isResumed())
                {
                    trackShare();
                    try
                    {
                        LauncherUtils.startShareActivity(getActivity(), subject, text);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // Shown when no installed activity can handle the share intent.
                        Toast.makeText(getActivity(), R.string.share_activity_not_found, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }.execute(mResortDetail);
    }

    private void onWebcam()
    {
        // Each section launcher passes the whole detail plus the stand-alone flag to the target
        // activity.
        Intent intent = WebcamActivity.startActivityIntent(getActivity(), mResortDetail, mIsStandAlone);
        startActivity(intent);
    }

    private void onTrailMap()
    {
        Intent intent = TrailMapActivity.startActivityIntent(getActivity(), mResortDetail, mIsStandAlone);
        startActivity(intent);
    }

    private void onTwitter()
    {
        Intent intent = ResortTwitterFeedActivity.startActivityIntent(getActivity(), mResortDetail, mIsStandAlone);
        startActivity(intent);
    }

    private void onGlobalNotifications()
    {
        Intent intent = NotificationsActivity.startActivityIntent(getActivity());
        startActivity(intent);
    }

    private void onSnowDepthSetting()
    {
        // Any dialog already tagged "dialog" is removed in the same transaction, so only one is
        // shown. addToBackStack lets Back dismiss it, and show(ft, tag) commits the transaction.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        NotificationSnowDepthSettingDialogFragment newFragment = NotificationSnowDepthSettingDialogFragment.newInstance(mResortDetail);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onSnowDepthSettingChanged(int notifyConditionSnowDepth)
    {
        // Updates only the held detail and the label; the toggle listener below is not involved.
        mResortDetail.setNotifyConditionSnowDepth(notifyConditionSnowDepth);
        mViews.notificationsViews.snowDepthText.setInches(notifyConditionSnowDepth);
    }

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Pull-to-refresh goes through the connectivity check, so offline pulls stop the
            // spinner and show the dialog.
            fetchResortDetailsIfConnected();
        }
    };

    private void fetchResortDetails()
    {
        // The spinner stays on until onResortFailedToLoad or onResortDidSuccessfullyLoad turns it
        // off.
        mViews.swipeRefresh.setRefreshing(true);

        String singleResortDetailUrl =
                ReiUrlFactory.getResortDetailUrl(currentResortId);

        if (resortDetailGetTask != null)
        {
            // Cancelling the previous task keeps a slower, older reply from arriving after the new
            // one starts.
            resortDetailGetTask.cancel(true);
        }

        // The fragment passes itself as the callbacks, so results come back through
        // onResortFailedToLoad or onResortDidSuccessfullyLoad.
        resortDetailGetTask =
                new ResortDetailGetTask(getActivity(), singleResortDetailUrl, this, currentResortId);
        resortDetailGetTask.execute();
    }

    private void fetchResortDetailsIfConnected()
    {
        if (HttpUtil.isConnected(getActivity()))
        {
            fetchResortDetails();
        }
        else
        {
            // The check allows this path to run when no view exists.
            if (mViews != null)
            {
                mViews.swipeRefresh.setRefreshing(false);
            }

            if (mResortDetail == null)
            {
                mResortDetail = ResortDetail.NULL_RESORT_DETAIL;
            }

            showNoNetworkDialog();
        }
    }

    /**
     * Removing all pending callbacks first means several offline attempts in a row queue only one
     * dialog run.
     */
    private void showNoNetworkDialog()
    {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mShowNetworkDialogRunnable);
    }

    /**
     * The runnable runs later, possibly after detach, so it shows the dialog only while an
     * activity is still attached.
     */
    private Runnable mShowNetworkDialogRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            FragmentActivity activity = getActivity();
            FragmentManager fm = null;
            if (activity != null)
            {
                fm = activity.getSupportFragmentManager();
            }

            if (fm != null)
            {
                NoNetworkDialogFragment.showDialog(
                        fm, R.string.no_internet_connection_found, R.string.unable_to_update_resort_details_message);
            }
        }
    };

    @Override
    public void onResortFailedToLoad(HttpError error)
    {
        // mViews is dereferenced without a null check, unlike the success callback.
        mViews.swipeRefresh.setRefreshing(false);

        UberLog.e(LOG_TAG, "error = " + error);
        // If nothing has been shown yet, the no-content panel appears. Otherwise the old data
        // stays visible and a short toast reports the failure.
        if (mViews.loadedContent.getVisibility() != View.VISIBLE)
        {
            mViews.noContent.setVisibility(View.VISIBLE);
        }
        else
        {
            Toast.makeText(getActivity(), R.string.no_content_available, Toast.LENGTH_SHORT).show();
        }

        if (mResortDetail == null)
        {
            mResortDetail = ResortDetail.NULL_RESORT_DETAIL;
        }
    }

    /**
     * A result that arrives after the view is gone is ignored entirely, including the tracking
     * calls.
     */
    @Override public void onResortDidSuccessfullyLoad(ResortDetail result)
    {
        if (mViews != null)
        {
            mViews.swipeRefresh.setRefreshing(false);
            mResortDetail = result;
            // Order matters: the detail and favorite flag are set before the menu is invalidated
            // and the UI repopulated, so both read the new data.
            mResortFavorited = mResortDetail.isFavorite();
            getActivity().supportInvalidateOptionsMenu();
            populateUi();

            if (mOnResortLoadedListener != null)
            {
                mOnResortLoadedListener.onResortLoaded(mResortDetail);
            }
            // Page-view tracking event that passes the resort name as both its title arguments.
            final TrackPageViewEvent pageEvent =
                    new TrackPageViewEvent("resort", mResortDetail.getName(),
                            mResortDetail.getName());
            pageEvent.trackEvent(getActivity().getApplication());
            gaTrackViewDetail(mResortDetail);
        }
    }

    /**
     * Sends a Google Analytics event with the resort category, the view-detail action and the
     * resort name as label.
     */
    void gaTrackViewDetail(ResortDetail resortDetail)
    {
        final Tracker t = ReiSnowReportApplication.getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.event_category_resort))
                .setAction(getString(R.string.event_action_view_detail))
                .setLabel(resortDetail.getName())
                .build());
    }

    /**
     * Reports a share twice: once as a TrackShareEvent and once as a Google Analytics event with
     * the share action.
     */
    void trackShare()
    {
        // omniture
        new TrackShareEvent(mResortDetail.getName()).trackEvent(getActivity().getApplication());

        // ga
        final Tracker tracker = ReiSnowReportApplication.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.event_category_resort))
                .setAction(getString(R.string.event_action_share))
                .setLabel(mResortDetail.getName())
                .build());
    }

    /**
     * Holds references into one inflated layout. backgroundBitmap is its only mutable field, set
     * by onBitmapLoaded and recycled in onDestroyView.
     */
    private static class Views
    {
        public final ImageView background;
        public Bitmap backgroundBitmap;
        public final View noContent;
        public final View loadedContent;
        public final SwipeRefreshLayout swipeRefresh;
        public final TextView resortName;
        public final UnitOfLengthView newSnow24Hours;
        public final View newSnowUnknown;
        public final UnitOfLengthView newSnow48Hours;
        public final TextView hiLowTemperatureText;
        public final UnitOfLengthView baseSnow;
        public final TextView wind;
        public final TextView lifts;
        public final ImageView weatherImage;
        public final TextView weather;
        public final TextView surfaceValue;
        public final TextView lastReport;
        public final View shareSection;
        public final View webcamSection;
        public final View webcamSpacer;
        public final View trailMapSection;
        public final View trailMapSpacer;
        public final View twitterSection;
        public final View twitterSpacer;
        public final ResortNotificationsViews notificationsViews;
        public final ViewGroup forecastContainer;
        public final HorizontalScrollView forecastsScrollView;

        public Views(View v)
        {
            background = (ImageView) v.findViewById(R.id.resort_detail_background);
            noContent = v.findViewById(R.id.resort_detail_no_content);
            loadedContent = v.findViewById(R.id.loaded_content_view);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
            resortName = (TextView) v.findViewById(R.id.resort_name);
            newSnow24Hours = (UnitOfLengthView) v.findViewById(R.id.new_snow_24_hours);
            newSnowUnknown = v.findViewById(R.id.new_snow_unknown);
            newSnow48Hours = (UnitOfLengthView) v.findViewById(R.id.new_snow_48_hours);
            hiLowTemperatureText = (TextView) v.findViewById(R.id.hi_low_temperature);
            baseSnow = (UnitOfLengthView) v.findViewById(R.id.base_snow);
            wind = (TextView) v.findViewById(R.id.wind);
            lifts = (TextView) v.findViewById(R.id.lifts);
            weatherImage = (ImageView) v.findViewById(R.id.weather_image);
            weather = (TextView) v.findViewById(R.id.weather);
            surfaceValue = (TextView) v.findViewById(R.id.surface_value);
            lastReport = (TextView) v.findViewById(R.id.last_report);
            shareSection = v.findViewById(R.id.shareSection);
            webcamSection = v.findViewById(R.id.webcamSection);
            webcamSpacer = v.findViewById(R.id.spacer_webcam);
            trailMapSection = v.findViewById(R.id.trailMapSection);
            trailMapSpacer = v.findViewById(R.id.spacer_trail_map);
            twitterSection = v.findViewById(R.id.twitterSection);
            twitterSpacer = v.findViewById(R.id.spacer_twitter);
            // The notification views are looked up inside the notifications section, not the whole
            // layout.
            notificationsViews = new ResortNotificationsViews(v.findViewById(R.id.notificationsSection));
            forecastContainer = (ViewGroup) v.findViewById(R.id.forecasts_container);
            forecastsScrollView = (HorizontalScrollView) v.findViewById(R.id.forecasts_scroll_view);
        }
    }

    /**
     * Holds the notification controls found inside that section.
     */
    static class ResortNotificationsViews
    {
        final TextView globalNotifications;
        final CheckBox notificationsToggle;
        final View snowDepthSettingView;
        final UnitOfLengthView snowDepthText;

        public ResortNotificationsViews(View v)
        {
            globalNotifications = (TextView) v.findViewById(R.id.global_notifications);
            notificationsToggle = (CheckBox) v.findViewById(R.id.resort_notifications_toggle);
            snowDepthSettingView = v.findViewById(R.id.snow_depth_setting);
            snowDepthText = (UnitOfLengthView) v.findViewById(R.id.snow_depth_text);
        }
    }

    /**
     * Holds one forecast day's views, looked up in that day's own inflated layout.
     */
    class ForecastViews
    {
        final TextView forecastedSnowView;
        final TextView hiLoTemperatureView;
        final TextView dayNameView;
        final ImageView weatherIcon;

        public ForecastViews(View dayView)
        {
            forecastedSnowView = (TextView) dayView.findViewById(R.id.forecasted_snow);
            hiLoTemperatureView = (TextView) dayView.findViewById(R.id.hi_lo_temp);
            dayNameView = (TextView) dayView.findViewById(R.id.day_name);
            weatherIcon = (ImageView) dayView.findViewById(R.id.forecasted_weather_icon);
        }
    }

    /**
     * Runs only for user taps, since populateNotificationsUi detaches it during programmatic
     * updates. It stores the choice on the detail, asks the registry to apply it remotely, and
     * shows or hides the depth setting at once.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (mResortDetail != null)
            {
                final RemoteNotificationManager.ConditionalRemoteResponseListener remoteOperationListener = new ViewRemoteResponseListener(buttonView);
                mResortDetail.setUserWantsToBeNotifiedOfConditions(isChecked);
                FavoriteResortRegistryManager.setNotificationsEnabled(getActivity(), mResortDetail, isChecked, remoteOperationListener);
                mViews.notificationsViews.snowDepthSettingView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Disables the checkbox when the remote operation begins and re-enables it on success or
     * error. The weak reference means a pending operation does not keep the view alive, and a
     * collected view is skipped.
     */
    protected static class ViewRemoteResponseListener
            implements RemoteNotificationManager.ConditionalRemoteResponseListener
    {
        private final WeakReference<View> mButtonRef;

        public ViewRemoteResponseListener(View button)
        {
            mButtonRef = new WeakReference<View>(button);
        }

        @Override
        public void onSuccess()
        {
            final View button = mButtonRef.get();
            if (button != null)
            {
                button.setEnabled(true);
            }
        }

        @Override
        public void onError()
        {
            final View button = mButtonRef.get();
            if (button != null)
            {
                button.setEnabled(true);
            }
        }

        @Override
        public void onBegin()
        {
            final View button = mButtonRef.get();
            if (button != null)
            {
                button.setEnabled(false);
            }
        }
    }

    /**
     * Implemented by a hosting activity that wants each successfully loaded detail; onAttach picks
     * it up.
     */
    public interface OnResortLoadedListener
    {
        void onResortLoaded(ResortDetail resortDetail);
    }
}
