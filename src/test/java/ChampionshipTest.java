import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The championship (main menu item 1) with the pause and results keys, progress kept in
 * RALLY_DATA across a new MIDlet, and the points, cup and unlock rules. In the game data
 * champ1 races beach1, city1, jungle1 for 10, 6, 3, 1 points; 15 points open champ2 and its
 * tracks, 20 open car4.
 */
public class ChampionshipTest {
    private MainMidlet midlet;
    private RallyScreen screen;

    @After
    public void stop() throws Exception {
        if (midlet != null) {
            stopGame();
        }
    }

    private Object get(String name) throws Exception {
        return MicroEmu.field(screen, name);
    }

    private void set(String name, Object value) throws Exception {
        MicroEmu.setField(screen, name, value);
    }

    private int field(String name) throws Exception {
        return MicroEmu.intField(screen, name);
    }

    private Database data() throws Exception {
        return (Database) get("gameData");
    }

    private boolean inState(int state) throws Exception {
        return MicroEmu.inState(screen, state);
    }

    private void press(int key) throws Exception {
        MicroEmu.press(midlet, key, 300);
    }

    /** Holds the key until the game has acted on it. */
    private void pressUntil(int key, String what, MicroEmu.Check done) throws Exception {
        MicroEmu.pressUntil(midlet, key, what, done);
    }

    private void toState(int key, int state) throws Exception {
        MicroEmu.toState(midlet, screen, key, state);
    }

    private void toIndex(int key, int index) throws Exception {
        MicroEmu.toIndex(midlet, screen, key, index);
    }

    /**
     * Starts the game as a new process would (the Database loaded again), on a fresh RMS or on
     * what RALLY_DATA holds, and walks to the main menu. Returns whether the name was asked.
     */
    private boolean start(boolean keepSaved) throws Exception {
        MicroEmu.boot();
        if (!keepSaved) {
            try {
                // On a fresh run RALLY_DATA may not exist yet, so a failed delete is ignored.
                RecordStore.deleteRecordStore("RALLY_DATA");
            } catch (Exception e) {
            }
        }
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the next MIDlet load Database from RALLY_DATA again instead
        // of reusing this one, as a new process would.
        instance.set(null, null);
        midlet = MicroEmu.start(MainMidlet.class);
        screen = (RallyScreen) MicroEmu.field(midlet, "gameScreen");
        boolean named = MicroEmu.toMainMenu(midlet, screen);
        CarState.current = null;
        return named;
    }

    /** Closes the game and waits until its loop has ended. */
    private void stopGame() throws Exception {
        MicroEmu.stop(midlet);
        midlet = null;
    }

    /** From the main menu into the championship screen (state 9), closing the hint panel. */
    private void enterChampionship() throws Exception {
        toIndex(MicroEmu.DOWN, 1);
        toState(MicroEmu.FIRE, 3);
        // LSK is held only once the hint panel is fully open: dialogState below 0 and slid out to
        // panelHeight.
        MicroEmu.await("hint", 3000, () -> field("dialogState") < 0 && field("slideOffset") >= field("panelHeight"));
        pressUntil(MicroEmu.LSK, "hint closed", () -> field("dialogState") == 1);
        toState(MicroEmu.FIRE, 9);
    }

    /** Answers the championship prompt once it is open (yes = row 0), until the answer shows. */
    private void answer(final boolean yes, MicroEmu.Check done) throws Exception {
        Method width = RallyScreen.class.getDeclaredMethod("blueBarWidth");
        width.setAccessible(true);
        // The prompt counts as open at half the blue bar's width, and only while it is not sliding
        // out.
        final int open = (Integer) width.invoke(screen) / 2;
        MicroEmu.await("prompt", 10000, () -> (Boolean) get("waitingChoice") && field("slideOffset") >= open && !(Boolean) get("slidingOut"));
        // Yes is row 0 and is reached with UP. No is row 1 and is reached with DOWN.
        pressUntil(yes ? MicroEmu.UP : MicroEmu.DOWN, "row", () -> field("menuIndex") == (yes ? 0 : 1));
        pressUntil(MicroEmu.FIRE, "answer", done);
    }

    /** Waits for the race to load and lets it start. */
    private void awaitGrid() throws Exception {
        // screenMode 2 is the race, and transitionProgress 100 means loading has finished. FIRE
        // then takes it to 200 or more, which starts the race.
        MicroEmu.await("loading", 30000, () -> field("screenMode") == 2 && field("transitionProgress") == 100);
        pressUntil(MicroEmu.FIRE, "race", () -> field("transitionProgress") >= 200);
    }

    /** Drives the race to the results screen holding UP; returns the player's place (0-based). */
    private int finishRace() throws Exception {
        MicroEmu.driveToResults(midlet, screen);
        // The rows are read only after needsReload has gone false, so they belong to this race.
        MicroEmu.await("result rows", 2000, () -> get("resultRows") != null && !(Boolean) get("needsReload"));
        int[][] standings = ((RaceConfig) get("raceConfig")).standings;
        // Car 0 is the player. The loop has no bound, so standings must hold car 0.
        for (int pos = 0; ; pos++) {
            if (standings[pos][0] == 0) {
                return pos;
            }
        }
    }

    /**
     * A championship: three one-lap races with the results between, the pause keys in the first
     * race, a quit and a return in the second, and after the third the points and the unlock
     * panel; then the finished championship starts again.
     */
    @Test
    public void aChampionshipOfThreeRacesEndsWithThePointsAndTheUnlockPanel() throws Exception {
        start(false);
        Database data = data();
        String[] tracks = data.championshipTrackNames[0];
        for (int i = 0; i < 3; i++) {
            // One lap per championship race keeps each race short.
            data.trackCycleNum[data.indexOfTrack(tracks[i])] = 1;
        }
        // every event at 3 points, the least three races give, so that all of them apply
        data.eventConditions[0] = new int[] {3, 3, 3};
        int[] points = data.championshipPoints[0];
        enterChampionship();
        pressUntil(MicroEmu.FIRE, "race", () -> field("screenMode") == 2);
        awaitGrid();
        // pause: Resume, Options and Help come back to it, Restart asks and builds the race again
        toState(MicroEmu.RSK, 8);
        pressUntil(MicroEmu.FIRE, "resume", () -> field("screenMode") == 2);
        toState(MicroEmu.RSK, 8);
        // Row 2 of the pause menu opens Options (state 2), and RSK leads back to pause (state 8).
        toIndex(MicroEmu.DOWN, 2);
        toState(MicroEmu.FIRE, 2);
        toState(MicroEmu.RSK, 8);
        // Row 4 opens Help (state 17).
        toIndex(MicroEmu.DOWN, 4);
        toState(MicroEmu.FIRE, 17);
        toState(MicroEmu.RSK, 8);
        // Row 1 is Restart, which asks first (state 5). Row 0 of that prompt is Yes.
        toIndex(MicroEmu.DOWN, 1);
        toState(MicroEmu.FIRE, 5);
        toIndex(MicroEmu.UP, 0);
        // Kept so the test can check that Restart builds a new race view.
        Object race = get("raceView");
        pressUntil(MicroEmu.FIRE, "restart", () -> field("screenMode") == 2);
        awaitGrid();
        assertNotSame(race, get("raceView"));
        assertEquals("beach1", get("currentLevel"));
        int first = finishRace();
        // The points are those of the player's place, and the cup type is the place itself (0-2 a
        // cup, 3 none).
        assertEquals(points[first], data.championshipCurPoints[0]);
        assertEquals(first, data.championshipCupTypes[0][0]);
        // Row 3, column 1 of the results shows the race's points.
        assertEquals("" + points[first], ((String[][]) get("resultRows"))[3][1]);
        // RSK asks before quitting the championship; No stays, FIRE goes on to the next race
        toState(MicroEmu.RSK, 5);
        toState(MicroEmu.FIRE, 11);
        pressUntil(MicroEmu.FIRE, "next race", () -> field("screenMode") == 2);
        awaitGrid();
        assertEquals("city1", get("currentLevel"));
        // Main menu in the pause menu asks and leaves the race
        toState(MicroEmu.RSK, 8);
        toIndex(MicroEmu.DOWN, 3);
        toState(MicroEmu.FIRE, 5);
        toIndex(MicroEmu.UP, 0);
        toState(MicroEmu.FIRE, 1);
        // back in: asked to continue; No asks to restart, and No again leaves the player free
        enterChampionship();
        // The first No turns the prompt into the restart question. The second No closes it.
        answer(false, () -> (Boolean) get("askRestart"));
        answer(false, () -> !(Boolean) get("waitingChoice"));
        // The wait shows that the prompt does not open again by itself.
        Thread.sleep(500);
        assertFalse((Boolean) get("waitingChoice"));
        // Leaving to car select and coming back asks again. Yes resumes at the second race, city1,
        // not at the first.
        toState(MicroEmu.RSK, 3);
        toState(MicroEmu.FIRE, 9);
        answer(true, () -> field("screenMode") == 2);
        awaitGrid();
        assertEquals("city1", get("currentLevel"));
        int second = finishRace();
        assertEquals(points[first] + points[second], data.championshipCurPoints[0]);
        assertEquals(second, data.championshipCupTypes[0][1]);
        pressUntil(MicroEmu.FIRE, "last race", () -> field("screenMode") == 2);
        awaitGrid();
        assertEquals("jungle1", get("currentLevel"));
        int third = finishRace();
        assertEquals(points[first] + points[second] + points[third], data.championshipCurPoints[0]);
        assertEquals(third, data.championshipCupTypes[0][2]);
        // the unlock panel names the car, the championship and its tracks
        String panel = (String) get("panelText");
        assertTrue(field("dialogState") < 0);
        // The 3-point events all applied, so the panel lists car4, champ2 and champ2's three
        // tracks.
        for (String name : new String[] {Strings.carNames[3], Strings.championshipNames[1], Strings.trackNames[3], Strings.trackNames[4], Strings.trackNames[5]}) {
            assertTrue(panel, panel.contains(name));
        }
        // A status of 0 means open. A status of 1 means still locked, as the points test shows for
        // car4.
        assertEquals(0, data.carStatus[3]);
        assertEquals(0, data.championshipStatus[1]);
        assertEquals(0, data.trackStatus[5]);
        assertEquals("champ2", data.curChampionshipName);
        MicroEmu.await("panel open", 3000, () -> field("slideOffset") >= field("panelHeight"));
        pressUntil(MicroEmu.LSK, "panel closed", () -> field("dialogState") == 1);
        toState(MicroEmu.FIRE, 9);
        // The championship screen comes back with the newly opened champ2 (index 1) selected.
        assertEquals(1, screen.selectedIndex);
        // the finished championship asks and starts again from its first race with no points
        toIndex(MicroEmu.LEFT, 0);
        // FIRE is pressed only once the left arrow has stopped, so the press lands on champ1.
        MicroEmu.await("arrow", 3000, () -> !(Boolean) get("leftArrowActive"));
        press(MicroEmu.FIRE);
        answer(true, () -> field("screenMode") == 2);
        // Starting a finished championship again clears its points and returns to its first track.
        assertEquals(0, data.championshipCurPoints[0]);
        assertEquals("beach1", data.currentTrackName);
    }

    /** What one MIDlet saved (unlocks, the vibration switch, the name) the next one reads. */
    @Test
    public void progressSurvivesANewMidlet() throws Exception {
        // On a fresh RMS the name is asked.
        assertTrue(start(false));
        Database first = data();
        // the unlock-all keys on the main menu, then a save point: vibration off in Options
        MicroEmu.unlockKeys(midlet, screen);
        // After the five keys, '#' opens everything. car5 (index 4) opening shows that it took
        // effect.
        pressUntil('#', "unlocked", () -> first.carStatus[4] == 0);
        // Row 3 is Options. RIGHT there switches vibration off, and that change is saved.
        toIndex(MicroEmu.DOWN, 3);
        toState(MicroEmu.FIRE, 2);
        pressUntil(MicroEmu.RIGHT, "vibration off", () -> first.vibrationOff == 1);
        stopGame();
        // the name is not asked again
        assertFalse(start(true));
        Database second = data();
        // A new Database instance, so every value checked below came through RALLY_DATA.
        assertNotSame(first, second);
        assertEquals(first.playerName, second.playerName);
        assertEquals(1, second.vibrationOff);
        assertEquals(0, second.championshipStatus[2]);
        assertEquals(0, second.trackStatus[8]);
        // the last car is open in car select: LEFT from the first car reaches it
        toState(MicroEmu.FIRE, 3);
        MicroEmu.await("hint", 3000, () -> field("dialogState") < 0 && field("slideOffset") >= field("panelHeight"));
        pressUntil(MicroEmu.LSK, "hint closed", () -> field("dialogState") == 1);
        toIndex(MicroEmu.LEFT, 4);
    }

    /** Runs computeResults for a finished one-lap championship race with the player at place. */
    private void finish(int place, Graphics g) throws Exception {
        // Only lap 0's end time is set: 30 s, the lap that the best-lap checks use.
        RaceConfig cfg = new RaceConfig(null, null, new String[4], new int[] {1, 90000});
        cfg.lapEndTimes[0] = 30000;
        cfg.standings = new int[4][2];
        // The player (car 0) takes the given place and the other cars fill the rest in order. For
        // example, place 1 gives cars 1, 0, 2, 3.
        for (int pos = 0, car = 1; pos < 4; pos++) {
            cfg.standings[pos][0] = pos == place ? 0 : car++;
        }
        set("raceConfig", cfg);
        set("currentLevel", data().currentTrackName);
        set("needsReload", true);
        Method m = RallyScreen.class.getDeclaredMethod("computeResults", Graphics.class);
        m.setAccessible(true);
        m.invoke(screen, g);
    }

    /** Each place gives its points and its cup (0-2 a cup, 3 none); the last race applies the events. */
    @Test
    public void pointsAndTheCupFollowTheFinishingPlace() throws Exception {
        start(false);
        // The game loop is stopped so that computeResults runs only from this thread. The screen
        // and its Database stay usable.
        stopGame();
        Database data = data();
        set("gameMode", (byte) 1);
        for (int track : new int[] {0, 1, 2}) {
            data.trackCycleNum[track] = 1;
        }
        // a best lap changes only when beaten: beach1 keeps 20 s, city1 takes the 30 s lap
        data.trackBestLap[0] = 20000;
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Places 0, 3 and 1 give 10, 1 and 6 points, and cups 0, none and 1.
        int[] places = {0, 3, 1};
        int total = 0;
        for (int race = 0; race < 3; race++) {
            finish(places[race], g);
            total += data.championshipPoints[0][places[race]];
            assertEquals(total, data.championshipCurPoints[0]);
            assertEquals(places[race], data.championshipCupTypes[0][race]);
            // Row 2 shows the place counted from 1.
            assertEquals("" + (places[race] + 1), ((String[][]) get("resultRows"))[2][1]);
        }
        assertEquals(20000, data.trackBestLap[0]);
        assertEquals(30000, data.trackBestLap[1]);
        // 10 + 1 + 6 = 17: champ2 and its tracks (15), not car4 (20)
        assertEquals(17, total);
        assertEquals(0, data.championshipHasOver[0]);
        String panel = (String) get("panelText");
        assertTrue(panel.contains(Strings.championshipNames[1]) && panel.contains(Strings.trackNames[3]));
        assertFalse(panel.contains(Strings.carNames[3]));
        assertEquals(1, data.carStatus[3]);
    }

    /** An event applies when the championship's points reach its condition, not below. */
    @Test
    public void eventsUnlockWhenThePointsReachTheirCondition() throws Exception {
        start(false);
        stopGame();
        Method apply = RallyScreen.class.getDeclaredMethod("applyChampionshipUnlocks");
        apply.setAccessible(true);
        // points, then: champ2 and its tracks open, car4 open
        int[][] cases = {{14, 1, 1}, {15, 0, 1}, {20, 0, 0}};
        for (int[] c : cases) {
            // Each case starts again from the game data with nothing unlocked.
            Database.reloadConfig();
            Database data = data();
            set("pendingCarName", null);
            set("pendingItemName", null);
            set("pendingItemList", null);
            // jungle1 is champ1's last race, where the events are applied.
            data.currentTrackName = "jungle1";
            data.championshipCurPoints[0] = c[0];
            apply.invoke(screen);
            assertEquals(c[1], data.championshipStatus[1]);
            assertEquals(c[1], data.trackStatus[3]);
            assertEquals(c[1], data.trackStatus[5]);
            assertEquals(c[2], data.carStatus[3]);
            // an unlocked championship is the next one to race, else this one from its start
            assertEquals(c[1] == 0 ? "champ2" : "champ1", data.curChampionshipName);
            assertEquals(c[1] == 0 ? "beach2" : "beach1", data.currentTrackName);
            assertEquals(c[2] == 0 ? "car4" : null, get("pendingCarName"));
        }
    }
}
