/*
 * Builds and runs the settings screen. onCreate loads the XML preferences and adds a heading plus
 * one checkbox per place type for each PlacesPrefs category. It fills the speech-engine list from
 * the installed text-to-speech engines, and in NotNav removes several entries and swaps the shake
 * choices. As a shared-preference listener, the activity refreshes list summaries, makes the place
 * checkboxes act as one radio group, tells WaypointChecker about waypoint changes, and warns when
 * a shake action needs a waypoint that doesn't exist.
 */
package com.bellerio.notnav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "notnav settings";
    private PreferenceScreen mScreen;
    private PlacesPrefs mPlacesPrefs;
    private AlertDialog mAlertDialog = null;
    private boolean mInClear = false;
    private boolean mWarned = false;
    private static final int mMaxPlaces = 50;
    /**
     * Set at the end of onCreate, so preference writes during setup trigger no summary updates or
     * radio-group handling.
     */
    private boolean mStarted = false;
	/**
	 * Guards the radio-group handling against its own setChecked calls, which can fire this
	 * listener again for each checkbox they change.
	 */
	private boolean mInPlacesRadio;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        addPreferencesFromResource( R.xml.preferences );

        mPlacesPrefs = new PlacesPrefs( this );

        mScreen = (PreferenceScreen) findPreference( "prefs_places" );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        prefs.registerOnSharedPreferenceChangeListener( this );

        String catTitle = getResources().getString( R.string.cat_place );
        for (String cat : mPlacesPrefs.getCategories())
        {
            PlacesPrefs.prefFromCat( cat );

            PreferenceCategory catCat = new PreferenceCategory( this );
            // The heading is the string resource named cat_<category> followed by the shared
            // category suffix.
            catCat.setTitle( getRString( "cat_" + cat ) + catTitle );
            mScreen.addPreference( catCat );

            for (String place : mPlacesPrefs.getPlacesForCategory( cat ))
            {
                CheckBoxPreference checkbox = new CheckBoxPreference( this );
                // Each place needs a string resource named nnps_<category>_<place>, or getRString
                // fails.
                checkbox.setTitle( getRString( "nnps_" + cat + "_" + place ) );
                checkbox.setPersistent( true );
                checkbox.setKey( PlacesPrefs.prefFromPlace( place ) );

                // Only "all_place_types" starts checked, so a fresh install begins with exactly
                // one place choice on.
                if (place.equals( "all_place_types" ))
                {
                    checkbox.setDefaultValue( true );
                }
                else
                {
                    checkbox.setDefaultValue( false );
                }

                mScreen.addPreference( checkbox );
            }
        }

	    ListPreference enginePrefs = (ListPreference) findPreference("pref_speech_engine");
	    // Entries show each engine's label and name; values store only the name, which is what the
	    // preference saves.
	    List<TextToSpeech.EngineInfo> engines = new Speak(getApplicationContext()).getEngines();
	    ArrayList<String> entries = new ArrayList<String>();
	    ArrayList<String> values = new ArrayList<String>();
	    for (TextToSpeech.EngineInfo info : engines) {
		    entries.add(formatSpeechEngineLabel(info));
		    values.add(info.name);
	    }
	    enginePrefs.setEntries(entries.toArray(new CharSequence[engines.size()]));
	    enginePrefs.setEntryValues(values.toArray(new CharSequence[engines.size()]));
	    
        updateSummaries();

        if (AppType.isNotNav( this ))
        {
            PreferenceScreen ps = getPreferenceScreen();

            Preference p = findPreference( "pref_directions_units" );
            ps.removePreference( p );

            p = findPreference( "pref_media_key" );
            ps.removePreference( p );

            p = findPreference( "pref_media_key_action_type" );
            ps.removePreference( p );

            // change the allowed shake types
            ListPreference shakePrefs = (ListPreference) findPreference( "pref_shake_action_type" );
            // Entries and values are replaced together so they stay aligned by index.
            shakePrefs.setEntries( getResources().getStringArray( R.array.shake_action_notnav ) );
            shakePrefs.setEntryValues( getResources().getStringArray( R.array.shake_actionValues_notnav ) );

	        p = findPreference("pref_speech_engine");
	        ps.removePreference(p);
        }

        // Only from here on does onSharedPreferenceChanged react.
        mStarted = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
    }

	private static String formatSpeechEngineLabel(TextToSpeech.EngineInfo engine) {
		return engine.label + " " + engine.name;
	}

    private String getRString( String r )
    {
        Resources res = getResources();
        // getIdentifier returns 0 for an unknown name, and getString then throws.
        return res.getString( res.getIdentifier( r, "string", getPackageName() ) );
    }

    /**
     * Each setChecked can write its preference and re-enter onSharedPreferenceChanged, which
     * mInPlacesRadio absorbs.
     */
    private void setAll( Boolean value )
    {
        for (String cat : mPlacesPrefs.getCategories())
        {
            for (String place : mPlacesPrefs.getPlacesForCategory( cat ))
            {
                CheckBoxPreference pref = (CheckBoxPreference) mScreen
                        .findPreference( PlacesPrefs.prefFromPlace( place ) );
                pref.setChecked( value );
            }
        }
    }

    private void updateSummaries()
    {
        updateListSummary( "pref_heading_offset", R.string.heading_offset_summary_1 );
        updateListSummary( "pref_heading_interval", R.string.speak_unchanged_heading_summary );
        updateListSummary( "pref_place_proximity", R.string.place_proximity_summary );
        updateListSummary( "pref_active_waypoint_proximity", R.string.waypoint_proximity_summary );
        updateListSummary( "pref_shake_action_type", R.string.pref_shake_action_summary );
        updateListSummary( "pref_shake_force", R.string.pref_shake_force_summary );
        updateListSummary( "pref_directions_units", R.string.pref_directions_units_summary );
        updateListSummary( "pref_media_key_action_type", R.string.pref_media_key_action_summary );
	    updateListSummary("pref_speech_engine", R.string.speech_engine_summary);
    }

    /* For list preferences, which normally have initial string
    * values instead of formatted values, update preference to
    * the entry from the entries list that corresponds to the
    * current entry value.
    * 
    * @param key
    *            the key of a preference which wants the summary updated.
    */
    private void updateListSummary( String key, int format )
    {
        // Keys removed in NotNav return null here and are skipped.
        ListPreference pref = (ListPreference) findPreference( key );
        if (pref != null )
        {
            // The format string takes the current entry text; if no entry matches the stored
            // value, getEntry is null and String.format prints "null".
            pref.setSummary( String.format( getResources().getString( format ), pref.getEntry() ) );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        Log.d(TAG,"pref set: " + key);
        if (mStarted)
        {
            updateSummaries();
            // Radio behaviour: every place box is cleared, then the changed key is checked. So
            // ticking one box leaves only it on, and unticking the only checked box ticks it
            // again.
            if (key.startsWith( "prefs_place" ) || key.startsWith( "prefs_cat_" ))
            {
				if (!mInPlacesRadio)
				{
					mInPlacesRadio = true;
					setAll( false );
					CheckBoxPreference pref = ( CheckBoxPreference ) mScreen.findPreference( key );
					pref.setChecked( true );
					mInPlacesRadio = false;
				}
            }
	        else if (key.equals("pref_active_waypoints") || key.equals("pref_active_waypoint_proximity"))
	        {
		        // Active waypoints or their proximity changed, so the checker is told to pick up
		        // the new settings.
		        WaypointChecker.signalChange(this);
	        }
	        else if (key.equals("pref_shake_action_type"))
	        {
		        ListPreference pref = (ListPreference) findPreference( "pref_shake_action_type" );
		        String hps = getResources().getString(R.string.pref_shake_directions_home);
		        String wps = getResources().getString(R.string.pref_shake_directions_work);
		        // Compares the shown entry text with the home and work option labels rather than
		        // the stored value.
		        if (pref.getEntry().equals(hps) || pref.getEntry().equals(wps))
		        {
			        // one of the directions-to-waypoint options is selected... does the waypoint exist?
			        if (pref.getEntry().equals(hps))
			        {
				        checkWaypointExists( R.string.home );
			        }
			        else
			        {
				        checkWaypointExists( R.string.work );
			        }
		        }
	        }
        }
    }

	/**
	 * Opens the waypoint store, looks up the Home or Work waypoint by its localized name, and only
	 * warns if it is missing. The OK button just dismisses the dialog, and the chosen shake action
	 * stays set.
	 */
	private void checkWaypointExists(int nameRid) {
		WaypointDataSource dataSource = new WaypointDataSource(this);
		dataSource.open();
		String name = getResources().getString(nameRid);
		if (dataSource.getForName( name ) == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.shake_directions_warning_title );
			builder.setMessage(
					String.format( getResources().getString( R.string.shake_directions_warning_content ), name ) )
					.setPositiveButton( "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							dialog.cancel();
						}
					} );
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		// Closed whether or not the warning was shown.
		dataSource.close();
	}
}
