/*
 * Keeps the seven Helmert values and the target datum as public, mutable fields. It turns them
 * into an affine matrix for geocentric coordinates and compares instances by value. clone is
 * shallow, so a copy shares targetDatum with the original.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.operation.matrix.XMatrix;

import java.io.Serializable;

/**
 * Seven-parameter (Helmert) shift toward targetDatum, as TOWGS84 gives it: translations in metres,
 * rotations in arc-seconds (position vector convention) and a scale difference in parts per
 * million.
 */
public class BursaWolfParameters implements Cloneable, Serializable {

    private static final long serialVersionUID = 754825592343010900L;

    public double dx;
    public double dy;
    public double dz;
    public double ex;
    public double ey;
    public double ez;
    public double ppm;

    public GeodeticDatum targetDatum;

    public BursaWolfParameters(GeodeticDatum target) {
        targetDatum = target;
    }

    /**
     * The 4×4 affine matrix that takes geocentric X, Y, Z on this datum to geocentric X, Y, Z on
     * the target datum.
     */
    public XMatrix getAffineTransform() {
        // s is the scale factor, e.g. ppm = 2 gives s = 1.000002.
        final double s = 1 + ppm / 1E+6;
        // One arc-second is π/648000 ≈ 4.8481e-6 rad. Multiplying by s scales the rotation terms
        // along with the diagonal, and each rotation is used directly as its small angle in
        // radians.
        final double rs = (Math.PI / (180 * 3600)) * s;
        XMatrix matrix = new XMatrix(4);
        matrix.setElement(0, 0, s);
        matrix.setElement(1, 1, s);
        matrix.setElement(2, 2, s);
        // The off-diagonal terms form a skew-symmetric rotation, so row 0 reads (s, −ez·rs, ey·rs,
        // dx).
        matrix.setElement(0, 1, -ez * rs);
        matrix.setElement(1, 0, ez * rs);
        matrix.setElement(0, 2, ey * rs);
        matrix.setElement(2, 0, -ey * rs);
        matrix.setElement(1, 2, -ex * rs);
        matrix.setElement(2, 1, ex * rs);
        // The last column holds the translations in metres. The bottom row is not set here and
        // keeps whatever XMatrix(4) starts with.
        matrix.setElement(0, 3, dx);
        matrix.setElement(1, 3, dy);
        matrix.setElement(2, 3, dz);
        return matrix;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone cannot throw here, and reaching this
            // line would mean that invariant is broken.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BursaWolfParameters) {
            BursaWolfParameters other = (BursaWolfParameters) object;
            // The doubles are compared with ==, so 0.0 equals −0.0 and a NaN field never equals
            // itself.
            return dx == other.dx && dy == other.dy && dz == other.dz
                    && ex == other.ex && ey == other.ey && ez == other.ez && ppm == other.ppm
                    && (targetDatum == null ? other.targetDatum == null
                            : targetDatum.equals(other.targetDatum));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns −0.0 into +0.0, so values that are equal under == also hash alike.
        // targetDatum is left out of the hash, which still keeps equal objects hashing the same.
        long bits = Double.doubleToLongBits(dx + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(dy + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(dz + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(ex + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(ey + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(ez + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(ppm + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }
}
