/*
 * Plays one asset through a MediaPlayer in two modes. A streaming instance creates and
 * asynchronously prepares its player once, in the constructor, and reset only rewinds it. A
 * non-streaming instance builds and synchronously prepares a fresh player on every play and
 * releases it on reset. Each successful play or resume also makes it the host's single current
 * music, and any previous music is reset first. Exceptions are caught and printed or swallowed, so
 * when loading fails the player stays null and later calls fail quietly.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class SoundEffect 
{
	private GameHost owner;
	private boolean stopped;
	private String assetName;
	private MediaPlayer player;
	private boolean streaming;
	
	public SoundEffect(GameHost owner, String assetName, boolean streaming)
	{	
		this.owner = owner;
		this.assetName = assetName;
		this.streaming = streaming;
		if (this.streaming) 
		{
			player = createPlayer();
		}
	}
	
	/**
	 * Returns null if opening or preparing fails, after releasing the half-built player.
	 */
	private MediaPlayer createPlayer()
	{
		stopped = false;
		MediaPlayer newPlayer = new MediaPlayer();
		AssetFileDescriptor descriptor = null;
		try 
		{
			descriptor = owner.getContext().getAssets().openFd(assetName);
		    newPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		    if (streaming) 
		    {
		    	// prepareAsync returns before the player is ready, so a streaming effect played
		    	// too soon fails inside play's catch.
		    	newPlayer.prepareAsync();
			} 
		    else
			{
		    	newPlayer.prepare();
			}
		    descriptor.close();
		} 
		catch (Exception e) 
		{
			newPlayer.release();
			try
			{
				// descriptor is still null if openFd itself threw; the inner catch absorbs that
				// failure.
				descriptor.close();
			}
			catch (Exception closeError)
			{
			}
			e.printStackTrace();
			System.out.println("create player error: " + e.toString());
			newPlayer = null;
		} 
		return newPlayer;
	}
	
	public void pause()
	{
		try 
		{
			if (player.isPlaying())
			{
				player.pause();
			}
			stopped = true;
		} 
		catch (Exception e)
		{
			
		} 
	}
	
	public void play(int repeat)
	{
		stopped = false;
		try 
		{
			// Resetting first makes a non-streaming instance release its own previous player
			// before it builds a new one.
			reset();
			if (!streaming) 
			{
				if (owner.music != null) 
				{
					owner.music.reset();
				}
				player = createPlayer();
			}
			
			// A repeat of -1 loops forever; any other value plays once.
			player.setLooping(repeat == -1);
			player.seekTo(0);
			player.start();
			
			if (!streaming) 
			{
				owner.music = this;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println("sound play error: " + e.toString());
		}
	}
	
	public void resume()
	{
		stopped = false;
		try 
		{
			player.start();
			if (!streaming)
			{
				owner.music = this;
			}
		} 
		catch (Exception e) 
		{

		} 
	}
	
	public void reset()
	{
		stopped = false;
		if (player != null) 
		{
			if (streaming) 
			{
				try
				{
					if (player.isPlaying()) 
					{
						player.pause();
					}
				} 
				catch (Exception e) 
				{
					
				}
				try 
				{
					player.seekTo(0);
				}
				catch (Exception e) 
				{
					
				}
			} 
			else
			{
				release();
				owner.music = null;
			}
		}
	}
	
	public void release()
	{
		try 
		{
			player.stop();
		} 
		catch (Exception e) 
		{
			
		}
		try 
		{
			player.release();
		} 
		catch (Exception e) 
		{
			
		}
		player = null;
	}
	
	public boolean isReleased()
	{
		// Only streaming instances can report released; a non-streaming one returns false even
		// when its player is null.
		return streaming && player == null;
	}	
}
