/*
 * Shares a text and a PNG image through the system chooser and tells the game whether the share
 * finished. Storage write permission is requested first. The image is then written to a file on
 * external storage, and that file's URI goes into the share intent.
 */
package com.dravilix.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Sharing
{
	BaseActivity _Activity;
	
	public Sharing(BaseActivity activity)
	{
		_Activity = activity;
	}
	
	long _Callback;

	/**
	 * A zero callback suppresses the report.
	 */
	private void sharingComplete(final long callback, final boolean completed, final String completeAction)
	{
		if (callback != 0)
		{
			_Activity.executeCallback(new Runnable()
			{
				@Override
				public void run()
				{
					Game.sharingComplete(callback, completed, completeAction);
				}
			});
		}
	}
	
	public void shareTextAndPNG(final String text, final byte[] pngData, final long callback)
	{
		_Activity.grantPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionHandler()
		{
			@Override
			public void permissionGranted()
			{
				// The file write and the chooser launch happen on the UI thread, whichever thread
				// reports the grant.
				_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						shareTextAndPNGInternal(text, pngData, callback);
					}
				});
			}
			
			@Override
			public void permissionDenied(String permission)
			{
				sharingComplete(callback, false, null);
			}
		});
	}
	
	private void shareTextAndPNGInternal(String text, byte[] pngData, long callback)
	{
		try
		{
			String externalRoot = Environment.getExternalStorageDirectory().toString();
			// Because the file name is fixed, each share overwrites the previous image file.
			File f = new File(externalRoot + File.separator + "share.png");
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(pngData);
			fo.flush();
			fo.close();

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(f))));
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			shareIntent.setType("image/png");
			
			shareIntent.putExtra("callback", callback);
			
			// Stored for sharingComplete, which reads and clears it; a second share made before
			// the first returns replaces it.
			_Callback = callback;
			_Activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to..."), BaseActivity.REQUEST_SHARING);
		}
		catch (Exception ex)
		{
			sharingComplete(callback, false, null);
		}
	}
	
	/**
	 * RESULT_OK reports completed, RESULT_CANCELED reports not completed, and any other code sends
	 * nothing.
	 */
	public void sharingComplete(int requestCode, int resultCode, Intent data)
	{
		long callback = _Callback;
		_Callback = 0;
		
		if (resultCode == Activity.RESULT_OK)
		{
			sharingComplete(callback, true, null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			sharingComplete(callback, false, null);
		}
	}
}
