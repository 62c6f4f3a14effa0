import javax.microedition.lcdui.Graphics;

/**
 * The race session that RallyScreen shows as its race view and that Car, Car2 and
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
    public long airGravityScale = 0x100000;
    public boolean airborneEnabled;
    public long viewStart;
    public long viewEnd;
    public long followRate;
    public long sideFollowRate;
    public int timer;
    public Segment segment = new Segment();
    public int penalty;
    public int bet;

    // car carousel
    public Item[] items;

    public CarState(TextLayout itemsStyle, TextLayout titleStyle) {
        this.itemsStyle = itemsStyle;
        this.titleStyle = titleStyle;
    }

    public CarState(String[] carNames, int x, int y, int h, int w, int camX, int camY, int camZ, int count) {
    }

    public CarState(String trackId, String modelSuffix, int x, int y, int h, int w, int camX, int camY, int camZ) {
    }

    public void update(TimeMenu cfg, int progress, int w, int h) {
    }

    public void draw(Graphics g, int keyStates) {
    }

    public void setActive(boolean paused) {
    }

    public void release() {
    }

    public void adjust(int time) {
    }

    public void register(Frame entity) {
    }

    public void selectItem(int i) {
    }

    public void reset() {
    }
}
