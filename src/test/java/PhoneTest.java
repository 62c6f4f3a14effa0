import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * What the phone around the game does, walked in order as a player would: music, the vibration
 * toggle across a restart, leaving and returning mid-race, turning the phone, the unlock keys and
 * more games; last the key-state rules every screen rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    /**
     * Shared by all tests, which run in name order and continue from wherever the previous test
     * left the MIDlet; only start() replaces them.
     */
    private static MainMidlet midlet;
    private static RallyScreen screen;

    /**
     * Run again after every MicroEmu.stop, or screen would still point at the stopped MIDlet's
     * canvas.
     */
    private static void start() throws Exception {
        midlet = MicroEmu.start(MainMidlet.class);
        screen = (RallyScreen) MicroEmu.field(midlet, "gameScreen");
    }

    private static int field(String name) throws Exception {
        return MicroEmu.intField(screen, name);
    }

    private static boolean inState(int state) throws Exception {
        return MicroEmu.inState(screen, state);
    }

    private static Database data() throws Exception {
        return (Database) MicroEmu.field(screen, "gameData");
    }

    private static Object soundPlayer(String name) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Whether the sound has been started: a MicroEmulator MIDI player stays STARTED where there is
     * no synthesizer, and closes itself at its end where there is one.
     */
    private static boolean started(String sound) throws Exception {
        // A sound that was never loaded gives null from the Hashtable and so a
        // NullPointerException here, not false.
        int state = ((Player) ((Hashtable) soundPlayer("players")).get(sound)).getState();
        return state == Player.STARTED || state == Player.CLOSED;
    }

    private static void toIndex(int key, int index) throws Exception {
        MicroEmu.toIndex(midlet, screen, key, index);
    }

    private static void toState(int key, int state) throws Exception {
        MicroEmu.toState(midlet, screen, key, state);
    }

    @Test
    public void test1MusicOnTheTitleAndTheMenu() throws Exception {
        start();
        MicroEmu.await("title", 30000, () -> inState(21));
        MicroEmu.await("title music", 3000, () -> started("title.mid"));
        // Before the menu, only the title tune may have started.
        assertFalse(started("bgm_mm.mid"));
        MicroEmu.toMainMenu(midlet, screen);
        MicroEmu.await("menu music", 3000, () -> started("bgm_mm.mid"));
        // Five items while the more-games properties are unset; test6 sets them and expects six.
        assertEquals(5, Strings.mainMenuItems.length);
    }

    @Test
    public void test2VibrationToggleIsKeptAcrossARestart() throws Exception {
        // From the main menu, item 3 leads to state 2, where LEFT and RIGHT toggle vibration.
        toIndex(MicroEmu.UP, 3);
        toState(MicroEmu.FIRE, 2);
        // Not cleared again before the check after the restart.
        MicroEmu.Phone.vibrations.clear();
        // RIGHT switches vibration off, LEFT on again with a short buzz
        MicroEmu.pressUntil(midlet, MicroEmu.RIGHT, "vibration off", () -> !AudioPlayer.vibrateOn);
        assertEquals(Arrays.asList(), MicroEmu.Phone.vibrations);
        MicroEmu.pressUntil(midlet, MicroEmu.LEFT, "vibration on", () -> AudioPlayer.vibrateOn);
        assertEquals(Arrays.asList(50), MicroEmu.Phone.vibrations);
        MicroEmu.pressUntil(midlet, MicroEmu.RIGHT, "vibration off", () -> !AudioPlayer.vibrateOn);
        toState(MicroEmu.RSK, 1);
        // the next start reads it back: a collision's buzz stays off
        MicroEmu.stop(midlet);
        // Forced back on, so the assertion below passes only if the new start reads the stored
        // setting.
        AudioPlayer.vibrateOn = true;
        start();
        MicroEmu.toMainMenu(midlet, screen);
        assertFalse(AudioPlayer.vibrateOn);
        AudioPlayer.vibrate(100);
        // Still only the 50 from switching it on: vibrate(100) with vibration off added nothing.
        assertEquals(Arrays.asList(50), MicroEmu.Phone.vibrations);
    }

    @Test
    public void test3LeavingAndReturningMidRaceLandsInThePauseMenu() throws Exception {
        // what FIRE on the car select and on the track select set
        MicroEmu.setField(screen, "selectedCarName", "car1");
        MicroEmu.setField(screen, "currentLevel", "beach1");
        MicroEmu.setField(screen, "screenMode", 2);
        // transitionProgress stops at 100 once loaded, and passes 200 only after FIRE starts the
        // race.
        MicroEmu.await("loading", 20000, () -> field("transitionProgress") == 100);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "racing", () -> field("transitionProgress") >= 200);
        // MicroEmulator pauses the MIDlet when its window is minimised and starts it again when restored
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        assertTrue((Boolean) soundPlayer("muted"));
        access.startApp();
        MicroEmu.await("pause menu", 3000, () -> inState(8));
        final CarState race = (CarState) MicroEmu.field(screen, "raceView");
        int raceTime = (Integer) MicroEmu.field(race, "raceTime");
        // An unchanged clock after 300 ms shows the race is held while the pause menu is up.
        Thread.sleep(300);
        assertEquals(raceTime, MicroEmu.field(race, "raceTime"));
        // Resume
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "racing again", () -> field("screenMode") == 2);
        MicroEmu.await("race clock", 10000, () -> (Integer) MicroEmu.field(race, "raceTime") > raceTime);
    }

    @Test
    public void test4TurningThePhoneShowsTheNotice() throws Exception {
        // a race in progress stops under the notice and comes back in the pause menu
        screen.sizeChanged(320, 240);
        MicroEmu.await("notice", 3000, () -> inState(29));
        // Alpha is masked off so only the colour is compared.
        MicroEmu.await("notice drawn", 3000, () -> (MicroEmu.screen().getRGB(5, 5) & 0xFFFFFF) == 0x0000FF);
        screen.sizeChanged(240, 320);
        MicroEmu.await("pause menu", 3000, () -> inState(8));
        // Main menu, Yes
        toIndex(MicroEmu.DOWN, 3);
        toState(MicroEmu.FIRE, 5);
        toIndex(MicroEmu.UP, 0);
        toState(MicroEmu.FIRE, 1);
        // a menu comes back as it was left; a size that is no turn changes nothing
        toIndex(MicroEmu.DOWN, 1);
        screen.sizeChanged(320, 240);
        MicroEmu.await("notice", 3000, () -> inState(29));
        screen.sizeChanged(240, 320);
        MicroEmu.await("main menu", 3000, () -> inState(1));
        assertEquals(1, screen.selectedIndex);
        // Still taller than wide, so not a turn; 300 ms leaves the loop time to react wrongly.
        screen.sizeChanged(240, 300);
        Thread.sleep(300);
        assertTrue(inState(1));
    }

    /**
     * A status of 0 counts as open.
     */
    private static boolean allOpen() throws Exception {
        int[][] status = {data().carStatus, data().trackStatus, data().championshipStatus};
        for (int[] s : status) {
            for (int v : s) {
                if (v != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void test5UnlockKeysOpenEverything() throws Exception {
        assertFalse(allOpen());
        // the sequence is forgotten when the menu is left
        MicroEmu.unlockKeys(midlet, screen);
        toIndex(MicroEmu.DOWN, 3);
        toState(MicroEmu.FIRE, 2);
        toState(MicroEmu.RSK, 1);
        MicroEmu.press(midlet, '#');
        // Lets a few frames pass, so the false below is not just a key not yet handled.
        Thread.sleep(300);
        assertFalse(allOpen());
        MicroEmu.unlockKeys(midlet, screen);
        MicroEmu.pressUntil(midlet, '#', "all open", () -> allOpen());
    }

    @Test
    public void test6MoreGames() throws Exception {
        // The properties are set while no MIDlet runs, so the next start sees them.
        MicroEmu.stop(midlet);
        MicroEmu.appProperty("more_games_status", "on");
        MicroEmu.appProperty("more_games_url", "http://localhost/games");
        MicroEmu.appProperty("show_moregames_on_exit", "on");
        start();
        MicroEmu.toMainMenu(midlet, screen);
        assertEquals(6, Strings.mainMenuItems.length);
        // the sixth item opens the link and stays in the game
        toIndex(MicroEmu.UP, 5);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "link", () -> MicroEmu.requests.size() == 1);
        MicroEmu.await("main menu", 3000, () -> inState(1) && !(Boolean) MicroEmu.field(screen, "inSelection"));
        // leaving offers it once more
        toState(MicroEmu.RSK, 5);
        toIndex(MicroEmu.UP, 0);
        toState(MicroEmu.FIRE, 25);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "link on exit", () -> MicroEmu.requests.size() == 2);
        MicroEmu.stop(midlet);
        // with exitApp_on_linkingOvi the link ends the game
        MicroEmu.appProperty("exitApp_on_linkingOvi", "on");
        start();
        MicroEmu.toMainMenu(midlet, screen);
        toIndex(MicroEmu.UP, 5);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "link", () -> MicroEmu.requests.size() == 3);
        MicroEmu.stop(midlet);
        assertEquals(Arrays.asList("http://localhost/games", "http://localhost/games", "http://localhost/games"), MicroEmu.requests);
    }

    private static void endOfFrame() throws Exception {
        // Calls the private frame-end step of AudioPlayer directly, since no game loop runs any
        // more.
        Method m = AudioPlayer.class.getDeclaredMethod("updateKeys", int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, 0, 0, 3);
    }

    /** The game loop has ended, so only these calls change the key state. */
    @Test
    public void test7KeyStates() throws Exception {
        // Drops whatever earlier tests left held or pressed.
        AudioPlayer.clearInput();
        // key 2 holds UP and is pressed as digit 2; it stays pressed while held
        screen.keyPressed('2');
        assertEquals(0x1000, screen.getKeyStates());
        // The held state uses the game-action bit 0x1000; the pressed mask uses the digit's own
        // bit, 4.
        assertEquals(4, screen.pressedKeys());
        endOfFrame();
        assertEquals(4, screen.pressedKeys());
        // released within a frame: no longer held, still pressed until the frame ends
        screen.keyReleased('2');
        assertEquals(0, screen.getKeyStates());
        assertEquals(4, screen.pressedKeys());
        endOfFrame();
        assertEquals(0, screen.pressedKeys());
        // arrow keys go through their game action, soft keys have their own bits
        screen.keyPressed(MicroEmu.DOWN);
        screen.keyPressed(MicroEmu.RSK);
        assertEquals(0x2000 | 0x800000, screen.getKeyStates());
        assertEquals(0x2000 | 0x800000, screen.pressedKeys());
        screen.keyReleased(MicroEmu.DOWN);
        endOfFrame();
        assertEquals(0x800000, screen.getKeyStates());
        // RSK is still held, so it stays in the pressed mask after the frame ends; only released
        // keys drop out.
        assertEquals(0x800000, screen.pressedKeys());
        // a key with neither a code nor a game action of its own changes nothing
        screen.keyPressed(-20);
        assertEquals(0x800000, screen.pressedKeys());
        AudioPlayer.clearInput();
        assertEquals(0, screen.getKeyStates() | screen.pressedKeys());
    }
}
