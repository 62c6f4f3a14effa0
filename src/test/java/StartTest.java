import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start-up and main-menu jobs, walked in order on one MIDlet as a player would: start (first
 * run), Options with Reset, which leads to name entry, Help, and last Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static MainMidlet midlet;
    private static RallyScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        midlet = MicroEmu.start(MainMidlet.class);
        screen = (RallyScreen) MicroEmu.field(midlet, "gameScreen");
    }

    private static int field(String name) throws Exception {
        return MicroEmu.intField(screen, name);
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) MicroEmu.field(screen, name);
    }

    private static Database data() throws Exception {
        return (Database) MicroEmu.field(screen, "gameData");
    }

    private static boolean inState(int state) throws Exception {
        return MicroEmu.inState(screen, state);
    }

    private static void toState(int key, int state) throws Exception {
        MicroEmu.toState(midlet, screen, key, state);
    }

    private static void toIndex(int key, int index) throws Exception {
        MicroEmu.toIndex(midlet, screen, key, index);
    }

    /** The saved RALLY_DATA record, read back into a fresh Database. */
    private static Database saved() throws Exception {
        return MicroEmu.readRecord(ResourceLoader.loadRecord("RALLY_DATA", null));
    }

    private static TextBox textBox() {
        Object current = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
        return current instanceof TextBox ? (TextBox) current : null;
    }

    /** Opens the name TextBox with a key, types the text and chooses its OK command. */
    private static void enterName(String text) throws Exception {
        MicroEmu.pressUntil(midlet, '7', "text box", () -> textBox() != null);
        textBox().setString(text);
        midlet.commandAction((Command) MicroEmu.field(midlet, "okCommand"), textBox());
        MicroEmu.await("back on the canvas", 3000, () -> textBox() == null && inState(19));
    }

    @Test
    public void test1StartReachesMainMenu() throws Exception {
        // the loader, then the logo; FIRE leaves it for the title
        MicroEmu.await("logo", 30000, () -> inState(14));
        assertEquals(" ", data().playerName);
        assertEquals("PLAYER1", screen.playerName.toString());
        toState(MicroEmu.FIRE, 21);
        // the saved name " " marks the first run: any key leads to name entry
        toState(MicroEmu.DOWN, 19);
        toState(MicroEmu.LSK, 20);
        toState(MicroEmu.FIRE, 1);
        // DOWN and UP turn the carousel one item, wrapping over the 5 items
        assertEquals(5, Strings.mainMenuItems.length);
        toIndex(MicroEmu.DOWN, 1);
        toIndex(MicroEmu.UP, 0);
        toIndex(MicroEmu.UP, 4);
    }

    @Test
    public void test2OptionsToggleAndReset() throws Exception {
        toIndex(MicroEmu.UP, 3);
        toState(MicroEmu.FIRE, 2);
        // row 0 (vibration): RIGHT is off, LEFT on; each change is saved (read once the frame that
        // saves it is over: a read while the game rewrites the store keeps the old record)
        MicroEmu.pressUntil(midlet, MicroEmu.RIGHT, "vibration off", () -> data().vibrationOff == 1);
        Thread.sleep(200);
        assertEquals(1, saved().vibrationOff);
        MicroEmu.pressUntil(midlet, MicroEmu.LEFT, "vibration on", () -> data().vibrationOff == 0);
        Thread.sleep(200);
        assertEquals(0, saved().vibrationOff);
        toIndex(MicroEmu.DOWN, 1);
        MicroEmu.pressUntil(midlet, MicroEmu.RIGHT, "hints off", () -> !flag("hintsEnabled"));
        // row 2: Reset asks first; RSK cancels back to Options
        toIndex(MicroEmu.DOWN, 2);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "reset question", () -> inState(5) && field("pendingScreen") == 23);
        toState(MicroEmu.RSK, 2);
        // confirming reloads gameconfig (an unlocked car locks again) and goes to name entry
        int locked = 0;
        while (data().carStatus[locked] == 0) {
            locked++;
        }
        data().carStatus[locked] = 0;
        data().playerName = "SOMEONE";
        toState(MicroEmu.FIRE, 5);
        toState(MicroEmu.FIRE, 19);
        assertNotEquals(0, data().carStatus[locked]);
        assertEquals(" ", data().playerName);
        assertTrue(flag("hintsEnabled"));
    }

    @Test
    public void test3NameEntry() throws Exception {
        enterName("Al Ice");
        assertEquals("Al Ice", screen.playerName.toString());
        // a blank or empty entry keeps the previous name
        enterName("   ");
        enterName("");
        assertEquals("Al Ice", screen.playerName.toString());
        // OK only applies the name; the record still holds the name saved before the reset
        assertEquals("PLAYER1", saved().playerName);
        // LSK commits and saves it, then greets
        toState(MicroEmu.LSK, 20);
        assertEquals("Al Ice", data().playerName);
        assertEquals("Al Ice", saved().playerName);
        toState(MicroEmu.FIRE, 1);
    }

    @Test
    public void test4Help() throws Exception {
        // a first page longer than the box, so that it scrolls
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            longText.append("line ").append(i).append('~');
        }
        String[] page0 = Strings.helpPages[0];
        Strings.helpPages[0] = new String[] {page0[0], longText.toString()};
        try {
            toIndex(MicroEmu.UP, 4);
            toState(MicroEmu.FIRE, 17);
            assertEquals(4, Strings.helpPages.length);
            MicroEmu.await("page 0 laid out", 3000, () -> TextLayout.getLayout(0) != null);
            assertEquals(2, TextLayout.getLayoutFlags(0));
            // only the down arrow at first; DOWN scrolls about a box further, UP back to the top
            MicroEmu.pressUntil(midlet, MicroEmu.DOWN, "scrolled down", () -> TextLayout.getLayout(0)[12] > 0);
            assertEquals(1, TextLayout.getLayoutFlags(0) & 1);
            MicroEmu.pressUntil(midlet, MicroEmu.UP, "scrolled up", () -> TextLayout.getLayout(0)[12] == 0);
            // RIGHT and LEFT turn the pages, wrapping around
            toIndex(MicroEmu.RIGHT, 1);
            toIndex(MicroEmu.LEFT, 0);
            toIndex(MicroEmu.LEFT, 3);
            MicroEmu.await("page 3 laid out", 3000, () -> TextLayout.getLayout(field("layoutId")) != null);
            toState(MicroEmu.RSK, 1);
        } finally {
            Strings.helpPages[0] = page0;
        }
    }

    @Test
    public void test5Exit() throws Exception {
        // RSK asks, with No preselected; No returns to the menu
        toState(MicroEmu.RSK, 5);
        assertEquals(1, screen.selectedIndex);
        toState(MicroEmu.FIRE, 1);
        // Yes saves RALLY_DATA and ends the MIDlet
        data().trackBestDistance[0] = 4321;
        toState(MicroEmu.RSK, 5);
        toIndex(MicroEmu.UP, 0);
        MicroEmu.pressUntil(midlet, MicroEmu.FIRE, "game loop ended", MicroEmu::loopEnded);
        assertEquals(4321, saved().trackBestDistance[0]);
    }
}
