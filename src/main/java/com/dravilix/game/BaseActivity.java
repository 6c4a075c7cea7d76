/*
 * Hosts the native engine and its game services. onCreate builds the engine's surface view and one
 * instance of each service, each handed this activity, and the later lifecycle callbacks fan out
 * to the services that take them. Results come back on two paths: activity results are dispatched
 * by request code to the service that handles them, and permission answers go to a handler stored
 * per permission name and then to the ad layer. executeCallback hands runnables to the view's
 * engine thread.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dravilix.version1Ads.Version1Ads;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity the native engine runs in. It creates the engine's view and the game services,
 * forwards the activity's lifecycle to them and routes activity and permission results.
 */
public class BaseActivity extends Activity
{
	/**
	 * Gets the outcome of grantPermission. A second request for the same permission before the
	 * answer replaces the stored handler, so the first handler is never called.
	 */
	public interface PermissionHandler
	{
		void permissionGranted();
		void permissionDenied(String permission);
	}

	/**
	 * Request codes matched in onActivityResult; they must stay distinct from
	 * GooglePlay.REQUEST_SIGN_IN (1004), which shares the same switch.
	 */
	static final int REQUEST_PURCHASE = 1001;
	static final int REQUEST_SHARING = 1002;
	static final int REQUEST_PHOTO = 1003;
	static final int REQUEST_MAIL = 1005;
	/**
	 * Used for every permission request; onRequestPermissionsResult tells answers apart by
	 * permission name, not by this code.
	 */
	static final int REQUEST_PERMISSION = 1006;

	public GameView _View;
	public Version1Ads _Version1Ads;
	public Contacts _Contacts;
	public GooglePlay _GooglePlay;
	public MusicPlayer _MusicPlayer;
	public InAppPurchase _InAppPurchase;
	public PhotoPicker _PhotoPicker;
	public Sharing _Sharing;
	public MessageComposer _MessageComposer;

	/**
	 * Filled by registerResourceId; a name registered twice keeps the later id.
	 */
	Map<String, Integer> _ResourceIds = new HashMap<>();
	/**
	 * Pending handlers keyed by permission name, each removed once its answer arrives.
	 */
	Map<String, PermissionHandler> _PermissionHandlers = new HashMap<>();
	boolean _Foreground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The view fills the whole content. The ads and the music player also get the saved-state
		// Bundle, which is null on a first start and otherwise holds what their
		// onSaveInstanceState wrote.
		_View = new GameView(this);
		setContentView(_View);

		_Version1Ads = new Version1Ads(this, savedInstanceState);
		_Contacts = new Contacts(this);
		_GooglePlay = new GooglePlay(this);
		_MusicPlayer = new MusicPlayer(this, savedInstanceState);
		_InAppPurchase = new InAppPurchase(this);
		_PhotoPicker = new PhotoPicker(this);
		_Sharing = new Sharing(this);
		_MessageComposer = new MessageComposer(this);
	}

	/**
	 * Names a resource for the engine, which asks for it by name.
	 */
	public void registerResourceId(String name, int id)
	{
		_ResourceIds.put(name, id);
	}

	/**
	 * 0 when no resource was registered under the name.
	 */
	public int getResourceId(String name)
	{
		Integer id = _ResourceIds.get(name);
		// A missing name gives 0, which Android never assigns as a resource id.
		return id != null ? id : 0;
	}

	/**
	 * True between onResume and onPause.
	 */
	public boolean isForeground()
	{
		return _Foreground;
	}

	/**
	 * Runs a result callback on the engine's thread.
	 */
	public void executeCallback(Runnable callback)
	{
		// The callback runs later, in posting order, on the engine thread rather than the
		// caller's; once the view's onDestroy has quit that thread, posted callbacks no longer
		// run.
		_View.queueEvent(callback);
	}

	/**
	 * Calls the handler at once when the permission is held, otherwise asks for it and calls the
	 * handler with the answer.
	 */
	public void grantPermission(String permission, PermissionHandler handler)
	{
		// Already granted: the handler runs synchronously on the caller's thread and nothing is
		// stored.
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
		{
			handler.permissionGranted();
			return;
		}
		// Stored before the request so that the answer, arriving later in
		// onRequestPermissionsResult, can find it.
		_PermissionHandlers.put(permission, handler);
		requestPermissions(new String[] { permission }, REQUEST_PERMISSION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Bounded by both arrays, so empty or mismatched arrays call no handler and leave the
		// stored ones waiting.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++)
		{
			// Removal makes each handler fire at most once; permissions no handler waits for are
			// skipped here.
			PermissionHandler handler = _PermissionHandlers.remove(permissions[i]);
			if (handler == null)
				continue;
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				handler.permissionGranted();
			else
				handler.permissionDenied(permissions[i]);
		}
		// The ad layer sees every result, including ones already handled above.
		_Version1Ads.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Codes not listed, REQUEST_PERMISSION among them, are ignored.
		switch (requestCode)
		{
			case REQUEST_PURCHASE: _InAppPurchase.purchaseInAppProductComplete(requestCode, resultCode, data); break;
			case REQUEST_SHARING: _Sharing.sharingComplete(requestCode, resultCode, data); break;
			case REQUEST_PHOTO: _PhotoPicker.photoPickerComplete(requestCode, resultCode, data); break;
			case GooglePlay.REQUEST_SIGN_IN: _GooglePlay.onActivityResult(requestCode, resultCode, data); break;
			case REQUEST_MAIL: _MessageComposer.messageComposerComplete(requestCode, resultCode, data); break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_Version1Ads.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set before the services resume and cleared before they pause, so isForeground already
		// reads false while they pause.
		_Foreground = true;
		_MusicPlayer.onResume();
		_Version1Ads.onResume();
	}

	@Override
	protected void onPause()
	{
		_Foreground = false;
		_MusicPlayer.onPause();
		_Version1Ads.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_Version1Ads.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		_MusicPlayer.onDestroy();
		_InAppPurchase.onDestroy();
		_Version1Ads.onDestroy();
		// The view goes last; quitting its thread safely still lets events that were already
		// queued run after the services have shut down.
		_View.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		_MusicPlayer.onSaveInstanceState(outState);
		_Version1Ads.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// The ad layer gets the back press first; when it returns true, the activity stays open.
		if (!_Version1Ads.onBackPressed())
			super.onBackPressed();
	}
}
