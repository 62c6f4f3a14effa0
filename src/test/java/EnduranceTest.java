import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;

import org.junit.Test;

public class EnduranceTest {



    /**
     * Endurance on beach1 (main menu item 2) with its clock cut to 12 s: checkpoints add time,
     * the clock runs out, and the distance beats the stored best.
     */
    @Test
    public void anEnduranceRaceGainsTimeAtACheckpointAndEndsWithTheBestDistance() throws Exception {
        MainMidlet m = MicroEmu.start(MainMidlet.class);
        final Object screen = MicroEmu.field(m, "gameScreen");
        MicroEmu.toMainMenu(m, screen);
        MicroEmu.toIndex(m, (RallyScreen) screen, MicroEmu.DOWN, 2);
        MicroEmu.press(m, MicroEmu.FIRE, 300);
        MicroEmu.await("car select", 5000, () -> (Integer) MicroEmu.field(screen, "state") == 3);
        assertEquals((byte) 2, MicroEmu.field(screen, "gameMode"));
        Database data = (Database) MicroEmu.field(screen, "gameData");
        int track = data.indexOfTrack("beach1");
        // The endurance clock for beach1 is cut to 12 s so the race ends soon.
        data.trackCycleTime[track] = 12000;
        // A best of 1 m, so any real distance beats it and gets stored.
        data.trackBestDistance[track] = 1;
        // what FIRE on the car select and on the track select set
        MicroEmu.setField(screen, "selectedCarName", "car1");
        MicroEmu.setField(screen, "currentLevel", "beach1");
        MicroEmu.setField(screen, "screenMode", 2);
        MicroEmu.await("loading", 20000, () -> (Integer) MicroEmu.field(screen, "transitionProgress") == 100);
        // a 2 s bonus (tm is 10 s), so that the clock runs out soon
        ((CarState) MicroEmu.field(screen, "raceView")).checkpointBonus = 2000;
        MicroEmu.press(m, MicroEmu.FIRE);
        MicroEmu.driveToResults(m, screen);
        RaceConfig cfg = (RaceConfig) MicroEmu.field(screen, "raceConfig");
        // 12 s on the clock, and the first checkpoint's 2 s more
        assertTrue(cfg.finishTime >= 14000);
        int distance = -1;
        for (int pos = 0; pos < cfg.standings.length; pos++) {
            if (cfg.standings[pos][0] == 0) {
                distance = cfg.standings[pos][1];
            }
        }
        // The distance is in metres. For example, 1234 is shown as "1.2KM".
        assertTrue(distance > 100);
        assertEquals(distance, data.trackBestDistance[track]);
        MicroEmu.await("result rows", 2000, () -> MicroEmu.field(screen, "resultRows") != null);
        String[][] rows = (String[][]) MicroEmu.field(screen, "resultRows");
        assertEquals(distance / 1000 + "." + distance / 100 % 10 + "KM", rows[3][1]);
        // Row 3 is the distance and row 4 the best. They are equal because the best was just
        // beaten.
        assertEquals(rows[3][1], rows[4][1]);
        // The finished race leaves no current CarState.
        assertNull(CarState.current);
        MicroEmu.stop(m);
    }

    /**
     * A checkpoint (Prop kind 10) adds checkpointBonus (its tm, 10 s) on a forward crossing of
     * the player's last move, 8/10 less for each earlier bonus down to a tenth; a backward
     * crossing adds nothing and disarms the next forward one; during the countdown nothing counts.
     */
    @Test
    public void checkpointsCountForwardCrossingsWithAShrinkingBonus() throws Exception {
        MicroEmu.boot();
        Strings.initStrings();
        // Only what CarState needs is loaded, without a MIDlet.
        SceneObject.loadOptimizeConfig();
        RaceConfig cfg = new RaceConfig(new BinaryPropertyTable(ResourceLoader.loadResource("/beach1.level")),
                new BinaryPropertyTable(ResourceLoader.loadResource("/beach1.cfg")), new String[] {"/car1.cfg"}, new int[] {0, 90000});
        TextLayout style = new TextLayout(0xFFFFFF, Font.getDefaultFont());
        CarState race = new CarState(style, style);
        try {
            for (int p = 10; p <= 100; p += 10) {
                // build runs in steps up to 100, as the loading screen does.
                race.build(cfg, p, 240, 320);
            }
            assertEquals(10000, race.checkpointBonus);
            Frame[] props = (Frame[]) MicroEmu.field(race, "props");
            Prop gate = null;
            // There is no bound, so the level must hold a prop of kind 10.
            for (int i = 0; gate == null; i++) {
                if (props[i].kind == 10) {
                    gate = (Prop) props[i];
                }
            }
            long at = (Long) MicroEmu.field(gate, "lastTime");
            // The countdown is still running (timer not 0), so nothing is added.
            assertEquals(0, cross(race, gate, at, 1));
            // GO
            race.timer = 0;
            assertEquals(10000, cross(race, gate, at, 1));
            // 10000 * 8 / 10 = 8000.
            assertEquals(8000, cross(race, gate, at, 1));
            assertEquals(0, cross(race, gate, at, -1));
            // The backward crossing disarmed this forward one.
            assertEquals(0, cross(race, gate, at, 1));
            // The next armed crossing gives 8000 * 8 / 10 = 6400.
            assertEquals(6400, cross(race, gate, at, 1));
            int bonus = 0;
            for (int i = 0; i < 10; i++) {
                bonus = cross(race, gate, at, 1);
            }
            // 5120, 4096 and so on shrink below a tenth, so the bonus stays at 1000.
            assertEquals(1000, bonus);
        } finally {
            race.release();
        }
    }

    /** Moves the player's last step 1 m across the checkpoint (forward 1, backward -1); returns the time added. */
    private int cross(CarState race, Prop gate, long at, int dir) throws Exception {
        // The step runs from at - m to at + m, so it straddles the gate, and dir sets its way.
        long m = 20L << 20;
        race.segment.startPoint = at - dir * m;
        race.segment.endPoint = at + dir * m;
        int before = (Integer) MicroEmu.field(race, "timeLimit");
        gate.tick(1L << 20);
        return (Integer) MicroEmu.field(race, "timeLimit") - before;
    }
}
