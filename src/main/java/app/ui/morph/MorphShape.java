/*
 * Builds a closed outline from four cubic segments that start at a pivot, plus two side arcs, and
 * draws a path interpolated between two such shapes. Before prepareCurves runs, callers must set
 * pivot, all three outerPoints and innerPoints[2]. prepareCurves derives the top, bottom and other
 * inner points from these, then stores them in a new ShapeState. applyMorph reads this shape's
 * state and the target's state, so prepareCurves must have run on both.
 */
package app.ui.morph;

import android.animation.FloatEvaluator;
import android.graphics.Path;
import android.graphics.RectF;

import app.graphics.MorphPoint;

/**
 * Helper to create complex shape morphing
 */
public abstract class MorphShape {

    /**
     * Start point of the outline and a base point for the reflected and shifted points in
     * prepareCurves.
     */
    public MorphPoint pivot;
    public int width;
    public int height;
    public String tag;

    /**
     * Built in the constructor from the same angle and sweep; setSide mirrors the right one's
     * start angle.
     */
    public MorphSide leftSide;
    public MorphSide rightSide;

    /**
     * Each array holds one cubic segment: two control points, then the end point. The path draws
     * them in the order top, bottom, inner, outer.
     */
    public MorphPoint[] topPoints = new MorphPoint[3];
    public MorphPoint[] bottomPoints = new MorphPoint[3];
    public MorphPoint[] innerPoints = new MorphPoint[3];
    public MorphPoint[] outerPoints = new MorphPoint[3];

    /**
     * Null until prepareCurves runs.
     */
    public ShapeState state;

    /**
     * evaluate(f, a, b) gives a + f·(b − a) without clamping, so f outside 0..1 extrapolates. It
     * is stateless, so one shared instance serves all shapes.
     */
    public static final FloatEvaluator evaluator = new FloatEvaluator();

    /**
     * One circular arc, anchored by default at x 0.33 (left) or 0.67 (right) and y 0.35 with
     * radius 0.08; copyScaled multiplies these figures by a scale.
     */
    public static class MorphSide {

        public enum Side {
            LEFT,
            RIGHT
        }

        public RectF bounds;
        public Side side;
        public MorphPoint anchor;
        public float angle;
        public float sweep;
        public float radius = 0.08f;

        /**
         * The anchor is built first because setSide writes to it, and the bounds are built before
         * updateBounds fills them.
         */
        public MorphSide(Side side, float angle, float sweep) {
            anchor = new MorphPoint();

            this.angle = angle;
            this.sweep = sweep;

            setSide(side);

            bounds = new RectF();

            updateBounds();
        }

        /**
         * Must be called again after anchor or radius changes. For example, anchor (0.33, 0.35)
         * with radius 0.08 gives the bounds 0.25, 0.27, 0.41, 0.43.
         */
        public RectF updateBounds() {
            bounds.set(anchor.x - radius, anchor.y - radius, anchor.x + radius, anchor.y + radius);
            return bounds;
        }

        /**
         * For RIGHT, the start angle becomes 180 − (angle + sweep), which mirrors the arc across a
         * vertical line. Angle 0 with sweep 90 becomes 90..180. Each RIGHT call mirrors the
         * current angle again.
         */
        public final void setSide(Side side) {
            this.side = side;
            if (MorphSide.Side.LEFT == side) {
                anchor.x = 0.33f;
            } else {
                anchor.x = 0.67f;
                angle = -(angle + sweep - 180f);
            }
            anchor.y = 0.35f;
        }

        /**
         * Only the start angle and sweep are interpolated; the arc always uses this side's bounds,
         * so anchor and radius do not morph.
         */
        public void addMorphArc(Path path, MorphSide endState, float percent) {
            path.addArc(bounds, evaluator.evaluate(percent, angle, endState.angle),
                    evaluator.evaluate(percent, sweep, endState.sweep));
        }

        /**
         * setSide first writes the default anchor and may mirror the angle, but every field it
         * touches is then overwritten from the other side. Angle and sweep are not scaled. With
         * scale 100, anchor (0.33, 0.35) becomes (33, 35) and the radius becomes 8.
         */
        public void copyScaled(MorphSide other, float scale) {
            setSide(other.side);
            angle = other.angle;
            sweep = other.sweep;
            radius = other.radius * scale;

            anchor.x = other.anchor.x * scale;
            anchor.y = other.anchor.y * scale;
            updateBounds();
        }
    }

    public MorphShape(float angle, float sweep) {
        leftSide = new MorphSide(MorphSide.Side.LEFT, angle, sweep);
        rightSide = new MorphSide(MorphSide.Side.RIGHT, angle, sweep);
    }

    /**
     * Writes into the caller's result and returns it, so prepareCurves passes a new MorphPoint
     * each time to keep the array entries separate objects.
     */
    public static MorphPoint reflectPoint(MorphPoint p1, MorphPoint p2, MorphPoint result) {
        float m = 1;
        float d = (float) Math.sqrt(
                (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
        if (d < 0) {
            m = -1;
        }

        result.x = (p1.x - p2.x) * m + p2.x;
        result.y = (p1.y - p2.y) * m + p2.y;

        return result;
    }

    /**
     * Always returns a new point and leaves the given point as it was; targetX serves as the x of
     * the second point.
     */
    public final MorphPoint shiftPoint(float targetX, MorphPoint point) {
        float m = 1;
        float x2 = targetX;
        float y2 = point.y;
        MorphPoint result = new MorphPoint();

        float d = (float) Math.sqrt((point.x - x2) * (point.x - x2) + (point.y - y2) * (point.y - y2));
        if (d < 0) {
            m = -1;
        }

        result.x = (point.x - x2) * m + x2;
        result.y = (point.y - y2) * m + y2;

        return result;
    }

    /**
     * Negative angles recurse after adding 360, and angles of 360 or more wrap by remainder. -30
     * gives 330, -400 gives -40 and then 320, and 725 gives 5. NaN fails both tests and is
     * returned as is.
     */
    public static float normalizeAngle(float angle) {
        if (angle < 0) {
            return normalizeAngle(angle + 360);
        } else if (angle >= 360) {
            return angle % 360;
        } else {
            return angle;
        }
    }

    /**
     * On a canvas where y grows downward, larger angles turn clockwise: p0 (0, 0) at 90° with
     * radius 10 gives about (0, 10).
     */
    public static MorphPoint polarPoint(MorphPoint p0, float angleInDegrees, float radius) {
        double angleInRadians = Math.toRadians(angleInDegrees);
        double ex = p0.x + radius * Math.cos(angleInRadians);
        double ey = p0.y + radius * Math.sin(angleInRadians);
        return new MorphPoint(((float) ex), (float) ey);
    }

    // mirrors both points across centerY and swaps their y coordinates
    public final void swapMirroredY(float centerY, MorphPoint first, MorphPoint second) {
        // The offset is taken before first.y is overwritten. With centerY 10, first.y 4 and
        // second.y 18, first.y becomes 2 and second.y becomes 16.
        float offset = centerY - first.y;
        first.y = centerY - (second.y - centerY);
        second.y = centerY + offset;
    }

    public final void swapX(MorphPoint first, MorphPoint second) {
        float x = first.x;
        first.x = second.x;
        second.x = x;
    }

    /**
     * Clears the caller's path and rebuilds it. A percentage of 0 draws this shape's state and 1
     * draws the target's. Three point objects are reused for all segments, which works because
     * each cubicTo reads their values before the next segment overwrites them.
     */
    public void applyMorph(MorphShape shape, Path path, float percentage) {
        ShapeState start = state;
        ShapeState end = shape.state;
        float targetX;
        float targetY;

        path.reset();
        targetX = evaluator.evaluate(percentage, start.center.x, end.center.x);
        targetY = evaluator.evaluate(percentage, start.center.y, end.center.y);
        // Each cubicTo starts where the previous one ended, so the outline runs center, first,
        // second, third, fourth.
        path.moveTo(targetX, targetY);

        targetX = evaluator.evaluate(percentage, start.firstCurves[0].x, end.firstCurves[0].x);
        targetY = evaluator.evaluate(percentage, start.firstCurves[0].y, end.firstCurves[0].y);
        MorphPoint controlPoint1 = new MorphPoint(targetX, targetY);

        targetX = evaluator.evaluate(percentage, start.firstCurves[1].x, end.firstCurves[1].x);
        targetY = evaluator.evaluate(percentage, start.firstCurves[1].y, end.firstCurves[1].y);
        MorphPoint controlPoint2 = new MorphPoint(targetX, targetY);

        targetX = evaluator.evaluate(percentage, start.firstCurves[2].x, end.firstCurves[2].x);
        targetY = evaluator.evaluate(percentage, start.firstCurves[2].y, end.firstCurves[2].y);
        MorphPoint endPoint = new MorphPoint(targetX, targetY);

        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);


        targetX = evaluator.evaluate(percentage, start.secondCurves[0].x, end.secondCurves[0].x);
        targetY = evaluator.evaluate(percentage, start.secondCurves[0].y, end.secondCurves[0].y);
        controlPoint1.x = targetX;
        controlPoint1.y = targetY;

        targetX = evaluator.evaluate(percentage, start.secondCurves[1].x, end.secondCurves[1].x);
        targetY = evaluator.evaluate(percentage, start.secondCurves[1].y, end.secondCurves[1].y);
        controlPoint2.x = targetX;
        controlPoint2.y = targetY;

        targetX = evaluator.evaluate(percentage, start.secondCurves[2].x, end.secondCurves[2].x);
        targetY = evaluator.evaluate(percentage, start.secondCurves[2].y, end.secondCurves[2].y);
        endPoint.x = targetX;
        endPoint.y = targetY;

        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);

        targetX = evaluator.evaluate(percentage, start.thirdCurves[0].x, end.thirdCurves[0].x);
        targetY = evaluator.evaluate(percentage, start.thirdCurves[0].y, end.thirdCurves[0].y);
        controlPoint1.x = targetX;
        controlPoint1.y = targetY;

        targetX = evaluator.evaluate(percentage, start.thirdCurves[1].x, end.thirdCurves[1].x);
        targetY = evaluator.evaluate(percentage, start.thirdCurves[1].y, end.thirdCurves[1].y);
        controlPoint2.x = targetX;
        controlPoint2.y = targetY;

        targetX = evaluator.evaluate(percentage, start.thirdCurves[2].x, end.thirdCurves[2].x);
        targetY = evaluator.evaluate(percentage, start.thirdCurves[2].y, end.thirdCurves[2].y);
        endPoint.x = targetX;
        endPoint.y = targetY;

        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);

        targetX = evaluator.evaluate(percentage, start.fourthCurves[0].x, end.fourthCurves[0].x);
        targetY = evaluator.evaluate(percentage, start.fourthCurves[0].y, end.fourthCurves[0].y);
        controlPoint1.x = targetX;
        controlPoint1.y = targetY;

        targetX = evaluator.evaluate(percentage, start.fourthCurves[1].x, end.fourthCurves[1].x);
        targetY = evaluator.evaluate(percentage, start.fourthCurves[1].y, end.fourthCurves[1].y);
        controlPoint2.x = targetX;
        controlPoint2.y = targetY;

        targetX = evaluator.evaluate(percentage, start.fourthCurves[2].x, end.fourthCurves[2].x);
        targetY = evaluator.evaluate(percentage, start.fourthCurves[2].y, end.fourthCurves[2].y);
        endPoint.x = targetX;
        endPoint.y = targetY;

        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);

        // Closing adds a straight line from the fourth segment's end back to the center.
        path.close();

        // Path.addArc starts a new contour for each arc, so the arcs are not joined to the outline
        // or to each other.
        start.leftSide.addMorphArc(path, end.leftSide, percentage);
        start.rightSide.addMorphArc(path, end.rightSide, percentage);
    }


    /**
     * Order matters: topPoints[0] must exist before topPoints[1] reads it, and innerPoints[1]
     * before innerPoints[0]. The modifier is the target x passed to every shiftPoint call. The
     * state is built last, so it sees every derived point.
     */
    public final void prepareCurves(float modifier) {
        topPoints[0] = reflectPoint(outerPoints[1], pivot, new MorphPoint());
        topPoints[1] = shiftPoint(modifier, topPoints[0]);
        topPoints[2] = shiftPoint(modifier, pivot);

        bottomPoints[0] = shiftPoint(modifier, outerPoints[1]);
        bottomPoints[1] = shiftPoint(modifier, outerPoints[0]);
        bottomPoints[2] = shiftPoint(modifier, innerPoints[2]);

        innerPoints[1] = reflectPoint(outerPoints[0], innerPoints[2], new MorphPoint());
        innerPoints[0] = shiftPoint(modifier, innerPoints[1]);

        state = new ShapeState(this);
    }

    /**
     * Holds the points and sides that applyMorph interpolates; its private constructor is used by
     * prepareCurves.
     */
    public static class ShapeState {

        public MorphPoint[] firstCurves = new MorphPoint[3];
        public MorphPoint[] secondCurves = new MorphPoint[3];
        public MorphPoint[] thirdCurves = new MorphPoint[3];
        public MorphPoint[] fourthCurves = new MorphPoint[3];

        public MorphPoint center;

        public MorphSide leftSide;
        public MorphSide rightSide;

        /**
         * The arrays are filled with new MorphPoint objects rather than the shape's own array
         * entries. fourthCurves comes from outerPoints, firstCurves from topPoints, secondCurves
         * from bottomPoints and thirdCurves from innerPoints.
         */
        private ShapeState(MorphShape shape) {
            center = new MorphPoint(shape.pivot);
            for (int i = 0; i < 3; i++) {
                fourthCurves[i] = new MorphPoint(shape.outerPoints[i]);
                firstCurves[i] = new MorphPoint(shape.topPoints[i]);
                secondCurves[i] = new MorphPoint(shape.bottomPoints[i]);
                thirdCurves[i] = new MorphPoint(shape.innerPoints[i]);
            }

            leftSide = new MorphSide(shape.leftSide.side, shape.leftSide.angle, shape.leftSide.sweep);
            rightSide = new MorphSide(shape.rightSide.side, shape.rightSide.angle, shape.rightSide.sweep);
            // The new sides mirrored the right angle again and took the default anchor and radius,
            // so each copies its shape's side as it stands.
            leftSide.copyScaled(shape.leftSide, 1f);
            rightSide.copyScaled(shape.rightSide, 1f);
        }
    }
}
