package app.graphics;

/**
 * A mutable point with float coordinates, used by MorphShape for control and end points.
 */
public class MorphPoint {
    public float x;
    public float y;

    public MorphPoint() {
    }

    public MorphPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public MorphPoint(MorphPoint other) {
        this.x = other.x;
        this.y = other.y;
    }
}
