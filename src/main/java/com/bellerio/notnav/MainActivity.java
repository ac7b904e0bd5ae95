/*
 * Main screen that starts NotNavService (as a foreground service from Android O on) and binds to
 * it while the activity is started; most buttons act on the service only while mServiceBound is
 * true. Handlers guarded by Authz.checkAndPost do nothing when it returns false. AppType.isNowNav
 * decides which buttons stay: the donate button is removed in that case, otherwise directions,
 * look-around and next-turn are removed. View intents with a geo or maps URI become a directions
 * request, both at create and in onNewIntent. The pause/play label follows the service's running
 * state when the bind completes, the activity resumes or the window gains focus.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class MainActivity extends Activity {
	/**
	 * Set true in onCreate; nothing in this class resets it.
	 */
	public static boolean isMainRunning = false;
	
	public final String TAG = "notnav.main";
	// Binding to the service
	private NotNavService mService;
	private boolean mServiceBound = false;
	private Authz mAuthz;
	/**
	 * Recording state is tracked here, not asked of the service, so onRecordPressed toggles on
	 * this flag; it starts false for each new activity instance.
	 */
	private boolean mIsRecording = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "Is NowNav? " + AppType.isNowNav(this));
        
        isMainRunning = true;
        
        setContentView(R.layout.main);
        
        // Check authorization
        mAuthz = Authz.factory(this);
        // The result is ignored at start-up; each guarded handler checks again before acting.
        mAuthz.checkAndPost();
        
        if (AppType.isNowNav(this)) {
        	removeButton(R.id.donateButton);
        } else {
        	removeButton(R.id.directions);
        	removeButton(R.id.lookaround_list);
        	removeButton(R.id.next_turn);
        }
        
        Intent intent = getIntent();
        Log.d(TAG, "started with intent: " + intent);
        // Handles a geo link that launched the activity; later ones arrive through onNewIntent.
        handleGeoIntent(intent);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Connect to the service
    	Intent intent = new Intent(this, NotNavService.class);
    	// From Android O on, a service started while the app may be in the background must be
    	// started as a foreground service; older versions use the plain start.
    	if(Build.VERSION. SDK_INT >= Build.VERSION_CODES. O){
    		startForegroundService(intent);
    	}
    	else{
    		startService(intent);
    	}
    	bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	Log.d(TAG, "requested service bind");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Disconnect from service; onStart always binds, so the bind is released even before it
    	// has connected.
    	unbindService(mServiceConnection);
    	mServiceBound = false;
    }
    
    @Override
    protected void onResume() {
    	Log.d(TAG, "onResume");
    	super.onResume();
    	
    	// Before the first bind completes, onServiceConnected sets the button instead.
    	if (mServiceBound) {
    		updateRunningButton();
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean focus) {
    	if (focus && mServiceBound)
    		updateRunningButton();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
        
    public void showSettings() {
    	Log.d(TAG, "show_settings");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
    
    public void onDirectionsPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
    	Intent intent = new Intent(this, DirectionsEntryActivity.class);
        startActivity(intent);
    }
    
    public void onNextTurnPressed(View view) {
    	assert AppType.isNowNav(this);
    	if (mServiceBound) {
    		mService.mLocation.speakNextTurn();
    	}
    }
    
    public void onLookaroundPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	// The last location comes from the service, so nothing opens before the bind completes.
    	if (!mServiceBound)
    		return;
    	
    	Intent intent = new Intent(this, LookaroundPlacesListActivity.class);
    	// Passed as a parcelable extra and read back under the same "location" key by
    	// LookaroundPlacesListActivity.
    	intent.putExtra("location", mService.mLocation.getLastLocation());
    	startActivity(intent);
    }
    
    public void onSettingsPressed(MenuItem item) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
        showSettings();
    }
    
    public void onHelpPressed(MenuItem item) {
    	Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }
    
	public void onDonatePressed(View v) {
		Intent intent = new Intent(this, InAppPurchaseActivity.class);
		startActivity(intent);
	}
    
    public void pausePlayPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
    	if (mServiceBound) {
    		Button button = (Button) findViewById(R.id.pausePlayButton);
    		// The service's running state picks the direction of the toggle; for example, when it
    		// is running the handler unregisters, speaks the pause string and labels the button
    		// start.
    		if (mService.getRunning()) {
    			mService.unregister();
    			mService.mSpeak.speak(R.string.pause);
    			button.setText(R.string.start);
    		} else {
    			mService.register();
    			mService.mSpeak.speak(R.string.running);
    			button.setText(R.string.pause);
    		}
    	}
    }
    
    private void updateRunningButton() {
    	Button button = (Button) findViewById(R.id.pausePlayButton);
    	if (mService.getRunning())
			button.setText(R.string.pause);
		else
			button.setText(R.string.start);
    }
    
    public void speakPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
    	if (mServiceBound)
    		mService.speakPressed();
    }
    
    @Override
    public void onBackPressed() {
    	if (mServiceBound) {
    		Log.d(TAG, "Exiting onBackPressed");
    		// The service is told to exit only when bound; either way the activity then handles
    		// back normally.
    		mService.exit();
    	}
    	super.onBackPressed();
    }
    
    public void onWaypointSetPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
    	if (mServiceBound)
    		mService.setWaypoint();
    }
    
    public void onWaypointListPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;

		Intent intent = new Intent(this, WaypointListActivity.class);
		startActivity(intent);
    }
    
    public void onSettingsPressed(View view) {
    	if (!mAuthz.checkAndPost())
    		return;
    	
        showSettings();
    }
    
    public void onRecordPressed(View view) {
    	if (mServiceBound) {
    		Button b = (Button) view;
	    	if (mIsRecording) {
	    		mIsRecording = false;
	    		mService.stopRecording();
	    		b.setText("Start recording");
	    	} else {
	    		mIsRecording = true;
	    		mService.startRecording();
	    		b.setText("Stop recording");
	    	}
    	}
    }
    
    public void onFakeGpsPressed(View view) {
    	FakeGps faker = new FakeGps(this);
    	faker.run();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	Log.d(TAG, "onNewIntent: " + intent);
    	// only handle intent if authorized.
    	if (mAuthz.getIsAllowed())
    		handleGeoIntent(intent);
    }
    
    public void handleGeoIntent(Intent intent) {
    	assert AppType.isNowNav(this);
    	Log.d(TAG, "Handling geo? " + intent);
    	if ("android.intent.action.VIEW".equals(intent.getAction())) {
			Uri uri = intent.getData();
			// Accepts geo: URIs and https URIs whose path is exactly /maps; the raw query string
			// becomes nav_full_address for DirectionsEntryActivity.
			if (uri.getScheme().equals("geo") || (uri.getScheme().equals("https") && uri.getPath().equals("/maps"))) {
				String address = uri.getQuery();
				Log.d(TAG, "intent address: " + address);
			
				Intent directionsIntent = new Intent(this, DirectionsEntryActivity.class);
				directionsIntent.putExtra("nav_full_address", address);
				startActivity(directionsIntent);
			}
		}
    }
    
    // Connection to the service
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to NotNavService, cast the IBinder and get
			// the NotNavService instance
			NotNavService.NotNavBinder binder = (NotNavService.NotNavBinder) service;
			mService = binder.getService();
			mServiceBound = true;
			
			updateRunningButton();
			
			Log.d(TAG, "service bound");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServiceBound = false;
		}
	};
	
	/**
	 * Removes the button from its parent layout, so it takes no space rather than just being
	 * hidden.
	 */
	private void removeButton(int rid) {
		Button button = (Button) findViewById(rid);
		ViewGroup layout = (ViewGroup) button.getParent();
		layout.removeView(button);
	}
}
