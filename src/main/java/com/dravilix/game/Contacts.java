package com.dravilix.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads the device's contacts.
 */
public class Contacts
{
	BaseActivity _Activity;

	public Contacts(BaseActivity activity)
	{
		_Activity = activity;
	}

	/**
	 * Every distinct e-mail address of the device's contacts. No contacts gives an empty list, and
	 * so does no permission to read them: it is asked for then, and the next call reads them.
	 */
	public ArrayList<String> getAllContactEmails()
	{
		ArrayList<String> emails = new ArrayList<String>();
		if (_Activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			_Activity.grantPermission(Manifest.permission.READ_CONTACTS, new BaseActivity.PermissionHandler()
			{
				@Override
				public void permissionGranted()
				{
				}

				@Override
				public void permissionDenied(String permission)
				{
				}
			});
			return emails;
		}
		try (Cursor cursor = _Activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null))
		{
			while (cursor != null && cursor.moveToNext())
			{
				String email = cursor.getString(0);
				if (email != null && !emails.contains(email))
					emails.add(email);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return emails;
	}
}
