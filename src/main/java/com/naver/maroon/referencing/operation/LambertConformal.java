/*
 * A package-private MapProjection. The constructor derives the cone constant n, the factor a·F·k0
 * and the radius at the origin, ρ0, from the parameters. forward and backward combine these with
 * the inherited msfn, tsfn, phi2, semi-major axis and false offsets, working with angles in
 * radians.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * Lambert Conic Conformal, with one standard parallel (at latitude_of_origin, scaled by
 * scale_factor) or two (standard_parallel_1 and _2, with the false origin at latitude_of_origin).
 * Formulas of EPSG Guidance Note 7-2.
 */
class LambertConformal extends MapProjection implements Serializable {

    private static final long serialVersionUID = -2003420384290437093L;

    private final double fN;
    private final double fAF;
    private final double fRho0;

    LambertConformal(ParameterValueGroup parameters, boolean twoParallels) {
        super(parameters);
        double phi0 = Math.toRadians(parameters.parameter("latitude_of_origin").doubleValue());
        double k0;
        double phi1;
        double phi2;
        if (twoParallels) {
            k0 = 1;
            phi1 = Math.toRadians(parameters.parameter("standard_parallel_1").doubleValue());
            phi2 = Math.toRadians(parameters.parameter("standard_parallel_2").doubleValue());
            // A NaN second parallel falls back to the first, which leads to the one-parallel
            // formula below.
            if (Double.isNaN(phi2)) {
                phi2 = phi1;
            }
        } else {
            k0 = parameters.parameter("scale_factor").doubleValue();
            phi1 = phi0;
            phi2 = phi0;
        }
        double m1 = msfn(phi1);
        double t1 = tsfn(phi1);
        // Distinct parallels give n = (ln m1 − ln m2)/(ln t1 − ln t2). One parallel, or two within
        // 1e-12 rad of each other, gives n = sin φ1, e.g. φ1 = 30° gives n = 0.5.
        if (Math.abs(phi1 - phi2) > 1e-12) {
            fN = (Math.log(m1) - Math.log(msfn(phi2))) / (Math.log(t1) - Math.log(tsfn(phi2)));
        } else {
            fN = Math.sin(phi1);
        }
        // EPSG's F = m1/(n·t1ⁿ), multiplied here by a and k0, so rho needs only tⁿ.
        fAF = fSemiMajor * k0 * m1 / (fN * Math.pow(t1, fN));
        fRho0 = rho(phi0);
    }

    private double rho(double phi) {
        // At a pole tsfn is degenerate. The pole on the side of n's sign maps to the cone apex
        // with radius 0, and the other pole maps to an infinite radius.
        if (Math.abs(Math.abs(phi) - Math.PI / 2) < 1e-12) {
            return phi * fN > 0 ? 0 : Double.POSITIVE_INFINITY;
        }
        return fAF * Math.pow(tsfn(phi), fN);
    }

    @Override
    protected void forward(double lambda, double phi, double[] xy) {
        double rho = rho(phi);
        double theta = fN * lambda;
        xy[0] = fFalseEasting + rho * Math.sin(theta);
        xy[1] = fFalseNorthing + fRho0 - rho * Math.cos(theta);
    }

    @Override
    protected void backward(double x, double y, double[] lp) {
        double dx = x - fFalseEasting;
        // Measures from the apex, so dy = ρ0 − (y − false northing) undoes the forward step y = FN
        // + ρ0 − ρ·cos θ.
        double dy = fRho0 - (y - fFalseNorthing);
        double rho = Math.hypot(dx, dy);
        double theta;
        // For a southern cone (n < 0) the radius and both offsets are negated, so θ and ρ carry
        // the same signs as in forward.
        if (fN < 0) {
            rho = -rho;
            theta = Math.atan2(-dx, -dy);
        } else {
            theta = Math.atan2(dx, dy);
        }
        lp[0] = theta / fN;
        // A radius of 0 is the apex, which is returned as the pole on n's side. Otherwise t =
        // (ρ/aF)^(1/n), and phi2 recovers the latitude from t.
        lp[1] = rho == 0 ? Math.copySign(Math.PI / 2, fN) : phi2(Math.pow(rho / fAF, 1 / fN));
    }
}
