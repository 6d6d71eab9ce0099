/*
 * Plays short sounds through the mobile media API, one at a time, chosen by index and ranked by
 * priority. Loading turns every resource into a realized, prefetched Player. play starts a sound
 * only when nothing is running or the running sound has a strictly lower priority, and it stops
 * that sound first. currentIndex records the last sound started and drops back to -1 once that
 * player has left the STARTED state. stopAll halts every loaded player and releases the background
 * player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    /**
     * Static, so this one switch mutes play for every instance.
     */
    public static boolean enabled = true;
    public Player[] players = null;
    public Player backgroundPlayer = null;
    public int currentIndex = -1;
    public int[] priorities;

    public SoundPlayer(String[] paths, String[] types, int[] priorities)
    {
        loadPlayers(paths, types, priorities);
    }

    private void loadPlayers(String[] paths, String[] types,
            int[] priorities)
    {
        if ((paths != null) && (types != null)
                && (paths.length != types.length))
        {
            // On a length mismatch players stays null, so every later play returns at once.
            return;
        }
        players = new Player[paths.length];
        this.priorities = priorities;
        for (int i = 0; i < paths.length; i++)
        {
            // A slot stays null when its resource fails to load, and play and stopAll skip null
            // slots.
            players[i] = createPlayer(paths[i], types[i]);
        }
    }

    private static Player createPlayer(String path, String type)
    {
        Player player = null;
        InputStream is = null;
        try
        {
            is = "".getClass().getResourceAsStream(path);
            player = Manager.createPlayer(is, type);
            player.realize();
            player.prefetch();
        }
        catch (Exception ex)
        {
            try
            {
                // The stream is closed only when no Player was made from it, so a Player whose
                // realize or prefetch threw is still returned.
                if ((player == null) && (is != null))
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return player;
    }

    public final void play(int sound, int times, boolean rewind)
    {
        try
        {
            if (!enabled)
            {
                return;
            }
            if ((players == null) || (players[sound] == null))
            {
                return;
            }
            if (currentIndex != -1)
            {
                currentIndex = (
                        players[currentIndex].getState() == Player.STARTED) ? currentIndex
                        : -1;
            }
            // With priorities {1, 3}, while sound 1 plays, both play(0) and play(1) return,
            // because an equal priority also loses.
            if ((currentIndex != -1) && (priorities[sound] <= priorities[currentIndex]))
            {
                return;
            }
            stopPlayer(currentIndex);
            if (rewind)
            {
                players[sound].setMediaTime(0L);
            }
            // A count of -1 loops forever, and 0 is rejected by the Player with an exception that
            // the catch below prints.
            players[sound].setLoopCount(times);
            players[sound].start();
            currentIndex = sound;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopPlayer(int sound)
    {
        try
        {
            if (sound == -1)
            {
                return;
            }
            if (players[sound] != null)
            {
                players[sound].stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopAll()
    {
        try
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null)
                {
                    players[i].stop();
                }
            }
            if (backgroundPlayer != null)
            {
                backgroundPlayer.stop();
                backgroundPlayer.close();
                backgroundPlayer = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
