/*
 * Buffers debug lines, each prefixed with its time of day, in a static list while enabled; flush
 * then writes them all under one tag between begin and end markers and empties the list.
 */
package com.bellerio.notnav;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// Holds log lines until flush() writes them out
public class LogLater {
	final private static String TAG = "notnav.later";
	private static ArrayList<String> logs = new ArrayList<String>();
	private static  Boolean mEnabled = false;

	static public void d(String log) {
		if (mEnabled) {
			// Only hours, minutes and seconds are kept.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Date now = new Date();
			String strDate = sdf.format(now);
			logs.add(strDate + " " + log);
		}
	}

	static public void flush() {
		Log.d(TAG, "LogLater begin");
		for(String s: logs) {
			Log.d(TAG, s);
		}
		logs.clear();
		Log.d(TAG, "LogLater end");
	}
}
