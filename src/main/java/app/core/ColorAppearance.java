/*
 * Builds one shared set of viewing conditions for colour appearance maths, computed once in the
 * static initializer. It starts from a white point and a background luminance, converts the white
 * into cone-like RGB with a 3×3 matrix, and derives adaptation and compression factors from those.
 * The result is stored in DEFAULT. The constructor only stores the values it is given, so other
 * conditions can be built by passing precomputed numbers.
 */
package app.core;

// Precomputed viewing parameters for colour appearance calculations.
public final class ColorAppearance {
    public static final ColorAppearance DEFAULT;
    public final float aw;
    public final float c;
    public final float fl;
    public final float flRoot;
    public final float n;
    public final float nbb;
    public final float nc;
    public final float ncb;
    public final float[] rgbD;
    public final float z;

    static {
        // androidx.core's CamUtils (package-private there) supplies the D65 white point, the XYZ to
        // CAM16 RGB matrix and yFromLStar(50) = 18.418652, the background luminance used below.
        float[] white = {95.047f, 100.0f, 108.883f};
        float adaptingLuminance = (float) ((18.418652f * 63.66197723675813d) / 100.0d);
        float[][] matrix = {{0.401288f, 0.650173f, -0.051461f}, {-0.250268f, 1.204414f, 0.045854f}, {-0.002079f, 0.048952f, 0.953127f}};
        // The white point's red, green and blue responses (rW, gW, bW) are the matrix rows dotted
        // with the white XYZ. Later steps divide by them, so they must stay non-zero.
        float redStart = matrix[0][0] * white[0];
        float whiteY = white[1];
        float redPartial = (matrix[0][1] * whiteY) + redStart;
        float whiteZ = white[2];
        float rW = (matrix[0][2] * whiteZ) + redPartial;
        float gW = (matrix[1][0] * white[0]) + (matrix[1][1] * whiteY) + (matrix[1][2] * whiteZ);
        float bW = (matrix[2][0] * white[0]) + (matrix[2][1] * whiteY) + (matrix[2][2] * whiteZ);
        // The condition compares two constants and is always true, so surroundFactor is always
        // 0.69.
        float surroundFactor = 1.0f >= 0.9d ? 0.69f : 0.655f;
        // Degree of adaptation. With adaptingLuminance ≈ 11.73, exp(-0.584) ≈ 0.558, and 1 - 0.558
        // × 0.2778 gives about 0.845.
        float degree = (1.0f - (((float) Math.exp(((-adaptingLuminance) - 42.0f) / 92.0f)) * 0.2777778f)) * 1.0f;
        if (degree > 1.0f) {
            degree = 1.0f;
        } else if (degree < 0.0f) {
            degree = 0.0f;
        }
        // Each channel gain mixes full adaptation (100 / channel white) with none (1) by degree.
        // At degree 0 every gain is 1.
        float rD = ((((100.0f / rW) * degree) + 1.0f) - degree);
        float gD = ((((100.0f / gW) * degree) + 1.0f) - degree);
        float bD = ((((100.0f / bW) * degree) + 1.0f) - degree);
        float[] rgbD = {rD, gD, bD};
        float k = 1.0f / ((adaptingLuminance * 5.0f) + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        // Here k ≈ 1/59.6, so k4 is about 8e-8 and the first term vanishes. fl therefore comes out
        // near 0.1 × cbrt(58.6) ≈ 0.389.
        float fl = (k4 * adaptingLuminance) + (k4F * 0.1f * k4F * ((float) Math.cbrt(adaptingLuminance * 5.0d)));
        // With a white Y of 100 this gives n ≈ 0.184, so z ≈ 1.909 and nbb ≈ 0.725 / 0.713 ≈
        // 1.017.
        float n = 18.418652f / whiteY;
        float z = ((float) Math.sqrt(n)) + 1.48f;
        float nbb = 0.725f / ((float) Math.pow(n, 0.2d));
        float[] rgbAFactors = {(float) Math.pow(((rgbD[0] * fl) * rW) / 100.0d, 0.42d), (float) Math.pow(((rgbD[1] * fl) * gW) / 100.0d, 0.42d), (float) Math.pow(((rgbD[2] * fl) * bW) / 100.0d, 0.42d)};
        // Compresses each adapted white channel with x × 400 / (x + 27.13), which stays below 400
        // for any positive x.
        float[] rgbA = {(rgbAFactors[0] * 400.0f) / (rgbAFactors[0] + 27.13f), (rgbAFactors[1] * 400.0f) / (rgbAFactors[1] + 27.13f), (rgbAFactors[2] * 400.0f) / (rgbAFactors[2] + 27.13f)};
        float aw = ((rgbA[2] * 0.05f) + ((rgbA[0] * 2.0f) + rgbA[1])) * nbb;
        // nbb is passed for both nbb and ncb, nc is 1.0, and flRoot is fl to the quarter power.
        DEFAULT = new ColorAppearance(n, aw, nbb, nbb, surroundFactor, 1.0f, rgbD, fl, (float) Math.pow(fl, 0.25d), z);
    }

    public ColorAppearance(float n, float aw, float nbb, float ncb, float c, float nc, float[] rgbD, float fl, float flRoot, float z) {
        this.n = n;
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.c = c;
        this.nc = nc;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
    }
}
