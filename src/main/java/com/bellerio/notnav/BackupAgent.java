/*
 * Registers two backup helpers, one for the app's default shared-preferences file and one for the
 * waypoints database file.
 */
package com.bellerio.notnav;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

import java.io.File;

public class BackupAgent extends BackupAgentHelper {
    private static final String TAG = "notnav_backup";

    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(
                this, "com.bellerio.notnav_preferences");
        // The keys passed to addHelper identify each helper's data in the backup set, so a restore
        // needs the same keys.
        addHelper("notnav_prefs", prefsHelper);
        String dbpath = getDatabasePath("waypoints.db").getPath();
        // FileBackupHelper paths are relative to the files directory
        dbpath = "../databases/" + "waypoints.db";
        File fp = new File(dbpath);
        Log.d(TAG, "backing up db: " + dbpath + " " + fp.exists());
        // The leading "../" climbs from the files directory into the sibling databases directory
        // that holds waypoints.db.
        FileBackupHelper dbHelper = new FileBackupHelper(this, dbpath);
        addHelper("waypoints.db", dbHelper);
    }
}
