/*
 * Tracks whether the app may run, based on a license check made through the licensing library's
 * callback interface. Only the NowNav variant starts a check, and every other variant keeps the
 * initial allowed state. The check reports back through allow or dontAllow, which update the
 * shared fields under the object's lock. checkAndPost then shows a failure dialog with the
 * recorded reason if use is not allowed.
 */
package com.bellerio.notnav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class Authz implements LicenseCheckerCallback {
    /**
     * Starts true, so the app counts as allowed until a callback says otherwise; only a
     * NOT_LICENSED response clears it.
     */
    private boolean mIsAllowed = true;

    private static final String BASE64_KEY = "YOUR_BASE64_LICENSE_KEY";
   private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0 };
    private static final String TAG = "notnav.authz";
    private Context mContext;
    /**
     * Last reason given to dontAllow, shown in the failure dialog; it stays 0 if dontAllow never
     * ran.
     */
    private int mNotAllowedReason;

    public Authz(Context context) {
        mContext = context;
    }
    
    public static Authz factory(Context ctx) {
        Authz rv = new Authz(ctx);
        if (AppType.isNowNav(ctx)) {
            // Construct the LicenseChecker with a Policy.
            String device_id = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            LicenseChecker licenseChecker = new LicenseChecker(ctx, new ServerManagedPolicy(ctx,
                    new AESObfuscator(SALT, ctx.getPackageName(), device_id)),
                    BASE64_KEY);
            // The outcome reaches rv through its callback methods, so rv is returned and can be
            // queried before any answer has arrived.
            licenseChecker.checkAccess(rv);
        }
        return rv;
    }

    private boolean isAllowedByFreeby() {
        boolean rv = false;
        return rv;
    }

    public synchronized void allow(int reason) {
        Log.d(TAG, String.format("isallowed: %#x", reason));
        mIsAllowed = true;
    }

    public synchronized void dontAllow(int reason) {
        Log.d(TAG, String.format("notallowed: %#x", reason));
        mNotAllowedReason = reason;
        // Any other refusal reason is recorded and logged but leaves mIsAllowed as it was.
        if (reason == Policy.NOT_LICENSED) {
            Log.i(TAG, "Most definitely not allowed");
            mIsAllowed = isAllowedByFreeby();
        }
    }

    public void applicationError(int errorCode) {
        Log.e(TAG, "Authz app error: " + errorCode);
    }

    public synchronized boolean getAllowed() {
        return mIsAllowed;
    }

    /**
     * mContext has to be able to host a dialog, and the message format string receives the reason
     * as its only argument.
     */
    public void postAuthzFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.authz_title);
        builder.setMessage(String.format(mContext.getString(R.string.authz_fail), mNotAllowedReason));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    
    public boolean checkAndPost() {
        if (!mIsAllowed) {
            postAuthzFail();
        }
        return mIsAllowed;
    }
    
    public boolean getIsAllowed() {
        return mIsAllowed;
    }
}
