package top.math.spline;

public class SplineMath {

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static float clamp(float x, float min, float max) {
        if (x < min) return min;
        return x > max ? max : x;
    }

    public static float interpolate(float x, int knotCount, float[] knotValues) {

        // Function assumes that knots are uniformly distributed in range 0.0..1.0
        // knotCount is the number of knots
        // knotValues is an array of knot values, indecis 0..knotCont - 1

        // Actual number of segments is equal to the number of input knots
        // minus 3 (because Catmul-Rom function is defined by control points
        // P[i], P[i+1], P[i+2], P[i+3], where each value must be provided
        // in order to calculate the interpolated value)

        int numSegments = knotCount - 3;
        // At least four knots are needed, and knotValues must hold at least knotCount entries.
        if (numSegments < 1) {
            throw new IllegalArgumentException("Too few knots in spline");
        }

        // Rescale input value x to the range 0.0 .. numSegments,
        // clamp it to 0.0..1.0 range, find the integer and fractional
        // parts of the scale input value
        float scaledInput = clamp(x, 0.0f, 1.0f) * numSegments;
        int segment = (int)scaledInput;
        int numFinalSeg = knotCount - 4;
        // At x == 1.0 scaledInput equals numSegments, which would read knotValues[knotCount].
        // Clamping moves it to the last segment with fraction 1.0. For example, with 5 knots and x
        // = 1: scaled 2, segment 1, fraction 1.
        if (segment > numFinalSeg) {
            segment = numFinalSeg;
        }
        float fraction = scaledInput - segment;

        // Naming control points 1..4 for clarity
        int k = segment;
        float p1 = knotValues[k++];
        float p2 = knotValues[k++];
        float p3 = knotValues[k++];
        float p4 = knotValues[k++];

        // Build interpolation polynomial
        float a0 = -0.5f * p1 + 1.5f * p2 - 1.5f * p3 + 0.5f * p4;
        float a1 = 1.0f * p1 - 2.5f * p2 + 2.0f * p3 - 0.5f * p4;
        float a2 = -0.5f * p1 + 0f * p2 + 0.5f * p3 + 0f * p4;
        float a3 = 0f * p1 + 1f * p2 + 0f * p3 + 0f * p4;

        // This is Horner form. It gives p2 at fraction 0 and p3 at fraction 1, so segments join.
        return ((a0 * fraction + a1) * fraction + a2) * fraction + a3;
    }

    public static int clamp(int x, int min, int max) {
        if (x < min) return min;
        return x > max ? max : x;
    }

}
