package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * Mercator (EPSG variants A and B). The two-parallel form takes its scale from
 * standard_parallel_1; a spherical ellipsoid (semi_minor = semi_major) gives the Web Mercator
 * formulas.
 */
class Mercator extends MapProjection implements Serializable {

    private static final long serialVersionUID = 8366813389427393932L;

    private final double fK0;

    Mercator(ParameterValueGroup parameters, boolean twoParallels) {
        super(parameters);
        if (twoParallels) {
            fK0 = msfn(Math.toRadians(parameters.parameter("standard_parallel_1").doubleValue()));
        } else {
            fK0 = parameters.parameter("scale_factor").doubleValue();
        }
    }

    @Override
    protected void forward(double lambda, double phi, double[] xy) {
        xy[0] = fFalseEasting + fSemiMajor * fK0 * lambda;
        xy[1] = fFalseNorthing - fSemiMajor * fK0 * Math.log(tsfn(phi));
    }

    @Override
    protected void backward(double x, double y, double[] lp) {
        lp[0] = (x - fFalseEasting) / (fSemiMajor * fK0);
        lp[1] = phi2(Math.exp(-(y - fFalseNorthing) / (fSemiMajor * fK0)));
    }
}
