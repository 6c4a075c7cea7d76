package com.dravilix.game;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

/**
 * The engine's surface. Events queued here run one after another on the engine's own thread.
 */
public class GameView extends SurfaceView
{
	HandlerThread _EngineThread;

	Handler _Handler;

	public GameView(Context context)
	{
		super(context);
		_EngineThread = new HandlerThread("engine");
		_EngineThread.start();
		_Handler = new Handler(_EngineThread.getLooper());
	}

	public void queueEvent(Runnable r)
	{
		_Handler.post(r);
	}

	public void onDestroy()
	{
		_EngineThread.quitSafely();
	}
}
