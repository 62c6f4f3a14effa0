import javax.microedition.lcdui.Graphics;

/**
 * The race session that RallyScreen shows as its race view and that Car, Prop and
 * MotionController reach as CarState.current; also the 3-D car carousel and track preview of
 * the select screens.
 */
public final class CarState {

    /** One model of the car carousel; transform keeps its rotation across a rebuild. */
    public static final class Item {
        public Transform2 transform;
    }

    /** A stretch of track distances, start and end. */
    public static final class Segment {
        public long startPoint;
        public long endPoint;
    }

    static int screenWidth;
    static int screenHeight;
    public static CarState current;

    // race session
    public TextLayout itemsStyle;
    public TextLayout titleStyle;
    public boolean finished;
    public int phase;
    public SceneObject renderer;
    public CollisionWorld collisionWorld;
    public RoadTrack track;
    public Car playerCar;
    public Car[] cars;
    public int carCount;
    public int playerIndex;
    /**
     * 0x100000 is 1.0 in the 20.20 fixed point used throughout.
     */
    public long airGravityScale = 0x100000;
    public boolean airborneEnabled;
    public long viewStart;
    public long viewEnd;
    public long followRate;
    public long sideFollowRate;
    public int timer;
    /**
     * The player car's move this tick, from its last to its current track position; Prop gates
     * test their own position against it.
     */
    public Segment segment = new Segment();
    /**
     * While this is nonzero, gates add no checkpoint bonus.
     */
    public int penalty;
    public int checkpointBonus;
    private RaceConfig config;
    private Controller controller;
    private Minimap minimap;
    private Frame[] props = new Frame[8];
    private int propCount;
    private int laps;
    private int raceTime;
    private int timeLimit;
    private long lastTick;
    private boolean paused;

    // car carousel and track preview (the 3-D views of the select screens)
    public Item[] items;
    private SceneObject view;
    private AnimatedMesh[] models;
    private int shown;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /**
     * The race view: view stays null, which is what makes draw run the race.
     */
    public CarState(TextLayout itemsStyle, TextLayout titleStyle) {
        this.itemsStyle = itemsStyle;
        this.titleStyle = titleStyle;
    }

    /** The car carousel: the body model of each car's cfg, one shown at a time. */
    public CarState(String[] carNames, int x, int y, int h, int w, int camX, int camY, int camZ, int count) {
        setView(x, y, h, w, camX, camY, camZ);
        items = new Item[count];
        models = new AnimatedMesh[count];
        for (int i = 0; i < count; i++) {
            BinaryPropertyTable cfg = new BinaryPropertyTable("/" + carNames[i] + ".cfg");
            models[i] = new AnimatedMesh(cfg.getString("bodymod"), cfg.getString("bodytxt"));
            items[i] = new Item();
            items[i].transform = new Transform2();
        }
        // Only one model is in the scene at a time, so count must be at least 1.
        view.addMesh(models[0]);
    }

    /** The track preview: the model "/<trackId>" in the texture "/<textureName>". */
    public CarState(String trackId, String textureName, int x, int y, int h, int w, int camX, int camY, int camZ) {
        setView(x, y, h, w, camX, camY, camZ);
        models = new AnimatedMesh[] {new AnimatedMesh("/" + trackId, "/" + textureName)};
        view.addMesh(models[0]);
    }

    /** A scene of its own whose camera stands at camX, camY, camZ and looks at the origin. */
    private void setView(int x, int y, int h, int w, int camX, int camY, int camZ) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
        view = new SceneObject();
        view.position.setPosition((long) camX << 20, (long) camY << 20, (long) camZ << 20);
        view.position.aimAt(0, 0, 0);
    }

    /**
     * Builds the race over the ten loading frames (progress 10..100). The scene and
     * CarState.current come first, because every Car and Prop reads them when it is built.
     */
    public void build(RaceConfig cfg, int progress, int w, int h) {
        // Steps must run in increasing order, each using what the earlier ones built; a value
        // without a case does nothing.
        switch (progress) {
        case 10:
            config = cfg;
            // raceParams holds the lap count (0 for endurance), the time limit in ms, then the
            // opponent triples from index 2.
            laps = cfg.raceParams[0];
            timeLimit = cfg.raceParams[1];
            current = this;
            renderer = new SceneObject();
            track = new RoadTrack();
            track.applySettings(renderer, cfg.configTable);
            break;
        case 20:
            track.loadLines(cfg.levelTable);
            track.loadSurfaces(cfg.levelTable);
            track.buildSections(track.roadWidth);
            break;
        case 30:
            // the tiles register their props here
            collisionWorld = new CollisionWorld();
            track.loadConfig(cfg.levelTable);
            break;
        case 40:
            // Every slot from 1 to carCount - 1 must be filled at step 50, because the tick uses
            // each cars[i] unchecked.
            carCount = cfg.carConfigs.length;
            cars = new Car[carCount];
            controller = new Controller();
            playerCar = cars[0] = new Car(track, cfg.carConfigs[0], controller, null, 0);
            break;
        case 50:
            // one triple per opponent: car slot, skill, random lane factor
            for (int i = 2; i + 2 < cfg.raceParams.length; i += 3) {
                Car car = new Car(track, cfg.carConfigs[cfg.raceParams[i]], null, null, 1);
                car.setTopSpeedIndex(cfg.raceParams[i + 1]);
                car.setDamping(cfg.raceParams[i + 2]);
                cars[cfg.raceParams[i]] = car;
            }
            break;
        case 60:
            // the player starts last, the opponents in slot order ahead of it
            for (int i = 0; i < carCount; i++) {
                // With four cars the player takes grid slot 3, and cars 1, 2 and 3 take slots 0, 1
                // and 2.
                placeOnGrid(cars[i], i == 0 ? carCount - 1 : i - 1);
            }
            break;
        case 70:
            MotionController camera = renderer.position;
            camera.setFrame(playerCar, -140L << 20, 50L << 20, 0, 1);
            camera.setFrame(playerCar, 140L << 20, 20L << 20, 0, 0);
            camera.setMode(0);
            followRate = 4L << 20;
            sideFollowRate = 2L << 20;
            camera.update(1L << 20);
            camera.update(1L << 20);
            break;
        case 80:
            minimap = new Minimap(track.trackPoints, this, w - 52, h - 52, 48, 48, cfg.trackIndex);
            break;
        case 100:
            timer = 3000;
            phase = 1;
            break;
        }
    }

    /** Puts a car on grid slot n: two columns, 8 m apart, behind the start line. */
    private void placeOnGrid(Car car, int n) {
        // Each slot is 160 units (8 m at the 20 units per metre that finish uses) behind the last:
        // n 0 at -160, n 1 at -320. Even n sits 60 units to one side, odd n to the other.
        long d = -(long) (n + 1) * (160L << 20);
        int seg = track.findSegment(d, 0);
        Frame slot = new Frame();
        slot.location.set(track.offsetPoint(d, (n & 1) == 0 ? 60L << 20 : -60L << 20, seg));
        Vector3 dir = track.segmentVector(d, seg);
        slot.orient(0, FixedMath.atan2(dir.z, dir.x), 0);
        car.loadState(slot);
        // behind the line the first crossing starts lap 1
        car.lap = -1;
        car.updatePose(1, false);
    }

    public void draw(Graphics g, int keyStates) {
        if (view != null) {
            drawView(g, keyStates);
            return;
        }
        if (!paused) {
            tick(keyStates);
        }
        renderer.draw(g);
        drawHud(g);
    }

    /** One race step, in the order the cars, the collision world and the camera need. */
    private void tick(int keyStates) {
        long now = System.currentTimeMillis();
        // the first frame after loading or a pause moves nothing; longer frames are cut to 0.1 s
        int ms = lastTick == 0 ? 0 : (int) Math.min(now - lastTick, 100);
        lastTick = now;
        // dt is seconds in 20.20 and never 0: 16 ms gives 16777, and 0 ms gives 1.
        long dt = Math.max(1, ((long) ms << 20) / 1000);
        SceneObject.frameTime = dt;
        controller.keys = keyStates;
        // This runs before the cars move, so Car.physicsEnabled turns on in the frame that reaches
        // GO.
        countdown(ms);
        for (int i = 0; i < carCount; i++) {
            cars[i].tick(dt);
        }
        for (int i = 0; i < carCount; i++) {
            countLap(cars[i]);
        }
        rankCars();
        // Set after the cars move and before the props tick, so gates see this frame's step.
        segment.startPoint = playerCar.lastTrackPos;
        segment.endPoint = playerCar.trackPos;
        // Contacts are found with every car at its new position, then resolved.
        collisionWorld.detectContacts();
        for (int i = 0; i < carCount; i++) {
            cars[i].resolveCollision(dt);
        }
        MotionController camera = renderer.position;
        for (int i = 0; i < carCount; i++) {
            cars[i].updateVisibility(camera, dt);
            cars[i].updatePose(dt, false);
        }
        for (int i = 0; i < propCount; i++) {
            props[i].updateVisibility(camera, 3000L << 20);
            props[i].tick(dt);
        }
        camera.update(dt);
        camera.clampOffset();
        // The window starts 400 units behind the camera and ends at most 3000 ahead. The end is
        // capped at halfLength - 400 so the span never exceeds halfLength: with halfLength 2000 it
        // reaches 1600 ahead.
        viewStart = camera.trackDistance - (400L << 20);
        viewEnd = camera.trackDistance + Math.min(3000L << 20, track.halfLength - (400L << 20));
        long x = camera.location.x;
        long z = camera.location.z;
        track.refreshArea(renderer, x - (1000L << 20), z - (1000L << 20), x + (1000L << 20), z + (1000L << 20));
        // a lap race ends when the player completes its laps, endurance (laps 0) when its clock runs out
        if (laps > 0 ? playerCar.lap >= laps : raceTime >= timeLimit) {
            finish();
        }
    }

    /** 3, 2, 1 with a ring each, then GO: the cars are let loose and the race clock runs. */
    private void countdown(int ms) {
        if (timer <= 0) {
            raceTime += ms;
            return;
        }
        if (timer == 3000) {
            AudioPlayer.playMidi("start_ring1.mid", "audio/midi", false);
        }
        // Seconds rounded up: 2500 ms shows 3. A ring plays when this drops, as from 3 to 2 when
        // the timer goes from 2001 to 2000 ms.
        int second = (timer + 999) / 1000;
        timer -= ms;
        if (timer <= 0) {
            AudioPlayer.playMidi("start_ring2.mid", "audio/midi", false);
            Car.physicsEnabled = true;
        } else if ((timer + 999) / 1000 < second) {
            AudioPlayer.playMidi("start_ring1.mid", "audio/midi", false);
        }
    }

    /** Across the start line (distance 0) forward a lap is added, backward one is taken off. */
    private void countLap(Car car) {
        // A jump of more than halfLength in one step means the position wrapped at the start line:
        // with halfLength 2000, 3990 to 10 is a forward crossing.
        if (car.lastTrackPos - car.trackPos > track.halfLength) {
            car.lap++;
            // Laps start at -1, so the first crossing only brings them to 0; the end time of lap n
            // goes to index n - 1.
            if (car == playerCar && car.lap > 0) {
                config.lapEndTimes[car.lap - 1] = raceTime;
            }
        } else if (car.trackPos - car.lastTrackPos > track.halfLength) {
            car.lap--;
        }
    }

    private long progress(Car car) {
        // Continuous across the start line, since lap changes exactly when trackPos wraps.
        return car.lap * track.totalLength + car.trackPos;
    }

    /** Rank 1 is the car farthest along; the rival is the car right ahead. */
    private void rankCars() {
        // Ties go to the lower slot, so ranks are exactly 1 to carCount with no repeats, which
        // lets finish fill each standings row once. The rival is the least advanced of the cars
        // ahead.
        for (int i = 0; i < carCount; i++) {
            long p = progress(cars[i]);
            Car ahead = null;
            int rank = 1;
            for (int j = 0; j < carCount; j++) {
                long q = progress(cars[j]);
                if (q > p || (q == p && j < i)) {
                    rank++;
                    if (ahead == null || q < progress(ahead)) {
                        ahead = cars[j];
                    }
                }
            }
            cars[i].rank = rank;
            cars[i].rival = ahead;
        }
    }

    /** Writes the results where RallyScreen reads them and ends the race. */
    private void finish() {
        int[][] standings = new int[carCount][2];
        for (int i = 0; i < carCount; i++) {
            standings[cars[i].rank - 1][0] = i;
            // distance from the start line in metres
            standings[cars[i].rank - 1][1] = (int) ((progress(cars[i]) / 20) >> 20);
        }
        config.standings = standings;
        config.finishTime = raceTime;
        playerCar.finished = true;
        Car.physicsEnabled = false;
        finished = true;
        phase = 2;
    }

    private void drawHud(Graphics g) {
        int lap = Math.max(1, Math.min(playerCar.lap + 1, laps));
        titleStyle.drawAligned(g, 4, 4, laps > 0 ? Strings.lapLabel : Strings.distanceLabel, 0);
        itemsStyle.drawAligned(g, 4, 4 + titleStyle.lineHeight(), laps > 0 ? lap + "/" + laps : (progress(playerCar) / 20 >> 20) + "M", 0);
        titleStyle.drawAligned(g, screenWidth / 2, 4, Strings.positionLabel, 1);
        itemsStyle.drawAligned(g, screenWidth / 2, 4 + titleStyle.lineHeight(), playerCar.rank + "/" + carCount, 1);
        titleStyle.drawAligned(g, screenWidth - 4, 4, Strings.timeLabel, 4);
        // An endurance race shows the time left, floored at 0.
        itemsStyle.drawAligned(g, screenWidth - 4, 4 + titleStyle.lineHeight(), config.formatTime(laps > 0 ? raceTime : Math.max(0, timeLimit - raceTime)), 4);
        minimap.paint(g);
        if (timer > 0) {
            itemsStyle.drawAligned(g, screenWidth / 2, screenHeight / 2, "" + (timer + 999) / 1000, 1 | 0x400);
        }
    }

    /** true freezes the race, false resumes it; the frame after either moves nothing. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        lastTick = 0;
    }

    /** Frees what the race built. */
    public void release() {
        for (int i = 0; i < carCount; i++) {
            cars[i].removeModels();
        }
        Effect.clearAll();
        AnimatedMesh.clearCache();
        renderer = null;
        track = null;
        collisionWorld = null;
        cars = null;
        carCount = 0;
        playerCar = null;
        minimap = null;
        props = null;
        propCount = 0;
        Car.physicsEnabled = false;
        current = null;
    }

    /** A checkpoint bonus from a Prop gate, in ms; only an endurance race has a clock to add it to. */
    public void addTime(int time) {
        timeLimit += time;
    }

    /** A prop that is stepped every tick. */
    public void addProp(Frame entity) {
        if (propCount == props.length) {
            Frame[] grown = new Frame[propCount * 2];
            System.arraycopy(props, 0, grown, 0, propCount);
            props = grown;
        }
        props[propCount++] = entity;
    }

    /** Shows car i in place of the one shown. */
    public void selectItem(int i) {
        if (i != shown) {
            view.removeMesh(models[shown]);
            view.addMesh(models[i]);
            shown = i;
        }
    }

    /**
     * The shown car starts turning again from its first angle. Its turned transform is not
     * changed, so RallyScreen's stored copy (selectedCarInfo) keeps the angle for a rebuild.
     */
    public void reset() {
        items[shown].transform = new Transform2();
    }

    /** Draws the model into the viewport only; a carousel car turns 3 degrees a frame. */
    private void drawView(Graphics g, int keyStates) {
        if (items != null) {
            // 54903 is 3 degrees in 20.20 radians (0.05236 × 1048576); the track preview has no
            // items and does not turn.
            items[shown].transform.rotatePitch(54903);
            models[shown].renderState = items[shown].transform;
        }
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        view.draw(g);
    }
}
