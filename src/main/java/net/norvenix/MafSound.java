/*
 * Plays named sounds streamed from the site URL and keeps one MediaPlayer per name in players.
 * Every method is synchronized on the instance, so play, stop and volume changes do not
 * interleave.
 */
package net.norvenix;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MafSound
{
    private String siteUrl;

    final Map<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();

    public MafSound(String siteUrl)
    {
        this.siteUrl = siteUrl;
    }

    public synchronized void play(String name, int volume, String url, int loopsCount)
    {
        // Playing a name again first releases its old player, so a name never has two players at
        // once.
        stop(name);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(siteUrl + url);
            player.prepare();
        }
        catch (IOException e) {
            Log.d("Mafia", "err: " + e.toString());
            player.release();
            return;
        }
        // loopsCount is the total number of plays: with 3, the listener restarts after the first
        // and second completion and stops after the third; 1 or less plays once.
        final int[] loopsLeft = {loopsCount};
        player.setOnCompletionListener(mp -> {
            if (--loopsLeft[0] > 0) mp.start();
        });
        players.put(name, player);
        setMusicVolume(name, volume);
        player.start();
    }

    public synchronized void stop(String name)
    {
        MediaPlayer player = players.remove(name);
        if (player != null) player.release();
    }

    public synchronized void setMusicVolume(String name, int volume)
    {
        MediaPlayer player = players.get(name);
        // volume is a percentage, so 50 becomes 0.5f on both channels.
        if (player != null) player.setVolume(volume / 100f, volume / 100f);
    }

    public synchronized void stopAllSounds()
    {
        for (MediaPlayer player : players.values()) player.release();
        players.clear();
    }
}
