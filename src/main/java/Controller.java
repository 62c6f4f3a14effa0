/**
 * The player's input for a Car: the held-key mask of AudioPlayer.getKeyStates(), copied in
 * by the race every frame.
 */
public final class Controller {
    /**
     * The race copies this in every frame before any car ticks.
     */
    public int keys;
}
