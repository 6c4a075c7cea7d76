/*
 * Plays looping music from the app's assets, with each track keyed by a caller-chosen long
 * property id. Each Track wraps one MediaPlayer that is prepared asynchronously. It keeps the wish
 * to play in _Playing and a pending position in _Time, so play or setTime calls made before
 * preparation take effect in onPrepared. MusicPlayer forwards per-id calls to its map, ignores
 * unknown ids, and passes activity lifecycle calls to every track. Saved state keeps each track's
 * path, position and playing flag in a nested Bundle.
 */
package com.dravilix.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MusicPlayer
{
	public class Track
	{
		/**
		 * Opens the asset and starts asynchronous preparation. If opening fails, the error is only
		 * logged and the track stays unprepared, so play only records the wish to play.
		 */
		public Track(Context context, String path)
		{
			_Path = path;
			
			_MediaPlayer = new MediaPlayer();
			
			_Playing = false;
			_Prepared = false;

			try
			{
				AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(path);
				
				_MediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
						
				_MediaPlayer.setLooping(true);
				// MediaPlayer takes what it needs from the descriptor during setDataSource, so the
				// descriptor is closed straight away.
				assetFileDescriptor.close();

				_MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						// Starts here only if play was called while preparing, first seeking to
						// the position stored by setTime. After stop this stays silent, because
						// stop clears _Playing.
						_Prepared = true;
						
						if (_Playing == true)
						{
							mp.seekTo(_Time);
							mp.start();
						}
					}
				});

				_MediaPlayer.prepareAsync();
			}
			catch (Exception ex)
			{
				Log.e("game", String.valueOf(ex.getLocalizedMessage()));
			}
		}

		public void onDestroy()
		{
			_MediaPlayer.stop();
			_MediaPlayer.release();
		}

		/**
		 * Remembers whether the track was meant to be playing so onResume can restart it.
		 * isPlaying can throw on a player that is in an error state, and that exception is
		 * ignored.
		 */
		public void onPause()
		{
			_PausedOnPause = _Playing;
			
			try
			{
				if (_MediaPlayer.isPlaying())
					_MediaPlayer.pause();
			} catch (Exception e) {};
		}

		public void onResume()
		{
			if (_PausedOnPause)
			{
				_PausedOnPause = false;
				play();
			}
		}

		public void play()
		{
			_Playing = true;
			
			if (_Prepared)
			{
				try
				{
					_MediaPlayer.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		public void pause()
		{
			_Playing = false;
			
			try
			{
				_MediaPlayer.pause();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public int getPosition()
		{
			try
			{
				return _MediaPlayer.getCurrentPosition();
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		
		public int getDuration()
		{
			return _MediaPlayer.getDuration();
		}
		
		/**
		 * Rewinds to the start and prepares again, because a stopped MediaPlayer cannot start
		 * without being prepared. _Prepared stays false until onPrepared fires.
		 */
		public void stop()
		{
			_Playing = false;
			_Prepared = false;
			_Time = 0;
			
			try
			{
				_MediaPlayer.stop();
				_MediaPlayer.prepareAsync();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public void free()
		{
			try
			{
				_MediaPlayer.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Before preparation the time is only stored, and onPrepared applies it only if play has
		 * been called. Once prepared, the player seeks at once.
		 */
		public void setTime(int time)
		{
			_Time = time;
			
			if (_Prepared)
			{
				try
				{
					_MediaPlayer.seekTo(time);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		public void setVolume(float volume)
		{
			try
			{
				_MediaPlayer.setVolume(volume, volume);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		public void setLoopCount(int loopCount)
		{
		}
		
		public boolean isPlaying() { return _MediaPlayer.isPlaying(); }
		
		private MediaPlayer _MediaPlayer;
		
		private int _Time;
		
		private String _Path;
		
		private boolean _PausedOnPause;
		
		private boolean _Prepared;
		
		private boolean _Playing;
	}
	
	Context _Context;
	
	Map<Long, Track> _Tracks;
	
	public MusicPlayer(Context context)
	{
		_Context = context;
		_Tracks = new HashMap<>(1);
	}
	
	public MusicPlayer(Context context, Bundle bundle)
	{
		this(context);
		onRestoreInstanceState(bundle);
	}
	
	/**
	 * An id that is already loaded keeps its existing track even when the path differs, so loading
	 * a new file under the same id needs free first.
	 */
	public void load(String path, long property)
	{
		if (_Tracks.containsKey(property) == false)
		{
			Track track = new Track(_Context, path);
			_Tracks.put(property, track);
		}
	}
	
	public void play(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.play();
		}
	}
	
	public void pause(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.pause();
		}
	}
	
	public void stop(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.stop();
		}
	}
	
	public void free(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.free();
			
			_Tracks.remove(property);
		}
	}
	
	public void setTime(long property, int time)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.setTime(time);
		}
	}
	
	public void setVolume(long property, float volume)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.setVolume(volume);
		}
	}
	
	public int getTime(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			return track.getPosition();
		}
		
		return 0;
	}
	
	public void setLoopCount(long property, int loopCount)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			track.setLoopCount(loopCount);
		}
	}
	
	public int getDuration(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			return track.getDuration();
		}
		
		return 0;
	}
	
	public boolean isPlaying(long property)
	{
		if (_Tracks.containsKey(property))
		{
			Track track = _Tracks.get(property);
			return track.isPlaying();
		}
		
		return false;
	}
	
	public void onDestroy()
	{
		for (Track track : _Tracks.values())
			track.onDestroy();
			
		_Tracks.clear();
	}
	
	public void onPause()
	{
		for (Track track : _Tracks.values())
			track.onPause();
	}
	
	public void onResume()
	{
		for (Track track : _Tracks.values())
			track.onResume();
	}
	
	/**
	 * Keys are the property ids written as decimal strings. Each one is loaded and its saved time
	 * stored; if it was playing, play marks it so onPrepared seeks and starts. Example: key 42
	 * with time 3000 and isPlaying true resumes track 42 at 3000 ms once prepared.
	 */
	public void onRestoreInstanceState(Bundle bundle)
	{
		if (bundle != null)
		{
			Bundle data = bundle.getBundle("musicPlayer");
			if (data != null)
			{
				for (String key : data.keySet())
				{
					Bundle state = data.getBundle(key);
					long property = Long.parseLong(key);
					this.load(state.getString("path"), property);
					this.setTime(property, state.getInt("time"));
					if (state.getBoolean("isPlaying"))
						this.play(property);
				}
			}
		}
	}
	
	/**
	 * The position saved is the player's current position, not _Time; a player that throws saves
	 * 0.
	 */
	public void onSaveInstanceState(Bundle bundle)
	{
		Bundle data = new Bundle();
		for (Long property : _Tracks.keySet())
		{
			Track track = _Tracks.get(property);
			Bundle state = new Bundle();
			state.putInt("time", track.getPosition());
			state.putBoolean("isPlaying", track._Playing);
			state.putString("path", track._Path);
			data.putBundle(property.toString(), state);
		}
		bundle.putBundle("musicPlayer", data);
	}
}
