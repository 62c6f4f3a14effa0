import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * The three select screens through RallyScreen, each from the main menu with a fresh MIDlet:
 * the selection moves, a locked item opens its panel and stays, an open one leads on. In the
 * game data cars 3 and 4, tracks 3..8 and championships 1 and 2 are locked.
 */
public class SelectTest {
    /**
     * A new MIDlet for each test, stopped in stop(), so no selection carries over.
     */
    private MainMidlet midlet;
    private RallyScreen screen;

    @After
    public void stop() throws Exception {
        MicroEmu.stop(midlet);
    }

    private Object get(String name) throws Exception {
        return MicroEmu.field(screen, name);
    }

    private int field(String name) throws Exception {
        return MicroEmu.intField(screen, name);
    }

    /** Held long enough to outlast a slow frame (the menus retry their music every frame). */
    private void press(int key) throws Exception {
        MicroEmu.press(midlet, key, 300);
    }

    private void awaitState(final int state) throws Exception {
        MicroEmu.await("state " + state, 5000, () -> MicroEmu.inState(screen, state));
    }

    private void awaitIndex(final int index) throws Exception {
        // with the slide, the stat bars and the arrows at rest, so that the next key counts
        MicroEmu.await("index " + index, 3000, () -> screen.selectedIndex == index
                && !(Boolean) get("slideBack") && !(Boolean) get("columnsScrolling") && !(Boolean) get("leftArrowActive") && !(Boolean) get("rightArrowActive"));
    }

    /** A panel takes keys once it has slid fully open. */
    private void awaitPanel() throws Exception {
        // dialogState below 0 marks an open panel; slideOffset reaching panelHeight means it has
        // slid fully in.
        MicroEmu.await("panel", 3000, () -> field("dialogState") < 0 && field("slideOffset") >= field("panelHeight"));
    }

    /** A locked item: FIRE opens its panel (dialogState -1) and the screen stays; LSK closes it. */
    private void assertLocked(int state) throws Exception {
        press(MicroEmu.FIRE);
        awaitPanel();
        assertEquals(1, field("screenMode"));
        assertEquals(state, field("state"));
        press(MicroEmu.LSK);
        // dialogState goes back to 1 once the panel has closed.
        MicroEmu.await("panel closed", 3000, () -> field("dialogState") == 1);
    }

    /** Starts the game, walks to the main menu and picks the mode (menu item); its hint panel closes. */
    private void enterMode(int item) throws Exception {
        midlet = MicroEmu.start(MainMidlet.class);
        screen = (RallyScreen) MicroEmu.field(midlet, "gameScreen");
        MicroEmu.toMainMenu(midlet, screen);
        // a race of an earlier test may have left itself there; the select screens must not set it
        CarState.current = null;
        // Counts DOWN presses from item 0, where the menu stands after toMainMenu.
        for (int i = 0; i < item; i++) {
            press(MicroEmu.DOWN);
        }
        awaitIndex(item);
        press(MicroEmu.FIRE);
        awaitState(3);
        // hints are on: the mode's info panel slides in over the car select
        awaitPanel();
        // Indexed by item: 0 quick race, 1 championship, 2 endurance.
        assertEquals(new String[] {Strings.quickRaceInfo, Strings.championshipInfo, Strings.enduranceInfo}[item], get("slideTitle"));
        press(MicroEmu.LSK);
        MicroEmu.await("hint closed", 3000, () -> field("dialogState") == 1);
    }

    @Test
    public void carSelectMovesSkipsTheLockedLastCarAndLeadsToTheTrackSelect() throws Exception {
        enterMode(0);
        final CarState carousel = (CarState) get("carSelectView");
        // Five cars in the carousel, though LEFT skips the last.
        assertEquals(5, carousel.items.length);
        // one car model goes to the renderer each frame
        MicroEmu.await("car drawn", 3000, () -> SceneObject.drawCount == 1);
        press(MicroEmu.RIGHT);
        awaitIndex(1);
        press(MicroEmu.LEFT);
        awaitIndex(0);
        // the locked last car (4) is left out: LEFT from 0 goes to 3, which is locked too
        press(MicroEmu.LEFT);
        awaitIndex(3);
        assertLocked(3);
        // the shown car turns, and a rebuilt carousel takes the stored turn back
        press(MicroEmu.RIGHT);
        awaitIndex(0);
        final Transform2 turned = carousel.items[0].transform;
        MicroEmu.await("turning", 3000, () -> turned.m00 < 0x80000);
        // The screen keeps the turned transform object itself, and the rebuilt carousel below
        // reuses it.
        assertSame(turned, get("selectedCarInfo"));
        // With the view gone, the screen builds a new one.
        MicroEmu.setField(screen, "carSelectView", null);
        MicroEmu.await("rebuilt", 3000, () -> get("carSelectView") != null);
        assertNotSame(carousel, get("carSelectView"));
        assertSame(turned, ((CarState) get("carSelectView")).items[0].transform);
        // Building the carousel leaves no race behind.
        assertNull(CarState.current);
        // RSK goes back to the main menu; FIRE on an open car goes on with it
        press(MicroEmu.RSK);
        awaitState(1);
        press(MicroEmu.FIRE);
        awaitState(3);
        awaitPanel();
        press(MicroEmu.LSK);
        MicroEmu.await("hint closed", 3000, () -> field("dialogState") == 1);
        press(MicroEmu.FIRE);
        awaitState(4);
        // Index 0 picks car1; index 1 picks car2.
        assertEquals("car1", get("selectedCarName"));
    }

    @Test
    public void trackSelectMovesRefusesALockedTrackAndStartsTheRace() throws Exception {
        enterMode(2);
        press(MicroEmu.RIGHT);
        awaitIndex(1);
        press(MicroEmu.FIRE);
        awaitState(4);
        assertEquals("car2", get("selectedCarName"));
        press(MicroEmu.RIGHT);
        awaitIndex(1);
        press(MicroEmu.RIGHT);
        awaitIndex(2);
        press(MicroEmu.RIGHT);
        awaitIndex(3);
        // the track's preview model goes to the renderer each frame
        MicroEmu.await("track drawn", 3000, () -> SceneObject.drawCount == 1);
        // Track index 3 is locked; its panel opens over the track select, state 4.
        assertLocked(4);
        assertNull(CarState.current);
        press(MicroEmu.LEFT);
        awaitIndex(2);
        press(MicroEmu.FIRE);
        MicroEmu.await("race", 3000, () -> field("screenMode") == 2);
        // Track index 2 starts jungle1.
        assertEquals("jungle1", get("currentLevel"));
    }

    @Test
    public void championshipSelectMovesRefusesALockedOneAndStartsItsFirstRace() throws Exception {
        enterMode(1);
        press(MicroEmu.FIRE);
        // State 9 is the championship select; the first car is taken without moving.
        awaitState(9);
        press(MicroEmu.RIGHT);
        awaitIndex(1);
        assertLocked(9);
        press(MicroEmu.LEFT);
        awaitIndex(0);
        press(MicroEmu.FIRE);
        MicroEmu.await("race", 3000, () -> field("screenMode") == 2);
        Database data = (Database) get("gameData");
        // The first championship starts with beach1.
        assertEquals("champ1", data.curChampionshipName);
        assertEquals("beach1", data.currentTrackName);
    }
}
