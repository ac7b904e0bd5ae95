package com.bellerio.notnav;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

// Starts and binds NotNavService, and passes the start intent on to it
// once the bind has completed.

public class StateService extends Service {
    private static final String TAG = "state_service";

    private NotNavService mService;
    private boolean mServiceBound = false;
    private boolean mStarted = false;
    private Intent mIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "created");
        // Started before binding so NotNavService keeps running after the unbind below.
        Intent si = new Intent(this, NotNavService.class);
        startService(si);
        bindService(si, mServiceConnection, BIND_AUTO_CREATE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void processIntent() {
        mService.handleStateChange(mIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + mServiceBound);
        // The intent and the bind can complete in either order; whichever of this and
        // onServiceConnected comes second passes the intent on, unbinds and stops.
        mIntent = intent;
        mStarted = true;
        if (mServiceBound) {
            processIntent();
            unbindService(mServiceConnection);
            mServiceBound = false;
            stopSelf();
        }
        return START_STICKY;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NotNavService.NotNavBinder binder = (NotNavService.NotNavBinder) service;
            mService = binder.getService();
            mServiceBound = true;
            Log.d(TAG, "service bound");
            // if the call to start the service has completed, use it
            if (mStarted) {
                processIntent();
                unbindService(mServiceConnection);
                mServiceBound = false;
                stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs only when the connection is lost unexpectedly, not after unbindService.
            mServiceBound = false;
            mStarted = false;
        }
    };
}
