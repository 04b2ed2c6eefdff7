/*
 * Plays MIDI audio through MMAPI when the device reports audio/midi support. The constructor
 * checks the supported content types and, only if MIDI is listed, prefetches two shared static
 * players. playSoundtrack and playEffect restart a player with a loop count, and stopSoundtrack
 * stops the soundtrack and releases it.
 */
package zalviria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{		
	public static boolean enabled = false;	
	public static Player soundtrack, effect;
	String[] contentTypes;
	
	public SoundManager()
	{				
            try
            {
                // If this call throws, enabled stays false and no players are created.
                contentTypes = Manager.getSupportedContentTypes(null);
            
                for(int i=0;i < contentTypes.length;i++)
                {
                    if(contentTypes[i].equals( "audio/midi" ))
                        enabled = true;
                }
            }
            catch(Exception e) {}
		
            if(enabled)
            {          	
                soundtrack = createPlayer("/zalviria/soundtrack.mid", "audio/midi");
                effect = createPlayer("/zalviria/sound1.mid", "audio/midi");
            }		
	}	

	private Player createPlayer(String soundName, String type)
	{
		Player p = null;	
		try
		{
			InputStream is = this.getClass().getResourceAsStream(soundName);
			p = Manager.createPlayer(is, type);
			// On an IO or media failure p stays null, and play then skips it.
			p.prefetch();	
		}
		catch(IOException ioe)
		{ System.out.println("io exception   "); }
		catch (MediaException me)
		{ System.out.println("media exception  "); }

		return p;
	}

	public final void playEffect()
	{
		if(!enabled) return;	
		play(effect, 1);
	}

	public final void playSoundtrack()
	{	
		if(!enabled) return;	
		play(soundtrack, 3);					
	}

	private static void play(Player p, int loopCount)
	{
		System.out.println("inside play sound");
			
		if (p != null)
		{
			System.out.println("p diferit de null");
			try
			{
				// Stopping first is needed because setLoopCount may not be called on a started
				// player.
				p.stop();
				p.setLoopCount(loopCount);
				p.start();
			}
			catch (MediaException me)
			{ System.out.println("sounf exception  :" + me.toString());	}
		}
	}

	public static void stopSoundtrack()
	{
		if(!enabled) return;
		
		try
		{	
			soundtrack.stop();
			// deallocate releases the prefetched resources, so a later start must acquire them
			// again.
			soundtrack.deallocate();
		}
		catch(Exception e) {}	
	}
}
