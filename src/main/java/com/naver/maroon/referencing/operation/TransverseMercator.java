/*
 * Projects with Transverse Mercator by turning geodetic latitude into conformal latitude, applying
 * the spherical projection, and then adding a four-term series in the third flattening n. The
 * constructor computes the series coefficients once, and forward and backward share them. forward
 * subtracts the meridian arc fM0 at latitude_of_origin so that northing is zero there, and
 * backward adds it back.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * Transverse Mercator by the series of EPSG Guidance Note 7-2 (JHS formulas, after Krüger),
 * good to the millimetre well beyond a UTM zone.
 */
class TransverseMercator extends MapProjection implements Serializable {

    private static final long serialVersionUID = 2749261463830632357L;

    private final double fK0;
    private final double fB;
    private final double fM0;
    private final double[] fH = new double[4];
    private final double[] fHInv = new double[4];

    TransverseMercator(ParameterValueGroup parameters) {
        super(parameters);
        fK0 = parameters.parameter("scale_factor").doubleValue();
        // √(1 − e²) = b/a, so f = 1 − b/a; a sphere gives f = n = 0, every coefficient 0 and fB =
        // a.
        double f = 1 - Math.sqrt(1 - fE2);
        double n = f / (2 - f);
        double n2 = n * n;
        double n3 = n2 * n;
        double n4 = n3 * n;
        fB = fSemiMajor / (1 + n) * (1 + n2 / 4 + n4 / 64);
        fH[0] = n / 2 - 2d / 3 * n2 + 5d / 16 * n3 + 41d / 180 * n4;
        fH[1] = 13d / 48 * n2 - 3d / 5 * n3 + 557d / 1440 * n4;
        fH[2] = 61d / 240 * n3 - 103d / 140 * n4;
        fH[3] = 49561d / 161280 * n4;
        fHInv[0] = n / 2 - 2d / 3 * n2 + 37d / 96 * n3 - 1d / 360 * n4;
        fHInv[1] = 1d / 48 * n2 + 1d / 15 * n3 - 437d / 1440 * n4;
        fHInv[2] = 17d / 480 * n3 - 37d / 840 * n4;
        fHInv[3] = 4397d / 161280 * n4;
        double phi0 = Math.toRadians(parameters.parameter("latitude_of_origin").doubleValue());
        // This must come last because meridianArc reads fB and fH.
        fM0 = meridianArc(phi0);
    }

    private double conformalLatitude(double phi) {
        double q = asinh(Math.tan(phi)) - fE * atanh(fE * Math.sin(phi));
        return Math.atan(Math.sinh(q));
    }

    private double meridianArc(double phi) {
        if (phi == 0) {
            return 0;
        }
        double xi0 = Math.asin(Math.sin(conformalLatitude(phi)));
        double xi = xi0;
        for (int i = 0; i < 4; i++) {
            xi += fH[i] * Math.sin(2 * (i + 1) * xi0);
        }
        return fB * xi;
    }

    @Override
    protected void forward(double lambda, double phi, double[] xy) {
        double beta = conformalLatitude(phi);
        // The argument reaches 1 on the equator at 90° from the central meridian, where atanh
        // gives infinity.
        double eta0 = atanh(Math.cos(beta) * Math.sin(lambda));
        double xi0 = Math.asin(Math.sin(beta) * Math.cosh(eta0));
        double xi = xi0;
        double eta = eta0;
        for (int i = 0; i < 4; i++) {
            int k = 2 * (i + 1);
            xi += fH[i] * Math.sin(k * xi0) * Math.cosh(k * eta0);
            eta += fH[i] * Math.cos(k * xi0) * Math.sinh(k * eta0);
        }
        xy[0] = fFalseEasting + fK0 * fB * eta;
        xy[1] = fFalseNorthing + fK0 * (fB * xi - fM0);
    }

    @Override
    protected void backward(double x, double y, double[] lp) {
        double eta1 = (x - fFalseEasting) / (fB * fK0);
        // Adding fK0·fM0 undoes the origin shift that forward applied.
        double xi1 = ((y - fFalseNorthing) + fK0 * fM0) / (fB * fK0);
        double xi0 = xi1;
        double eta0 = eta1;
        for (int i = 0; i < 4; i++) {
            int k = 2 * (i + 1);
            xi0 -= fHInv[i] * Math.sin(k * xi1) * Math.cosh(k * eta1);
            eta0 -= fHInv[i] * Math.cos(k * xi1) * Math.sinh(k * eta1);
        }
        double beta = Math.asin(Math.sin(xi0) / Math.cosh(eta0));
        double q1 = asinh(Math.tan(beta));
        double q = q1;
        // Solves q = q1 + e·atanh(e·tanh q) by fixed-point iteration, stopping once a step changes
        // q by less than 1e-14 or after 20 steps; with e = 0 it stops on the first pass with q =
        // q1.
        for (int i = 0; i < 20; i++) {
            double next = q1 + fE * atanh(fE * Math.tanh(q));
            if (Math.abs(next - q) < 1e-14) {
                q = next;
                break;
            }
            q = next;
        }
        // This longitude is relative to the central meridian; MapProjection's inverse adds the
        // meridian back and wraps the result.
        lp[0] = Math.asin(Math.tanh(eta0) / Math.cos(beta));
        lp[1] = Math.atan(Math.sinh(q));
    }

    private static double asinh(double x) {
        // Evaluated on |x| and re-signed because log(x + √(x²+1)) loses precision for large
        // negative x; for example, x = −1 gives −ln(1 + √2).
        return Math.copySign(Math.log(Math.abs(x) + Math.sqrt(x * x + 1)), x);
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
