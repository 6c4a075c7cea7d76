/*
 * Lets the user pick an image from the gallery and returns it to the game as PNG or JPEG bytes,
 * after optional resizing. pickPhoto stores the options and callback in fields, and
 * photoPickerComplete uses them when the activity result arrives. An oversized image is shrunk by
 * a center crop or a proportional scale, then optionally center-cropped square, compressed, and
 * the bytes are delivered.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PhotoPicker
{
	static final int PICKER_FORMAT_PNG = 0;
	
	static final int PICKER_FORMAT_JPG = 1;
	
	BaseActivity _Activity;
	
	public PhotoPicker(BaseActivity activity)
	{
		_Activity = activity;
	}
	
	/**
	 * A zero callback means nobody is waiting, so nothing is sent. canceled is true only for a
	 * user cancel.
	 */
	private void photoPickerCallback(final long callback, final boolean canceled, final byte[] data)
	{
		if (callback != 0)
		{
			_Activity.executeCallback(new Runnable()
			{
				@Override
				public void run()
				{
					Game.photoPickerComplete(callback, canceled, data);
				}
			});
		}
	}
	
	long _Callback;
	
	int _PickerFormat;
	
	boolean _Crop;
	
	boolean _Square;
	
	int _MaximumWidth;
	
	int _MaximumHeight;

	public boolean pickPhoto(long callback, int pickerFormat, boolean crop, boolean square, boolean thumbnail, int maximumWidth, int maximumHeight)
	{
		_PickerFormat = pickerFormat;
		_Crop = crop;
		_Square = square;
		_MaximumWidth = maximumWidth;
		_MaximumHeight = maximumHeight;
		
		try
		{
			Intent photoPicker = new Intent(Intent.ACTION_PICK);
			photoPicker.setType("image/*");
			
			_Callback = callback;
			_Activity.startActivityForResult(photoPicker, BaseActivity.REQUEST_PHOTO);

			return true;
		}
		catch (Exception e)
		{
			photoPickerCallback(callback, false, null);
			return false;
		}
	}
	
	/**
	 * Cuts the center out of the bitmap; a side that is already smaller is kept whole. Example:
	 * 1000x600 into 800x800 gives 800x600 starting at (100, 0). The source is recycled, so the
	 * caller must use only the returned bitmap.
	 */
	protected Bitmap cropImage(Bitmap bmp, int maximumWidth, int maximumHeight)
	{
		int outWidth = Math.min(bmp.getWidth(), maximumWidth);
		int outHeight = Math.min(bmp.getHeight(), maximumHeight);
		
		Bitmap resizedBitmap = Bitmap.createBitmap(bmp, (bmp.getWidth() - outWidth) / 2, (bmp.getHeight() - outHeight) / 2, outWidth, outHeight);
		bmp.recycle();
		
		return resizedBitmap;
	}
	
	/**
	 * Scales to fit inside the bounds while keeping the aspect ratio, and never enlarges. Example:
	 * 2000x1000 into 800x800 gives ratios 0.4 and 0.8, picks 0.4, and yields 800x400. The final
	 * min calls stop rounding from pushing a side past its bound.
	 */
	protected Bitmap rescaleImage(Bitmap bmp, int maximumWidth, int maximumHeight)
	{
		float ratioX = maximumWidth / (float) bmp.getWidth();
		float ratioY = maximumHeight / (float) bmp.getHeight();
		float middleRatio = Math.min(ratioX, ratioY);
		
		// Cannot go bigger than 1.
		middleRatio = Math.min(1.0f, middleRatio);
		
		int outWidth = Math.round(bmp.getWidth() * middleRatio);
		int outHeight = Math.round(bmp.getHeight() * middleRatio);
		
		outWidth = Math.min(maximumWidth, outWidth);
		outHeight = Math.min(maximumHeight, outHeight);
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, true);
		bmp.recycle();
		
		return resizedBitmap;
	}
	
	/**
	 * Only cancel and OK results send a reply. On OK, any decode or compress error is printed and
	 * the game gets null bytes with canceled false. A format other than PNG or JPG also gives null
	 * bytes.
	 */
	public void photoPickerComplete(int requestCode, int resultCode, Intent data)
	{
		long callback = _Callback;
		_Callback = 0;
		
		byte[] rawByteArray = null;
		
		if (resultCode == Activity.RESULT_CANCELED)
		{
			photoPickerCallback(callback, true, null);
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				Uri photoUri = data.getData();
				InputStream photoStream = _Activity.getContentResolver().openInputStream(photoUri);
				Bitmap picture = BitmapFactory.decodeStream(photoStream);
				photoStream.close();
				
				boolean scalePicture = false;
				
				scalePicture |= _Crop;
				
				if (picture.getWidth() > _MaximumWidth || picture.getHeight() > _MaximumHeight)
				{
					scalePicture = true;
					
					if (_Crop)
					{
						picture = cropImage(picture, _MaximumWidth, _MaximumHeight);
					}
					else
					{
						picture = rescaleImage(picture, _MaximumWidth, _MaximumHeight);
					}
				}
				
				// Runs after resizing. Example: 800x400 is center-cropped to 400x400 starting at
				// (200, 0).
				if (_Square)
				{
					int minSize = Math.min(picture.getWidth(), picture.getHeight());
					
					if (picture.getWidth() != minSize || picture.getHeight() != minSize)
					{
						scalePicture = true;
						picture = cropImage(picture, minSize, minSize);
					}
				}
				
				if (_PickerFormat == PICKER_FORMAT_JPG)
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// JPEG is written at quality 60; PNG is lossless, so its quality value is
					// ignored.
					picture.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);

					rawByteArray = outputStream.toByteArray();
				}
				else if (_PickerFormat == PICKER_FORMAT_PNG)
				{
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					picture.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

					rawByteArray = outputStream.toByteArray();
				}
				
				picture.recycle();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			photoPickerCallback(callback, false, rawByteArray);
		}
	}

}
