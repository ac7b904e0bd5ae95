/*
 * Receives media-button broadcasts and turns key presses into work for StateService or a
 * directions lookup. register and unregister add and remove this receiver with AudioManager, and
 * the static flag keeps each from running twice in a row. onReceive acts only on key-down events.
 * Play, pause, play/pause and headset hook run the action chosen in the pref_media_key_action_type
 * preference, and the next key asks StateService for the next direction.
 */
package com.bellerio.notnav;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaKeys extends BroadcastReceiver {
	private static final String TAG = "notnav.mediakeys";
	/**
	 * Static, so it is shared by every caller in the process and starts false again in a new
	 * process.
	 */
	private static boolean mIsRegistered = false;
	
	public MediaKeys() {
		super();
	}
	
	public static void register(Context context) {
		if (!mIsRegistered) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.registerMediaButtonEventReceiver(new ComponentName(context, MediaKeys.class));
			mIsRegistered = true;
		}
	}

	public static void unregister(Context context) {
		if (mIsRegistered) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaKeys.class));
			mIsRegistered = false;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "intent rx " + intent);
		
		String intentAction = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				int action = event.getAction();
				// Each press also sends an up event; acting only on down runs the action once per
				// press.
				if (action == KeyEvent.ACTION_DOWN) {
					int keycode = event.getKeyCode();
					Log.d(TAG, "Got media key event " + keycode);
					switch (keycode) {
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_HEADSETHOOK:
						Log.d(TAG, "pause/play");
						
						// Only need to look up the action when one of these keycodes
						// is pressed.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// Defaults to set_waypoint when unset; any value other than set_waypoint
						// or speak_last is handed to DirectionsHeadless as a waypoint action.
						String actionType = prefs.getString("pref_media_key_action_type", "set_waypoint");
						
						Intent actionIntent = new Intent(context, StateService.class);
						
						if (actionType.equals("set_waypoint"))
							actionIntent.putExtra("waypoint", "do");
						else if (actionType.equals("speak_last"))
							actionIntent.putExtra("speaklast", "do");
						else { // Get directions for the chosen waypoint action
							DirectionsHeadless directions = new DirectionsHeadless(context);
							directions.getWaypointDirectionsAction(actionType);
							// This break leaves the switch, so no StateService intent is started
							// for a directions action.
							break;
						}
						
						context.startService(actionIntent);
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						Log.d(TAG, "Next key");
						
						actionIntent = new Intent(context, StateService.class);
						actionIntent.putExtra("directions_next", "do");
						context.startService(actionIntent);
						
						break;
					}
				}
			}
		}
	}

}
