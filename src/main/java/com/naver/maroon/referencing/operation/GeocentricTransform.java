/*
 * Holds a, e² and whether heights are present. The forward direction uses closed formulas. inverse
 * returns an anonymous transform that shares these fields, iterates on the latitude, and gives
 * this object back as its own inverse. Points are packed one after another: 2 or 3 values per
 * point on the geographic side and 3 on the geocentric side.
 */
package com.naver.maroon.referencing.operation;

import java.io.Serializable;

/**
 * Converts longitude, latitude (degrees) and, with hasHeight, ellipsoidal height (metres) to
 * geocentric X, Y, Z (metres) on an ellipsoid. Without a height the points lie on the ellipsoid.
 */
public class GeocentricTransform extends MathTransform implements Serializable {

    private static final long serialVersionUID = 6290479264880441424L;

    private final double fSemiMajor;
    private final double fE2;
    private final boolean fHasHeight;

    public GeocentricTransform(double semiMajor, double semiMinor, boolean hasHeight) {
        fSemiMajor = semiMajor;
        // e² = 1 − b²/a², about 0.00669438 for WGS 84. With b = a it is 0, which gives a sphere.
        fE2 = 1 - (semiMinor * semiMinor) / (semiMajor * semiMajor);
        fHasHeight = hasHeight;
    }

    @Override
    public int getSourceDimensions() {
        return fHasHeight ? 3 : 2;
    }

    @Override
    public int getTargetDimensions() {
        return 3;
    }

    @Override
    public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
        int srcDim = getSourceDimensions();
        for (int i = 0; i < numPts; i++) {
            int s = srcOff + i * srcDim;
            // The source order is longitude first, then latitude.
            double lambda = Math.toRadians(srcPts[s]);
            double phi = Math.toRadians(srcPts[s + 1]);
            double h = fHasHeight ? srcPts[s + 2] : 0;
            double sinPhi = Math.sin(phi);
            // ν is the prime-vertical radius of curvature. It equals a at the equator and a/√(1 −
            // e²) at the poles.
            double nu = fSemiMajor / Math.sqrt(1 - fE2 * sinPhi * sinPhi);
            double p = (nu + h) * Math.cos(phi);
            int d = dstOff + i * 3;
            dstPts[d] = p * Math.cos(lambda);
            dstPts[d + 1] = p * Math.sin(lambda);
            // Z uses (1 − e²)ν, which comes to b at a pole. For example, longitude 0, latitude 0
            // and height 0 give (6378137, 0, 0) on WGS 84.
            dstPts[d + 2] = ((1 - fE2) * nu + h) * sinPhi;
        }
    }

    /**
     * Geocentric X, Y, Z back to longitude, latitude (and height), iterating on the latitude.
     */
    @Override
    public MathTransform inverse() {
        return new MathTransform() {

            private static final long serialVersionUID = 1856358101298123401L;

            @Override
            public int getSourceDimensions() {
                return 3;
            }

            @Override
            public int getTargetDimensions() {
                return fHasHeight ? 3 : 2;
            }

            @Override
            public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff,
                    int numPts) {
                int dstDim = getTargetDimensions();
                for (int i = 0; i < numPts; i++) {
                    int s = srcOff + i * 3;
                    double x = srcPts[s];
                    double y = srcPts[s + 1];
                    double z = srcPts[s + 2];
                    // On the polar axis p is 0, so the longitude comes out as atan2(0, 0) and the
                    // latitude as ±90°.
                    double p = Math.hypot(x, y);
                    double lambda = Math.atan2(y, x);
                    // This start is exact for a point on the ellipsoid, since there z/p = (1 −
                    // e²)·tan φ.
                    double phi = Math.atan2(z, p * (1 - fE2));
                    double h = 0;
                    // At most 20 passes are made, stopping once the latitude moves by less than
                    // 1e-14 rad. If it never settles, the last value is used.
                    for (int k = 0; k < 20; k++) {
                        double sinPhi = Math.sin(phi);
                        double nu = fSemiMajor / Math.sqrt(1 - fE2 * sinPhi * sinPhi);
                        // h = p·cos φ + z·sin φ − a²/ν. The next latitude then solves tan φ = z /
                        // (p(1 − e²ν/(ν + h))).
                        h = p * Math.cos(phi) + z * sinPhi - fSemiMajor * fSemiMajor / nu;
                        double next = Math.atan2(z, p * (1 - fE2 * nu / (nu + h)));
                        if (Math.abs(next - phi) < 1e-14) {
                            phi = next;
                            break;
                        }
                        phi = next;
                    }
                    int d = dstOff + i * dstDim;
                    dstPts[d] = Math.toDegrees(lambda);
                    dstPts[d + 1] = Math.toDegrees(phi);
                    // The height is always computed but written only when hasHeight is set, so the
                    // output stride is 2 or 3 to match getTargetDimensions.
                    if (fHasHeight) {
                        dstPts[d + 2] = h;
                    }
                }
            }

            @Override
            public MathTransform inverse() {
                return GeocentricTransform.this;
            }
        };
    }
}
