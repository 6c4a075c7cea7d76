package com.dravilix.game;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads the device's contacts.
 */
public class Contacts
{
	Context _Context;

	public Contacts(Context context)
	{
		_Context = context;
	}

	/**
	 * Every distinct e-mail address of the device's contacts. No contacts, or no permission to read
	 * them, gives an empty list.
	 */
	public ArrayList<String> getAllContactEmails()
	{
		ArrayList<String> emails = new ArrayList<String>();
		try (Cursor cursor = _Context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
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
