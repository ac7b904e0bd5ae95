/*
 * Looks up nearby places through the Places nearby-search web service and turns the nearest one
 * into text to announce at the current location. populate is called repeatedly with fresh fixes
 * and starts a background PopulatePlacesTask only when no list is held, the user has moved past
 * the refetch radius, or the chosen place type has changed. The task gathers every result page,
 * then on the UI thread installs the list and sets the radius to half the distance to its furthest
 * place. getNearPlace and getNearbyPlaces re-sort that same list in place by distance from each
 * new fix.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.bellerio.notnav.places.Place;
import com.bellerio.notnav.places.Places;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlacesSpeak
{
	private final String TAG = "notnav.places";

    private Context mContext;
    private Places mPlacesList;

    private Speak mSpeaker;
    private Beep mBeeper;
    /**
     * Refetch distance in metres. After each successful fetch it becomes half the distance to the
     * furthest result, or 0 when nothing came back; populate reads it only once a list exists.
     */
    private double mRadius = 200;
    /**
     * Last announced text. It stays empty until getNearPlace first finds a place in range, and
     * later calls that find nothing leave it unchanged.
     */
    private String mLastPlace = "";

	private PlacesPrefs mPlacesPrefs;
	private String mPlaceType = null;
	/**
	 * True while a PopulatePlacesTask runs, so repeated populate calls don't start overlapping
	 * fetches.
	 */
	private Boolean mBusyPopulating = false;

    private int mProximity = 15;	// metres
    /**
     * Counts successful fetches only; in NotNav any value above zero stops further fetching.
     */
    private int mHitCount = 0;


    public PlacesSpeak( Context context, Speak speak, Beep beep, PlacesPrefs placesPrefs )
    {
        mContext = context;
        mSpeaker = speak;
        mBeeper = beep;
        mPlacesPrefs = placesPrefs;
    }

    /* Called periodically. Fetches a new places list when we have moved beyond the radius of the
     * current list or the selected place type has changed.
     * */
    public void populate( Location loc )
    {
        // A failed fetch leaves the count at zero, so NotNav keeps retrying until one fetch
        // succeeds.
        if (AppType.isNotNav( mContext ) && mHitCount > 0)	// only do this once in NotNav
		{
			Log.d(TAG, "2nd places speak disabled by NotNav");
		}
		else
		{
			// Fetch only when idle and there is no list (first call or last fetch failed), the fix
			// is further than mRadius from the list's centre, or the place type changed. Example:
			// a furthest result 300 m away gives mRadius 150, so a fix 160 m from the centre
			// refetches.
			if ((!mBusyPopulating) && ((mPlacesList == null) || (mPlacesList.centreLocation.distanceTo( loc ) > mRadius)
				|| mPlaceType == null
				|| !mPlaceType.equals( mPlacesPrefs.asUrlParam() ) ))
			{
				Log.d(TAG,"Populateing places : " + mPlacesList);
				// Stored before the task starts, because performSearch reads mPlaceType for the
				// type filter and the next populate compares against it.
				mPlaceType = mPlacesPrefs.asUrlParam();
				if (mPlacesList != null)
				{
					Log.d(TAG,"populate distance " + mPlacesList.centreLocation.distanceTo( loc ));
				}
				// Dropping the old list means both lookup methods report nothing until the new
				// fetch succeeds.
				mPlacesList = null;
				mBusyPopulating = true;
				new PopulatePlacesTask().execute( loc );
			}
		}
    }

    // used whilst walking
    public String getNearPlace( Location loc )
    {
        String rv = "";

        if ((mPlacesList != null) && (mPlacesList.results.size() != 0))
        {
            // Sorting in place on every call keeps index 0 the place nearest this fix.
            Collections.sort( mPlacesList.results, new PlaceComparator( loc ) );

            Place p = mPlacesList.results.get( 0 );
            double gotD = loc.distanceTo( p.location );

            Log.d(TAG,"Nearest: " + gotD + "/ " + p);

            // Strict comparison: with the default 15 m, a place 14.9 m away is announced and one
            // exactly 15 m away is not.
            if (gotD < mProximity)
            {
                Log.d(TAG,"Found nearby place: " + p);
                // Text is the resolved first type, a space, then the name; an empty type still
                // leaves the leading space.
                rv = resolvePlaceType( p.type );
                rv += " " + p.name;
                mLastPlace = rv;
            }
        }

        return rv;
    }

    // for use when stationary. Returns the place list sorted by distance from loc.
    public Places getNearbyPlaces( Location loc )
    {
        Places rv = null;

        if ((mPlacesList != null) && (mPlacesList.results.size() != 0))
        {
            // The caller gets the held list itself, so a later getNearPlace or getNearbyPlaces
            // call re-sorts the object the caller holds.
            Collections.sort( mPlacesList.results, new PlaceComparator( loc ) );

			// the first item will always have the type resolved so if it isnt, none of them are.
			if (mPlacesList.results.get( 0 ).resolvedType == null)
			{
				for (Place p : mPlacesList.results)
				{
					p.resolvedType = resolvePlaceType( p.type );
				}
			}

            rv = mPlacesList;
        }

        return rv;
    }

	/**
	 * Only the first entry of a place's type list is translated; a null or empty list gives an
	 * empty string.
	 */
	private String resolvePlaceType( List<String> placeTypes )
	{
        String rv = "";

		if (placeTypes != null && placeTypes.size() > 0)
		{
			rv = mPlacesPrefs.placeTypeToString( placeTypes.get( 0 ) );
		}

        return rv;
	}

	/* Returns the google places error message, or "n/a" if there is none.
	 * */
	private String getSafePlaceError( Places placesTemp )
    {
		return (placesTemp != null && placesTemp.error_message != null) ? placesTemp.error_message : "n/a";
	}

    public String getLastPlace()
    {
        return mLastPlace;
    }

    /**
     * Metres within which getNearPlace announces the nearest place.
     */
    public void setProximity( int proximity )
    {
        mProximity = proximity;
    }

	/* Whenever we refresh places near the curent location, ensure they get sorted into distance ascending.
	 * Then when we need to know about places they are easy to find.
	 * */
	private class PlaceComparator implements Comparator<Place>
    {
        Location mHere;

        PlaceComparator( Location here )
        {
            mHere = here;
        }

        @Override
        public int compare( Place p1, Place p2 )
        {
            // Distances are recomputed on each comparison from the fix given at construction,
            // giving ascending distance order.
            double d1 = mHere.distanceTo( p1.location );
            double d2 = mHere.distanceTo( p2.location );
            return Double.compare( d1, d2 );
        }
    }

	/**
	 * mPlacesTemp always holds the most recently parsed page and is shared by performSearch,
	 * doInBackground and onPostExecute.
	 */
	private class PopulatePlacesTask extends AsyncTask<Location, Void, String>
    {
        private final HttpTransport transport = new NetHttpTransport();
        private Location mLocation;
        private Places mPlacesResult;
        private Places mPlacesTemp;
        private final String mSearchUrl = AppType.getMapsUrl() + "/maps/api/place/nearbysearch/json?";

        @Override
        protected String doInBackground( Location... loc )
        {
            mLocation = loc[0];
            mPlacesResult = new Places();
            mPlacesResult.results = new ArrayList<Place>();
            String npt = null;

            try
            {
                do
                {
                    performSearch( loc[0], npt );
                    // Status and error are copied from each page, so the result reflects the last
                    // page fetched.
                    mPlacesResult.status = mPlacesTemp.status;
                    mPlacesResult.error_message = mPlacesTemp.error_message;
                    mPlacesResult.centreLocation = loc[0];
                    // A non-OK page ends the loop, and its status is returned, so onPostExecute
                    // discards even the pages already collected.
                    if (!mPlacesTemp.status.equals( "OK" ))
                    {
						Log.e(TAG,"Places api failed. " + mPlacesTemp.status + " " + mPlacesTemp.error_message );
                        break;
                    }
                    else
                    {
                        mPlacesResult.results.addAll( mPlacesTemp.results );
                        npt = mPlacesTemp.next_page_token;
                        Log.d(TAG,"Got next_page_token " + npt);
                        if (npt != null)
                        {
                            // wait before requesting the next page
                            try
                            {
                                // The token just received needs a short wait before the service
                                // accepts it. An interruption restores the thread's flag and the
                                // loop still requests the next page.
                                Thread.sleep( 2000 );
                            }
                            catch (InterruptedException e)
                            {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                while (npt != null);
				Log.d(TAG,"performSearch returned " + mPlacesTemp.status);
                return mPlacesTemp.status;
            }
            catch (IOException e1)
            {
                Log.e(TAG,"find_places failed " + e1);
            }
            // A network or parse failure reports "Fail"; mPlacesTemp may then still be null, which
            // getSafePlaceError turns into "n/a".
            return "Fail";
        }

        @Override
        protected void onPostExecute( String result )
        {
            if (result.equals( "OK" ))
            {
				// success! Find the furthest place so that we dont repop until we're halfway there
                mPlacesList = mPlacesResult;
				if (mPlacesList.results.size() > 0)
				{
					// Sorting from the fetch location puts the furthest place last.
					Collections.sort( mPlacesList.results, new PlaceComparator( mLocation ) );
					Place p = mPlacesList.results.get( mPlacesList.results.size() - 1 );
					double furthest = mLocation.distanceTo( p.location );
					// Example: a furthest place 400 m away gives a 200 m radius.
					mRadius = furthest / 2.0;
					Log.d(TAG,"furthest place " + furthest + " " + p);
				}
				else
				{
					// With no results, any movement away from the centre exceeds a zero radius and
					// starts another fetch.
					mRadius = 0;
				}
					Log.d(TAG,"Got places: " + mPlacesList.results.size() + " radius " + mRadius);

                Log.d(TAG,"refreshed places: " + mPlacesList.results.size());
				mBeeper.beep3();
                mHitCount++;
            }
            else
            {
                Log.e(TAG,"Places api failed: " + getSafePlaceError( mPlacesTemp ) );
            }

			// Cleared on both paths so the next populate call can start a new fetch.
			mBusyPopulating = false;
        }

        public HttpRequestFactory createRequestFactory( final HttpTransport transport )
        {
            return transport.createRequestFactory(
                    new HttpRequestInitializer()
                    {
                        @Override
                        public void initialize( HttpRequest request )
                        {
                            // Gives every request a Jackson JSON parser so the response can be
                            // read with parseAs.
                            request.setParser( new JsonObjectParser( new JacksonFactory() ) );
                        }
                    } );
        }

        public void performSearch( Location loc, String next_page_token ) throws IOException
        {
			Log.d(TAG,"perform_search using npt: " + next_page_token);

            HttpRequestFactory httpRequestFactory = createRequestFactory( transport );
            HttpRequest request = httpRequestFactory.buildGetRequest( new GenericUrl( mSearchUrl ) );

            request.getUrl().put( "key", AppType.getAPIKey( mContext ) );
            request.getUrl().put( "language", Locale.getDefault().toString() );
            // A first-page request carries location, an optional type and rankby=distance. A
            // follow-up page sends only the token, plus key and language.
            if (next_page_token == null)
            {
                request.getUrl().put( "location", loc.getLatitude() + "," + loc.getLongitude() );
                // An empty place type means no type filter.
                if (!mPlaceType.equals( "" ))
                {
                    request.getUrl().put( "type", mPlaceType );
                }
                request.getUrl().put( "rankby", "distance" );

				Log.d(TAG,"url: " + request.getUrl() );
            }
            else
            {
                request.getUrl().put( "pagetoken", next_page_token );
            }

            // Any HTTP or parse error throws IOException up to doInBackground, leaving mPlacesTemp
            // as the previous page.
            mPlacesTemp = request.execute().parseAs( Places.class );
			Log.d(TAG,"PlacesList " + mPlacesTemp.status + " " + mPlacesTemp.next_page_token);

			// create a Location object for each place so we can calculate distance quickly
			if (mPlacesTemp.status.equals( "OK" ))
			{
				for (Place p : mPlacesTemp.results)
				{
					Location l = new Location( "places" );
					l.setLongitude( p.geometry.location.lng );
					l.setLatitude( p.geometry.location.lat );
					p.location = l;
				}
			}
		}
    }
}
