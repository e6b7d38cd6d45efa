package com.naver.maroon.referencing.operation;

import java.io.Serializable;

/**
 * Maps points of getSourceDimensions() ordinates to points of getTargetDimensions() ordinates.
 * Points are stored one after another in flat arrays.
 */
public abstract class MathTransform implements Serializable {

    private static final long serialVersionUID = -2916469498101049416L;

    public abstract int getSourceDimensions();

    public abstract int getTargetDimensions();

    public abstract void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts);

    /**
     * The transform running the other way. Transforms that know no inverse throw
     * UnsupportedOperationException.
     */
    public MathTransform inverse() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no inverse");
    }
}
