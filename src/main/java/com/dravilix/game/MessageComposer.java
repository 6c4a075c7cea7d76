/*
 * Opens a chooser to send an email-style message with one recipient, subject and body. It then
 * reports a result to the game through the activity's executeCallback.
 */
package com.dravilix.game;

import android.content.Intent;

public class MessageComposer
{
	BaseActivity _Activity;
	
	static final int MESSAGE_COMPOSER_RESULT_CANCEL = 0;

	static final int MESSAGE_COMPOSER_RESULT_FAILED = 1;

	static final int MESSAGE_COMPOSER_RESULT_SENT = 2;
	
	static final int MESSAGE_COMPOSER_RESULT_DRAFT_SAVED = 3;

	public MessageComposer(BaseActivity activity)
	{
		_Activity = activity;
	}

	protected void handleCallback(final long callback, final int result)
	{
		_Activity.executeCallback(new Runnable()
		{
			@Override
			public void run()
			{
				Game.messageComposerComplete(callback, result);
			}
		});
	}
	
	/**
	 * Holds the callback for the most recently shown composer; a newer showMessageComposer call
	 * overwrites it.
	 */
	long _Callback;

	public void showMessageComposer(long callback, String subject, String body, String recipient)
	{
		_Callback = callback;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		emailIntent.setType("text/html");

		_Activity.startActivityForResult(Intent.createChooser(emailIntent, null), BaseActivity.REQUEST_MAIL);
	}
	
	/**
	 * Reports MESSAGE_COMPOSER_RESULT_SENT for every return, because none of the arguments are
	 * read.
	 */
	public void messageComposerComplete(int requestCode, int resultCode, Intent data)
	{
		handleCallback(_Callback, MESSAGE_COMPOSER_RESULT_SENT);
	}
}
