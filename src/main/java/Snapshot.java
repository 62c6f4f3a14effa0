/**
 * Holds state for one time sample; the world argument is not kept.
 */
public final class Snapshot {

    public long time;
    public Quad startPoint;
    public Quad endPoint;
    public Vector2 leftBuf;
    public Vector2 rightBuf;
    public boolean ready;

    public Snapshot(CollisionWorld collisionWorld) {
        time = 0L;
        startPoint = null;
        endPoint = null;
        leftBuf = new Vector2();
        rightBuf = new Vector2();
        ready = false;
    }
}
