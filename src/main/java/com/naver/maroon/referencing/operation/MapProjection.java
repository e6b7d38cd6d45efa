package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * Base of the projections: longitude and latitude in degrees go in, easting and northing in
 * metres come out. Subclasses work in radians, with the longitude counted from the central
 * meridian, and add the false origin themselves.
 */
abstract class MapProjection extends MathTransform implements Serializable {

    private static final long serialVersionUID = 4925106418853839287L;

    protected final double fSemiMajor;
    protected final double fE;
    protected final double fE2;
    protected final double fCentralMeridian;
    protected final double fFalseEasting;
    protected final double fFalseNorthing;

    protected MapProjection(ParameterValueGroup parameters) {
        fSemiMajor = parameters.parameter("semi_major").doubleValue();
        double b = parameters.parameter("semi_minor").doubleValue();
        fE2 = 1 - (b * b) / (fSemiMajor * fSemiMajor);
        fE = Math.sqrt(fE2);
        fCentralMeridian = Math.toRadians(parameters.parameter("central_meridian").doubleValue());
        fFalseEasting = parameters.parameter("false_easting").doubleValue();
        fFalseNorthing = parameters.parameter("false_northing").doubleValue();
    }

    /**
     * lambda is counted from the central meridian; writes easting and northing into xy.
     */
    protected abstract void forward(double lambda, double phi, double[] xy);

    /**
     * Writes the longitude from the central meridian and the latitude, in radians, into lp.
     */
    protected abstract void backward(double x, double y, double[] lp);

    @Override
    public int getSourceDimensions() {
        return 2;
    }

    @Override
    public int getTargetDimensions() {
        return 2;
    }

    @Override
    public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
        double[] xy = new double[2];
        for (int i = 0; i < numPts; i++) {
            double lambda = Math.toRadians(srcPts[srcOff + i * 2]) - fCentralMeridian;
            double phi = Math.toRadians(srcPts[srcOff + i * 2 + 1]);
            forward(rollLongitude(lambda), phi, xy);
            dstPts[dstOff + i * 2] = xy[0];
            dstPts[dstOff + i * 2 + 1] = xy[1];
        }
    }

    @Override
    public MathTransform inverse() {
        return new MathTransform() {

            private static final long serialVersionUID = -4722218327745813474L;

            @Override
            public int getSourceDimensions() {
                return 2;
            }

            @Override
            public int getTargetDimensions() {
                return 2;
            }

            @Override
            public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff,
                    int numPts) {
                double[] lp = new double[2];
                for (int i = 0; i < numPts; i++) {
                    backward(srcPts[srcOff + i * 2], srcPts[srcOff + i * 2 + 1], lp);
                    dstPts[dstOff + i * 2] = Math.toDegrees(rollLongitude(lp[0] + fCentralMeridian));
                    dstPts[dstOff + i * 2 + 1] = Math.toDegrees(lp[1]);
                }
            }

            @Override
            public MathTransform inverse() {
                return MapProjection.this;
            }
        };
    }

    /**
     * Brings a longitude into -π..π.
     */
    protected static double rollLongitude(double lambda) {
        if (lambda > Math.PI || lambda < -Math.PI) {
            lambda -= 2 * Math.PI * Math.floor((lambda + Math.PI) / (2 * Math.PI));
        }
        return lambda;
    }

    /**
     * The isometric-latitude term t = tan(π/4 − φ/2) / ((1 − e·sinφ)/(1 + e·sinφ))^(e/2).
     */
    protected final double tsfn(double phi) {
        double esin = fE * Math.sin(phi);
        return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - esin) / (1 + esin), fE / 2);
    }

    /**
     * The latitude whose tsfn is t, by iteration.
     */
    protected final double phi2(double t) {
        double phi = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 20; i++) {
            double esin = fE * Math.sin(phi);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - esin) / (1 + esin), fE / 2));
            if (Math.abs(next - phi) < 1e-14) {
                return next;
            }
            phi = next;
        }
        return phi;
    }

    /**
     * m = cosφ / √(1 − e²·sin²φ).
     */
    protected final double msfn(double phi) {
        double sin = Math.sin(phi);
        return Math.cos(phi) / Math.sqrt(1 - fE2 * sin * sin);
    }
}
