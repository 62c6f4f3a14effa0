import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    /**
     * Bit values as in getKeyStates.
     */
    private static final int DOWN = 0x2000, LEFT = 0x4000;

    private CarState race;
    private Graphics g;

    @After
    public void tearDown() {
        if (race != null) {
            race.release();
        }
    }



    /** Builds a race the way RallyScreen.startRace and its ten loading frames do. */
    private RaceConfig build(String level, String[] cars, int[] params) throws Exception {
        MicroEmu.boot();
        Strings.initStrings();
        SceneObject.loadOptimizeConfig();
        RaceConfig cfg = new RaceConfig(new BinaryPropertyTable(ResourceLoader.loadResource("/" + level + ".level")),
                new BinaryPropertyTable(ResourceLoader.loadResource("/" + level + ".cfg")), cars, params);
        TextLayout style = new TextLayout(0xFFFFFF, Font.getDefaultFont());
        race = new CarState(style, style);
        // Ten build calls at progress 10, 20 ... 100 on a 240 x 320 screen, one per loading frame.
        for (int p = 10; p <= 100; p += 10) {
            race.build(cfg, p, 240, 320);
        }
        g = Image.createImage(240, 320).getGraphics();
        return cfg;
    }

    /** Puts a car at distance d (metres from the start line) and lateral offset side (metres), facing forward. */
    private void place(Car car, double d, double side, int lap) {
        // Track distances are fixed point, 20 units a metre with 20 fraction bits: 10 m is 10 * 20
        // * 1048576 = 209715200.
        long dist = (long) (d * 20 * 1048576);
        RoadTrack track = race.track;
        int seg = track.findSegment(dist, 0);
        Frame f = new Frame();
        f.location.set(track.offsetPoint(dist, (long) (side * 20 * 1048576), seg));
        Vector3 dir = track.segmentVector(dist, seg);
        // The heading comes from the road direction at that distance, so the car faces along the
        // track.
        f.orient(0, FixedMath.atan2(dir.z, dir.x), 0);
        car.loadState(f);
        car.lap = lap;
    }

    /** Starts the race at once: the next frame with time in it is GO. */
    private void go() {
        race.timer = 1;
        race.draw(g, 0);
    }

    /**
     * Runs race frames of 15 ms each with the keys held until the check (asked before every frame)
     * holds or the race clock has run raceMs. The frame length is set, not measured, so a pause of
     * the machine does not make one long step (a step of up to 0.1 s let the cars in
     * aCarDrivingIntoAnother... come closer than their bodies allow).
     */
    private void run(int keys, int raceMs, MicroEmu.Check until) throws Exception {
        // end is on the race clock; wallEnd stops a clock that never advances. For example, raceMs
        // 5000 allows 22 s of real time.
        int end = (Integer) MicroEmu.field(race, "raceTime") + raceMs;
        long wallEnd = System.currentTimeMillis() + 4 * raceMs + 2000;
        while (!until.ok() && (Integer) MicroEmu.field(race, "raceTime") < end && System.currentTimeMillis() < wallEnd) {
            Thread.sleep(15);
            // While lastTick is 0 the clock has not started and is left alone; after that, every
            // frame measures exactly 15 ms.
            if ((Long) MicroEmu.field(race, "lastTick") != 0) {
                MicroEmu.setField(race, "lastTick", System.currentTimeMillis() - 15);
            }
            race.draw(g, keys);
        }
    }

    /** Quick Race on jungle1 (2 laps, 4 cars), from the main menu to the results screen. */
    @Test
    public void aQuickRaceRunsFromTheGridToTheResults() throws Exception {
        MainMidlet m = MicroEmu.start(MainMidlet.class);
        final Object screen = MicroEmu.field(m, "gameScreen");
        MicroEmu.toMainMenu(m, screen);
        // main menu item 0 opens the car select
        MicroEmu.press(m, MicroEmu.FIRE);
        MicroEmu.await("car select", 5000, () -> (Integer) MicroEmu.field(screen, "state") == 3);
        // what FIRE on the car select and on the track select set
        MicroEmu.setField(screen, "selectedCarName", "car1");
        MicroEmu.setField(screen, "currentLevel", "jungle1");
        MicroEmu.setField(screen, "screenMode", 2);
        MicroEmu.await("loading", 20000, () -> (Integer) MicroEmu.field(screen, "transitionProgress") == 100);
        MicroEmu.press(m, MicroEmu.FIRE);
        MicroEmu.driveToResults(m, screen);
        RaceConfig cfg = (RaceConfig) MicroEmu.field(screen, "raceConfig");
        int place = -1;
        boolean[] seen = new boolean[4];
        assertEquals(4, cfg.standings.length);
        for (int pos = 0; pos < 4; pos++) {
            // Each of the four cars must appear once; car 0 is the player.
            seen[cfg.standings[pos][0]] = true;
            if (cfg.standings[pos][0] == 0) {
                place = pos + 1;
            }
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
        // Two laps give two rising lap end times and leave the third slot 0.
        assertTrue(cfg.lapEndTimes[0] > 0 && cfg.lapEndTimes[1] > cfg.lapEndTimes[0]);
        assertEquals(cfg.lapEndTimes[1], cfg.finishTime);
        assertEquals(0, cfg.lapEndTimes[2]);
        MicroEmu.await("result rows", 2000, () -> MicroEmu.field(screen, "resultRows") != null);
        String[][] rows = (String[][]) MicroEmu.field(screen, "resultRows");
        // track, position, two laps, best lap
        assertEquals(5, rows.length);
        assertEquals("" + place, rows[1][1]);
        // Row 3 is the second lap: the end of lap 2 minus the end of lap 1.
        assertEquals(cfg.formatTime(cfg.lapEndTimes[1] - cfg.lapEndTimes[0]), rows[3][1]);
        // Reaching the results releases the race.
        assertNull(CarState.current);
        MicroEmu.stop(m);
    }

    private long progress(Car car) {
        // Laps and distance combined into one number in track units, so cars on different laps
        // compare directly.
        return car.lap * race.track.totalLength + car.trackPos;
    }

    @Test
    public void lapsCountForwardAndBackwardAcrossTheStartLine() throws Exception {
        RaceConfig cfg = build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        final Car player = race.playerCar;
        // 10 m before the line, so the first crossing comes within the 5 s allowed.
        place(player, -10, 0, 0);
        go();
        run(0, 5000, () -> player.lap == 1);
        assertEquals(1, player.lap);
        // The lap end time is the race clock of the frame that crossed the line.
        assertEquals(MicroEmu.field(race, "raceTime"), cfg.lapEndTimes[0]);
        assertTrue(cfg.lapEndTimes[0] > 0);
        // braking, then reversing back over the line takes the lap off again
        run(DOWN, 8000, () -> player.lap == 0);
        assertEquals(0, player.lap);
        assertTrue(player.speed < 0);
    }

    @Test
    public void aPausedRaceStandsStillAndResumesWithoutAJump() throws Exception {
        build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        final Car player = race.playerCar;
        place(player, 0, 0, 0);
        go();
        run(0, 1000, () -> false);
        race.setPaused(true);
        long pos = player.trackPos;
        Object clock = MicroEmu.field(race, "raceTime");
        // Real time passes during the pause; neither position nor clock may follow it.
        Thread.sleep(300);
        race.draw(g, 0);
        assertEquals(pos, player.trackPos);
        assertEquals(clock, MicroEmu.field(race, "raceTime"));
        // the pause is not counted on resume
        race.setPaused(false);
        race.draw(g, 0);
        assertEquals(clock, MicroEmu.field(race, "raceTime"));
        // 1 << 20 is a twentieth of a metre, so the car moves less than 5 cm in the first frame
        // back.
        assertTrue(player.trackPos - pos < 1L << 20);
    }

    @Test
    public void carsAreRankedByLapsAndDistanceAndFollowTheCarAhead() throws Exception {
        build("beach1", new String[] {"/car1.cfg", "/car2.cfg", "/car3.cfg"}, new int[] {3, 90000, 1, 5, 0, 2, 5, 0});
        // Ranking goes by laps before distance: lapped is furthest along the track but a lap
        // behind.
        Car player = race.playerCar, lapped = race.cars[1], leader = race.cars[2];
        place(player, 100, 0, 1);
        place(lapped, 400, 0, 0);
        place(leader, 300, 0, 1);
        race.draw(g, 0);
        assertEquals(1, leader.rank);
        // Each car's rival is the car one place ahead; the leader has none.
        assertNull(leader.rival);
        assertEquals(2, player.rank);
        assertSame(leader, player.rival);
        assertEquals(3, lapped.rank);
        assertSame(player, lapped.rival);
    }

    @Test
    public void finishingTheLastLapWritesTheResultsAndEndsTheRace() throws Exception {
        RaceConfig cfg = build("beach1", new String[] {"/car1.cfg", "/car2.cfg", "/car3.cfg"}, new int[] {2, 90000, 1, 5, 0, 2, 5, 0});
        final Car player = race.playerCar;
        // player crosses into lap 2, the last lap here; cars[1] is already on it, ahead; cars[2]
        // is still on lap 1.
        place(player, -10, 0, 1);
        place(race.cars[1], 50, 0, 2);
        place(race.cars[2], 100, 0, 1);
        go();
        run(0, 5000, () -> race.finished);
        assertTrue(race.finished);
        assertEquals(2, race.phase);
        assertTrue(player.finished);
        assertTrue(!Car.physicsEnabled);
        assertEquals(2, player.lap);
        // Each standings row holds the car index first and the distance in metres second.
        assertEquals(1, cfg.standings[0][0]);
        assertEquals(0, cfg.standings[1][0]);
        assertEquals(2, cfg.standings[2][0]);
        // two laps in metres, just past the line
        long lapMetres = (race.track.totalLength / 20) >> 20;
        assertTrue(cfg.standings[1][1] >= 2 * lapMetres && cfg.standings[1][1] < 2 * lapMetres + 20);
        assertEquals(cfg.finishTime, cfg.lapEndTimes[1]);
        assertTrue(cfg.finishTime > 0);
    }

    @Test
    public void aCarDrivingIntoAnotherStopsBehindItAndPushesIt() throws Exception {
        build("beach1", new String[] {"/car1.cfg", "/car2.cfg"}, new int[] {3, 90000, 1, 5, 0});
        final Car player = race.playerCar, other = race.cars[1];
        place(player, -10, 0, 0);
        // other starts a lap ahead in progress, 5 m past the line, with player 10 m before it.
        place(other, 5, 0, 1);
        // a crashed car brakes to a standstill: an obstacle
        other.crashed = true;
        final long start = progress(other);
        go();
        // the player's speed just before and just after the hit, and the closest the two came
        final long[] seen = {0, Long.MAX_VALUE, Long.MAX_VALUE};
        run(0, 3000, () -> {
            if (progress(other) != start && seen[1] == Long.MAX_VALUE) {
                seen[1] = player.speed;
            } else if (seen[1] == Long.MAX_VALUE) {
                seen[0] = player.speed;
            }
            seen[2] = Math.min(seen[2], progress(other) - progress(player));
            return false;
        });
        // bodies are 4 m long
        assertTrue(seen[2] > 70L << 20);
        assertTrue(progress(other) > start);
        // Faster than 5 << 20 before the hit, and less than half that just after.
        assertTrue(seen[0] > 5L << 20 && seen[1] < seen[0] / 2);
    }

    @Test
    public void theBarrierKeepsASteeringCarOnTheTrack() throws Exception {
        build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        final Car player = race.playerCar;
        place(player, 0, 0, 0);
        go();
        final long[] widest = {0};
        run(LEFT, 4000, () -> {
            widest[0] = Math.max(widest[0], Math.abs((Long) MicroEmu.field(player, "lateralOffset")));
            return false;
        });
        // lateralOffset is on a scale 20 times finer than the widths: the car went past half the
        // road width but no further than the side strip.
        assertTrue(widest[0] > race.track.roadWidth / 2 * 20);
        assertTrue(widest[0] <= (race.track.roadWidth / 2 + race.track.sideWidth) * 20);
    }

    /** A track whose indicator entries all carry one mask: the walk to the ends of the run comes round and stops. */
    @Test(timeout = 30000)
    public void aTrackWithOneIndicatorMaskOnEveryEntryRacesOn() throws Exception {
        build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        final Car player = race.playerCar;
        // The timeout fails the test if the walk over the indicator entries never ends.
        java.util.Arrays.fill(race.track.indicatorValues, (byte) 1);
        place(player, 0, 0, 0);
        go();
        run(0, 1000, () -> false);
        assertTrue(player.trackPos > 0);
    }

    /** More than 128 objects around the camera are all put in the scene. */
    @Test
    public void everyObjectNearTheCameraIsShownBeyondTheFirst128() throws Exception {
        build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        StringTools[][] buckets = (StringTools[][]) MicroEmu.field(race.track, "tileBuckets");
        AnimatedMesh model = null;
        for (int i = 0; model == null; i++) {
            model = buckets[i] == null ? null : buckets[i][0].model;
        }
        // 130 copies of the first model found in every bucket, more than 128 in all.
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new StringTools[130];
            for (int k = 0; k < 130; k++) {
                buckets[i][k] = new StringTools(new AnimatedMesh(model), null, null);
            }
        }
        race.draw(g, 0);
        assertTrue((Integer) MicroEmu.field(race.track, "activeCount") > 130);
    }

    /** Bodies as CollisionWorld sees them: a moving body is stopped by any edge of a fixed one. */
    @Test
    public void aMovingBodyHitsEveryEdgeOfAFixedBody() throws Exception {
        // 1.0 in fixed point with 20 fraction bits.
        long one = 1L << 20;
        // a 4 x 4 block at the origin; its corner 0 to corner 1 edge faces -y
        Quad fixed = new Quad(4 * one, 2 * one, 2 * one);
        // Two identical states keep the fixed body at the origin for both the old and the new
        // position.
        fixed.state = 2;
        fixed.pushState(new Vector2(), 0);
        fixed.pushState(new Vector2(), 0);
        // Each move ends the small body 3 units from the block's centre, on each of its four sides
        // in turn.
        long[][] moves = {{0, -5, 0, -3}, {0, 5, 0, 3}, {5, 0, 3, 0}, {-5, 0, -3, 0}};
        for (int m = 0; m < moves.length; m++) {
            // A new world for each move, so no contact from an earlier move is found.
            CollisionWorld world = new CollisionWorld();
            Quad moving = new Quad(2 * one, one, one);
            moving.pushState(new Vector2(moves[m][0] * one, moves[m][1] * one), 0);
            moving.pushState(new Vector2(moves[m][2] * one, moves[m][3] * one), 0);
            world.addBody(fixed);
            world.addBody(moving);
            world.detectContacts();
            Contact hit = world.findContact(moving);
            assertNotNull("move " + m, hit);
            assertSame(fixed, hit.other);
            world.clearBodies();
        }
        // the engine keeps the direction it is given
        Engine engine = new Engine(one, one);
        engine.setDirection(0, one);
        assertEquals(0, engine.getHeading().x);
        assertEquals(one, engine.getHeading().y);
    }

    /** The race scene keeps its sky after a scene without one, and a part taken out by clear goes back in. */
    @Test
    public void theRaceSceneKeepsItsSkyAndTakesBackClearedParts() throws Exception {
        build("beach1", new String[] {"/car1.cfg"}, new int[] {3, 90000});
        SceneObject scene = race.renderer;
        for (int i = 0; i < 2; i++) {
            // Alternating with an empty scene makes each render of the race scene follow one
            // without a sky.
            SceneObject.engine.render(g, new SceneObject());
            SceneObject.engine.render(g, scene);
        }
        AnimatedMesh part = null;
        // The first filled slot from lowIndex; after clear, the same mesh must land in slot 0.
        for (int i = scene.lowIndex; part == null; i++) {
            part = scene.slots[i];
        }
        scene.clear();
        scene.addMesh(part);
        assertSame(part, scene.slots[0]);
    }
}
