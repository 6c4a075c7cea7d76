/*
 * Signs the player in to Google Play Games and records their player id. start tries a silent
 * sign-in and, only when asked to, falls back to the sign-in screen, whose result the activity
 * passes to onActivityResult. Both successful paths meet in loadPlayer, which fetches the current
 * player, stores its id and then notifies the listener.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google Play games sign-in. The listener hears of each completed sign-in, with the player id
 * then readable from getPlayerId.
 */
public class GooglePlay
{
	public interface SignInListener
	{
		void googlePlaySignInComplete(GooglePlay googlePlay);
	}

	/**
	 * Shares BaseActivity's onActivityResult switch, so it must differ from that activity's own
	 * request codes.
	 */
	static final int REQUEST_SIGN_IN = 1004;

	Activity _Activity;

	SignInListener _Listener;

	/**
	 * Null until the first successful player load; later sign-ins overwrite it.
	 */
	String _PlayerId;

	public GooglePlay(Activity activity)
	{
		_Activity = activity;
	}

	public void setSignInListener(SignInListener listener)
	{
		_Listener = listener;
	}

	public String getPlayerId()
	{
		return _PlayerId;
	}

	/**
	 * Signs in silently first. Only when that fails and showSignIn is set is the sign-in screen
	 * started; its result comes back through onActivityResult.
	 */
	public void start(final boolean showSignIn)
	{
		final GoogleSignInClient client = GoogleSignIn.getClient(_Activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		client.silentSignIn().addOnCompleteListener(_Activity, new OnCompleteListener<GoogleSignInAccount>()
		{
			@Override
			public void onComplete(Task<GoogleSignInAccount> task)
			{
				// A failed silent sign-in with showSignIn false ends quietly: the listener is not
				// called and the id keeps its previous value.
				if (task.isSuccessful())
					loadPlayer(task.getResult());
				else if (showSignIn)
					_Activity.startActivityForResult(client.getSignInIntent(), REQUEST_SIGN_IN);
			}
		});
	}

	/**
	 * requestCode and resultCode are not read; a cancelled or failed sign-in arrives as an
	 * unsuccessful task, and nothing is reported.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(_Activity, new OnCompleteListener<GoogleSignInAccount>()
		{
			@Override
			public void onComplete(Task<GoogleSignInAccount> task)
			{
				if (task.isSuccessful())
					loadPlayer(task.getResult());
			}
		});
	}

	private void loadPlayer(GoogleSignInAccount account)
	{
		Games.getPlayersClient(_Activity, account).getCurrentPlayer().addOnCompleteListener(_Activity, new OnCompleteListener<Player>()
		{
			@Override
			public void onComplete(Task<Player> task)
			{
				if (task.isSuccessful())
				{
					// Stored before the listener runs, so getPlayerId already returns it inside
					// the callback.
					_PlayerId = task.getResult().getPlayerId();
					// Without a listener the id is still stored, but a listener set later is not
					// told of it.
					if (_Listener != null)
						_Listener.googlePlaySignInComplete(GooglePlay.this);
				}
			}
		});
	}
}
