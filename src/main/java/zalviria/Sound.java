/*
 * Plays MIDI audio only when the platform lists "audio/midi" among its supported content types;
 * the constructor checks this and then loads and prefetches two players from bundled resources,
 * one for music and one for effects. The enabled flag and both players are static, so every
 * instance shares them and the constructor must run before any play or stop call has a player to
 * act on. While sound is disabled, the play and stop methods do nothing.
 */
package zalviria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// this plays the sound of the app
public final class Sound
{
    /**
     * Becomes true only in the constructor, when "audio/midi" is found, and gates every play and
     * stop call.
     */
    public static boolean soundEnabled = false;
    
    String[] contentTypes;
    
    public static Player musicPlayer;
    public static Player effectPlayer;
    
    public Sound()
    {
        try
        {
            // A null protocol asks for the content types of all protocols.
            this.contentTypes = Manager.getSupportedContentTypes(null);
            
            for (int i = 0; i < this.contentTypes.length; i++)
            {
                if (this.contentTypes[i].equals("audio/midi"))
                {
                    soundEnabled = true;
                }
            }
        }
        catch (Exception e)
        {
            // A failed query leaves the flag false, so no players are loaded.
            ;
        }
        
        if (soundEnabled)
        {
            musicPlayer = this.loadPlayer("/zalviria/soundtrack.mid", "audio/midi");
            effectPlayer = this.loadPlayer("/zalviria/sound1.mid", "audio/midi");
        }
    }
    
    /**
     * Returns a prefetched player, or null when opening the resource or creating the player fails;
     * prefetching acquires resources early so that a later start begins with less delay.
     */
    private Player loadPlayer(String path, String contentType)
    {
        Player player = null;
        
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(stream, contentType);
            player.prefetch();
        }
        catch (IOException e)
        {
            ;
        }
        catch (MediaException e)
        {
            ;
        }
        
        return player;
    }
    
    public final void playEffect()
    {
        if (soundEnabled)
        {
            startPlayer(effectPlayer, 1);
        }
    }
    
    public final void playMusic()
    {
        if (soundEnabled)
        {
            startPlayer(musicPlayer, 3);
        }
    }
    
    /**
     * The player is stopped first because the loop count may only be changed on a player that is
     * not started; a count of 1 plays once and 3 plays three times.
     */
    private static void startPlayer(Player player, int loopCount)
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.setLoopCount(loopCount);
                player.start();
            }
            catch (MediaException e)
            {
                ;
            }
        }
    }
    
    public static void stopMusic()
    {
        if (soundEnabled)
        {
            try
            {
                // Catching Exception also covers a musicPlayer left null by a failed load.
                musicPlayer.stop();
            }
            catch (Exception e)
            {
                return;
            }
        }
    }
}
