/**
 * One contact found by CollisionWorld; the world argument is not kept.
 */
public final class Contact {

    public long time;
    public Quad body;
    public Quad other;
    public Vector2 localPoint;
    public Vector2 push;
    public boolean ready;

    public Contact(CollisionWorld collisionWorld) {
        time = 0L;
        body = null;
        other = null;
        // Each contact owns its vectors, so filling one contact never changes another's.
        localPoint = new Vector2();
        push = new Vector2();
        ready = false;
    }
}
