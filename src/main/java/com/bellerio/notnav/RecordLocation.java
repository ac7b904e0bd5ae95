/*
 * Records location fixes to a text file and plays them back as simulated fixes. Each record is
 * three lines: epoch milliseconds, latitude, then longitude. readNext reads the same layout and
 * sleeps for the recorded gap between fixes, divided by a speed-up factor. Construction chooses
 * writing or reading, and enable must run before record writes anything or readNext has a reader.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RecordLocation
{
    private static final String TAG = "notnav.record";
    private static final String FILENAME = "notnav_locs.dat";
    private Context mContext;

    private BufferedReader mReader;
    private long mLastTimestamp = 0;
    private FileOutputStream mFileO;
    /**
     * Set once at construction from the external storage state. When false, enable, disable and
     * record do nothing.
     */
    private boolean mEnabled = false;
	private boolean mRecording = false;
	private boolean mForWrite;

    public RecordLocation( Context context, boolean forWrite )
    {
        mContext = context;
		mForWrite = forWrite;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals( state ))
        {
            Log.w(TAG,"External storage not available for location recording " + state);
            mEnabled = false;
        }
        else
            mEnabled = true;
    }

    /* Open the file in the public "notnav" directory for writing, or for reading.
	 * When reading and the file doesn't exist there, read it from the assets.
	 * */
    private void open()
    {
        if (mEnabled)
        {
            try
            {
                File file = null;

				File dir = Environment.getExternalStoragePublicDirectory( "notnav" );
				dir.mkdirs();
				Log.d(TAG,"dir = " + dir);

				file = new File( dir, makeFilename());
				if (mForWrite)
				{
					// FileOutputStream truncates any existing file, so each enable for writing
					// starts a fresh recording.
					mFileO = new FileOutputStream( file );
				}
				else
				{
					if (file.exists())
					{
						FileInputStream fis = new FileInputStream( file );
						mReader = new BufferedReader( new FileReader( fis.getFD() ) );
					}
					else
					{
						Log.i(TAG,"No external locations.dat - using assets");
						// Reading falls back to the packaged asset of the same name.
						InputStream is = mContext.getAssets().open( makeFilename() );
						mReader = new BufferedReader( new InputStreamReader( is ) );
					}
				}

            }
            catch (Exception e)
            {
                // Failures are only logged. The stream stays null, so later writes are logged as
                // failures and readNext returns null.
                Log.e(TAG,"File open of " + FILENAME + " failed: " + e);
            }
        }
    }

    public void record( Location loc )
    {
        if (mEnabled && mRecording)
        {
            safeWrite( System.currentTimeMillis() + "\n" );
            safeWrite( loc.getLatitude() + "\n" );
            safeWrite( loc.getLongitude() + "\n" );
			// Flushing after each fix keeps whole three-line records on disk as recording goes on.
			safeFlush();
        }
    }

    public Location readNext( int warpFactor )
    {
        Location rv = null;
        try
        {
            String tstr = mReader.readLine();
            if (tstr == null)
			{
				Log.d(TAG,"eof");
			}
			else
            {
                // If the latitude or longitude line is missing, parseDouble throws, and the catch
                // returns null just as at end of file.
                long time = Long.parseLong( tstr );
                double lat = Double.parseDouble( mReader.readLine() );
                double lng = Double.parseDouble( mReader.readLine() );

                rv = new Location( "nownav_fakegps" );
                rv.setProvider( "nownav_fakegps" );
                rv.setLatitude( lat );
                rv.setLongitude( lng );

                // Replays fixes at their recorded pace: fixes 4000 ms apart with warpFactor 4 wait
                // 1000 ms. The first fix returns at once, and warpFactor must be nonzero or the
                // division throws and the call returns null.
                if (mLastTimestamp != 0)
                {
                    long delta = time - mLastTimestamp;
                    delta /= warpFactor;
                    Thread.sleep( delta );
                }
                mLastTimestamp = time;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,"failed to read input " + e);
            rv = null;
        }

        return rv;
    }

    private void safeWrite( String s )
    {
        try
        {
            mFileO.write( s.getBytes() );
        }
        catch (Exception e)
        {
            Log.e(TAG,"write failed: " + e);
        }
    }

	private void safeFlush()
	{
		try
		{
			mFileO.flush();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error flushing " + e );
		}
	}

    public void close()
    {
        try
        {
            if (mFileO != null)
            {
                mFileO.close();
            }
            if (mReader != null)
            {
                mReader.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,"error when closing file " + e);
        }
    }

	protected String makeFilename()
	{
		// subclasses may override this to use a different file
		return "locations.dat";
	}

	/**
	 * Opens the file for the mode chosen at construction; record and readNext both depend on it.
	 */
	public void enable()
	{
		if (mEnabled)
		{
			open();
			mRecording = true;
		}
	}

	/**
	 * Closes whichever streams are open and stops record from writing.
	 */
	public void disable()
	{
		if (mEnabled)
		{
			close();
			mRecording = false;
		}
	}
}
