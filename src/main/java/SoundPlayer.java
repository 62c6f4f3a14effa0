import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound playback manager using the MIDP media framework.
 * <p>
 * Manages preloading, playback, looping, and volume control of sound effects.
 * Only one sound plays at a time; sounds are cached in a hashtable for reuse.
 */
public final class SoundPlayer {

    /** Global mute flag - true to suppress all playback. */
    private static boolean muted = false;

    /** Volume control for the currently playing sound. */
    private static VolumeControl volumeControl;

    /** Default volume level (0-100). */
    private static int volume = 50;

    /** Cached players keyed by resource name. */
    private static Hashtable players = new Hashtable();

    /**
     * Releases all cached sounds and frees resources.
     */
    public static void releaseAll() {
        stopAll();
        Enumeration enum_ = players.elements();
        while (enum_.hasMoreElements()) {
            Player p = (Player) enum_.nextElement();
            p.deallocate();
            p.close();
        }
        // Players are replaced with an empty table instead of being removed one by one, so later
        // play calls create and cache fresh players.
        players = new Hashtable();
        System.gc();
    }

    /**
     * Preloads a sound resource into the cache.
     *
     * @param name the resource name
     * @param type the MIME type
     */
    public static void preload(String name, String type) {
        createPlayer(name, type);
    }

    /**
     * Plays a sound, optionally in a continuous loop.
     * <p>
     * Does nothing if another sound is currently playing or muted.
     *
     * @param name the resource name
     * @param type the MIME type
     * @param loop true for continuous looping, false for one-shot
     */
    public static void play(String name, String type, boolean loop) {
        // If already muted, don't play any sound.
        if (muted) {
            return;
        }
        // Don't interrupt a sound that's already playing.
        Enumeration enum_ = players.elements();
        // Only one sound plays at a time: if any cached player is STARTED, the new request is
        // dropped, not queued.
        while (enum_.hasMoreElements()) {
            Player p = (Player) enum_.nextElement();
            if (p.getState() == Player.STARTED) {
                return;
            }
        }
        // Play the sound.
        Player p = createPlayer(name, type);
        // Only a PREFETCHED player is started; one left in an earlier state by a failed prefetch
        // is skipped.
        if (p != null && p.getState() == Player.PREFETCHED) {
            // A loop count of 65535 stands in for continuous looping; 1 plays the sound once.
            p.setLoopCount(loop ? 65535 : 1);
            // The control from the newest started player is kept, so a later volume change reaches
            // only that sound.
            volumeControl = (VolumeControl) p.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
            try {
                // Rewinding to zero lets a cached player that has already played start again from
                // the beginning.
                p.setMediaTime(0);
                p.start();
            } catch (Exception e) {
                // Start failed - sound is silently dropped.
            }
        }
    }

    /**
     * Stops all currently playing sounds.
     */
    public static synchronized void stopAll() {
        try {
            Enumeration enum_ = players.elements();
            while (enum_.hasMoreElements()) {
                Player p = (Player) enum_.nextElement();
                // Closed players are skipped. One exception ends the loop, so later players in the
                // table may not be stopped.
                if (p.getState() != Player.CLOSED) {
                    p.stop();
                }
            }
        } catch (Exception e) {
            // Stop failed - sound may still be playing.
        }
    }

    /**
     * Sets the global mute state.
     *
     * @param b true to mute all sounds
     */
    public static void setMuted(boolean b) {
        // Setting the same state again does nothing, so a repeated mute does not call stopAll a
        // second time.
        if (muted == b) {
            return;
        }
        muted = b;
        if (b) {
            stopAll();
        }
    }

    /**
     * Creates or retrieves a cached player for the given resource.
     *
     * @param name the resource name
     * @param type the MIME type
     * @return the cached or newly created player, or null if none could be created
     */
    private static Player createPlayer(String name, String type) {
        Player p = (Player) players.get(name);
        if (p != null) {
            return p;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(
                ResourceLoader.loadResource(new StringBuffer().append("/").append(name).toString()));
            p = Manager.createPlayer(bais, type);
            // The player is cached before prefetch, so a player whose prefetch fails stays cached
            // and play will skip it later.
            players.put(name, p);
            bais.close();
            p.prefetch();
        } catch (Exception e) {
            // Loading failed; a player created before the failure is still returned.
        }
        return p;
    }
}
