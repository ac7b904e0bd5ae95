package com.bellerio.notnav;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RestoreDb
{
	public static final String TAG = "restore_db";
	public static final String mDatabaseName = "waypoints.db"; 

	// Given a context, copies the stock database from the assets folder over the installed one
	public static void restore( Context context )
	{
		ContextWrapper cw = new ContextWrapper( context );

		File db = cw.getDatabasePath( mDatabaseName );
		String path = db.getAbsolutePath();
		
		Log.d(TAG,"Installing db file " + path);
		
		byte[] buffer = new byte[1024];
		int length;

		// FileOutputStream truncates any existing file, so the asset replaces the installed
		// database completely. Both streams are closed on failure too.
		try ( InputStream myInput = context.getAssets().open( mDatabaseName );
			  OutputStream myOutput = new FileOutputStream( path ) )
		{
			// read returns -1 at the end of the stream. The copy runs in 1024-byte chunks.
			while( (length = myInput.read( buffer )) > 0 )
			{
				myOutput.write( buffer, 0, length );
			}
			myOutput.close();
			myOutput.flush();
			myInput.close();
			Log.i(TAG,"db copied");
		}
		catch( IOException e )
		{
			// Only logged. A partly written file may be left behind.
			Log.e( TAG, "copy failed " + e );
			e.printStackTrace();
		}
	}
}
