/*
 * Runs a full-screen canvas loop that repaints, hands drawing to a subclass's onRender, and turns
 * MIDP key events into static bitmasks that game code polls. Key callbacks on the event thread and
 * the loop's end-of-frame step all go through the synchronized updateKeys. Every field is static,
 * so all instances share input, run state and the MIDlet. exitApp stops the loop, after which run
 * calls onDestroy and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class AudioPlayer extends GameCanvas implements Runnable {

    /**
     * A pressed bit stays set until the first frame end after its release, so a tap that starts
     * and ends between frames is still seen by one onRender.
     */
    private static int pressedKeys;
    /**
     * Release bits gathered since the last frame end, used only to clear pressedKeys.
     */
    private static int releasedKeys;
    /**
     * Cleared at once on release, unlike pressedKeys.
     */
    private static int heldKeys;
    // getWidth and getHeight return these fixed values, not the real canvas size. They are set
    // here because GameCanvas' constructor already calls getWidth and getHeight.
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static boolean running;
    private static MIDlet midlet;
    public static boolean pausedGame;
    protected static boolean vibrateOn   = true;
    protected static boolean musicEnabled = true;

    public AudioPlayer(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        running = true;
        AudioPlayer.midlet = midlet;
        Display.getDisplay(midlet);
    }

    public void run() {
        while (running) {
            try {
                repaint();
                // serviceRepaints waits until paint has run, so each pass draws one frame before
                // the end-of-frame input step.
                serviceRepaints();
                Thread.yield();
                // keyCode 0 with action 0 maps to no mask, so only the type 3 bookkeeping runs.
                updateKeys(0, 0, 3);
            } catch (Exception e) {
            }
        }
        onDestroy();
        midlet.notifyDestroyed();
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // getGameAction throws for codes the device does not know; action then stays 0 and only
        // the keyCode table applies.
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        updateKeys(keyCode, action, 1);
    }

    protected void keyReleased(int keyCode) {
        int action = 0;
        try { action = getGameAction(keyCode); } catch (Exception e) {}
        updateKeys(keyCode, action, 2);
    }

    public final int getKeyStates() { return heldKeys; }
    public final int pressedKeys() { return pressedKeys; }

    public static synchronized void clearInput() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    // type: 1 = key pressed, 2 = key released, 3 = end of frame
    private static synchronized void updateKeys(int keyCode, int gameAction, int type) {
        int mask = 0;
        int heldMask = 0;

        // 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND codes; a
        // code matched here never consults gameAction.
        switch (keyCode) {
            case 48: mask = 1; heldMask = 1; break;
            case 49: mask = 2; heldMask = 2; break;
            // Keys 2, 4, 5, 6 and 8 share their held bit with the UP, LEFT, FIRE, RIGHT and DOWN
            // game-action bits below, so heldKeys treats them alike while pressedKeys keeps them
            // apart.
            case 50: mask = 4; heldMask = 4096; break;
            case 51: mask = 8; heldMask = 8; break;
            case 52: mask = 16; heldMask = 16384; break;
            case 53: mask = 32; heldMask = 65536; break;
            case 54: mask = 64; heldMask = 32768; break;
            case 55: mask = 128; heldMask = 128; break;
            case 56: mask = 256; heldMask = 8192; break;
            case 57: mask = 512; heldMask = 512; break;
            case 42: mask = 1024; heldMask = 1024; break;
            case 35: mask = 2048; heldMask = 2048; break;
            case -6: mask = 0x400000; heldMask = 0x400000; break;
            case -7: mask = 0x800000; heldMask = 0x800000; break;
            case -8: mask = 0x1000000; heldMask = 0x1000000; break;
            default:
                if (gameAction != 0) {
                    switch (gameAction) {
                        case 9:  mask = 0x20000; heldMask = 0x20000; break;
                        case 10: mask = 0x40000; heldMask = 0x40000; break;
                        case 11: mask = 0x80000; heldMask = 0x80000; break;
                        case 12: mask = 0x100000; heldMask = 0x100000; break;
                        case 8:  mask = 0x10000; heldMask = 0x10000; break;
                        case 1:  mask = 0x1000; heldMask = 0x1000; break;
                        case 5:  mask = 0x8000; heldMask = 0x8000; break;
                        case 6:  mask = 0x2000; heldMask = 0x2000; break;
                        case 2:  mask = 0x4000; heldMask = 0x4000; break;
                    }
                }
                break;
        }

        switch (type) {
            case 3:
                // Only keys released this frame lose their pressed bit.
                pressedKeys &= ~releasedKeys;
                releasedKeys = 0;
                break;
            case 1:
                pressedKeys |= mask;
                if (heldMask != 0) heldKeys |= heldMask;
                break;
            case 2:
                releasedKeys |= mask;
                if (heldMask != 0) heldKeys &= ~heldMask;
                break;
        }
    }

    public final int getWidth()  { return screenWidth; }
    public final int getHeight() { return screenHeight; }

    public void paint(Graphics g) {
        onRender(g);
    }

    public static void exitApp() {
        // Only flags the loop; teardown runs on the loop thread after its current pass.
        running = false;
        SoundPlayer.releaseAll();
    }

    protected void onDestroy() {}
    protected void onRender(Graphics g) {}
    protected void showNotify() {}
    protected void hideNotify() {
        // While the game is paused, hiding the canvas leaves sound as it is.
        if (pausedGame) return;
        SoundPlayer.setMuted(true);
        SoundPlayer.stopAll();
    }

    public static void vibrate(int ms) {
        if (!vibrateOn) return;
        try { Display.getDisplay(midlet).vibrate(ms); } catch (Exception e) {}
    }

    public static void playMidi(String filename, String type, boolean isLooping) {
        if (!musicEnabled) return;
        SoundPlayer.play(filename, type, isLooping);
    }
}
