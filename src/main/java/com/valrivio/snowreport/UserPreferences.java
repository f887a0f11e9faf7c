/*
 * Shows the app's settings screen from an XML resource, keeps the units-of-measurement list's
 * summary showing its stored value, and opens the privacy policy or terms of use in
 * SimpleWebViewActivity when those entries are tapped. The summary is set once in onResume and
 * then kept current by onSharedPreferenceChanged, which can only fire between onResume's register
 * and onPause's unregister. A UAPreferenceAdapter built over the screen in onCreate is applied in
 * onStop, so push-related settings changed here take effect when the activity leaves view.
 */
package com.valrivio.snowreport;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.ListView;

import com.lanvenix.uberutils.StringUtils;
import com.urbanairship.preference.UAPreferenceAdapter;

public class UserPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Found by key in onCreate after the preferences resource is inflated; its summary mirrors the
     * stored units value.
     */
    private ListPreference unitsOfMeasureList;
    private String preferenceUnitsOfMeasureKey;

    private UAPreferenceAdapter preferenceAdapter;

    private static final String URL_PRIVACY_POLICY = "http://www.company.example/help/privacy-policy.html";
    private static final String URL_TERMS_OF_USE = "http://www.company.example/help/terms-of-use.html";


    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The key is read from resources so the lookup, the summary reads and the change listener
        // all use the same string.
        preferenceUnitsOfMeasureKey = getString(R.string.units_of_measurement_key);
        unitsOfMeasureList = (ListPreference) getPreferenceScreen().findPreference(preferenceUnitsOfMeasureKey);

        ListView lv = (ListView) findViewById(android.R.id.list);
        // Removes the default padding around the framework's preference list.
        lv.setPadding(0, 0, 0, 0);

        // Must run after addPreferencesFromResource so the adapter sees the inflated screen; it is
        // applied later in onStop.
        preferenceAdapter = new UAPreferenceAdapter(getPreferenceScreen());

    }

    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onResume()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // A missing value gives an empty summary. Set here because changes made while paused are
        // not delivered to the listener.
        String metricOrEnglish = sharedPreferences.getString(preferenceUnitsOfMeasureKey, "");
        unitsOfMeasureList.setSummary(metricOrEnglish);

        // Paired with the unregister in onPause, so the listener only fires while the screen is in
        // the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onPause()
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause()
    {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        preferenceAdapter.applyUrbanAirshipPreferences();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
     * java.lang.String)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Other keys are ignored; only the units list shows its value as its summary.
        if (preferenceUnitsOfMeasureKey.equals(key))
        {
            // update change in Units of Measurement
            String preferenceUnitsOfMeasureValue = sharedPreferences.getString(preferenceUnitsOfMeasureKey, "");
            unitsOfMeasureList.setSummary(preferenceUnitsOfMeasureValue);
        }
    }

    /* (non-Javadoc)
     * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.PreferenceScreen, android.preference.Preference)
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        String preferenceKey = preference.getKey();
        // Preferences without a key skip the link checks and go straight to the default handling.
        if (StringUtils.isNotBlank(preferenceKey))
        {
            if (preferenceKey.equals(getString(R.string.privacy_policy_key)))
            {
                startActivity(SimpleWebViewActivity.createIntent(this, URL_PRIVACY_POLICY,
                        R.string.privacy_policy_title));

            } else if (preferenceKey.equals(getString(R.string.terms_of_use_key)))
            {
                startActivity(SimpleWebViewActivity.createIntent(this, URL_TERMS_OF_USE, R.string.terms_of_use_title));
            }
        }

        // Called for every click, including the two links, so the framework's normal handling
        // still runs.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /** get called when the home button is selected in actionbar */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home in the action bar closes this screen rather than navigating to a parent.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
