/*
 * Plays one of four short sounds at low volume, each from its own MediaPlayer prepared when the
 * object is built. Nothing plays until setEnabled(true) is called.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class Beep {
    private Boolean mEnabled = false;
    private Context mContext;
    private static final String TAG = "beep";
    private MediaPlayer mPlayer1, mPlayer2, mPlayer3, mPlayer4;
    public Beep(Context context) {
        mContext = context;
        mPlayer1 = MediaPlayer.create(mContext, R.raw.beep1);
        mPlayer2 = MediaPlayer.create(mContext, R.raw.beep2);
        mPlayer3 = MediaPlayer.create(mContext, R.raw.beep3);
        mPlayer4 = MediaPlayer.create(mContext, R.raw.beep4);
    }

    /**
     * Applied to both channels before each start, as a fraction of full volume.
     */
    private static final float VOLUME = (float) 0.1;

    public void beep1() {
        doBeep(mPlayer1);
    }

    public void beep2() {
        doBeep(mPlayer2);
    }
    public void beep3() {
        doBeep(mPlayer3);
    }

    public void beep4() {
        doBeep(mPlayer4);
    }


    private void doBeep(MediaPlayer player) {
        if (mEnabled) {
            // MediaPlayer.create returns null when it can't make a player, so a failed sound is
            // logged and skipped rather than thrown.
            if (player == null) {
                Log.e(TAG, "beep got null player");
                return;
            }
            player.setVolume(VOLUME, VOLUME);
            player.start(); // play the audio file
        }
    }

    public void setEnabled(Boolean arg) {
        mEnabled = arg;
    }
}
