/*
 * Keeps its own copy of the axis array, so later changes to the caller's array do not reach it.
 * Dimension and per-axis queries are answered from that copy.
 */
package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;

import java.io.Serializable;

/**
 * An ordered set of axes. WKT has no element for the system itself, so toWKT writes its AXIS
 * elements, comma-separated.
 */
public class CoordinateSystem extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = 6444361346340208958L;

    private final CoordinateSystemAxis[] fAxes;

    public CoordinateSystem(String name, Authority auth, CoordinateSystemAxis[] axes) {
        super(name, auth);
        // Only the array is copied; the axis objects are shared. A null axes argument throws
        // NullPointerException here.
        fAxes = axes.clone();
    }

    public int getDimension() {
        return fAxes.length;
    }

    /**
     * The index is zero-based, and anything outside 0 to getDimension() − 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public CoordinateSystemAxis getAxis(int dimension) {
        return fAxes[dimension];
    }

    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        // With no axes the result is the empty string. Two axes give AXIS[...],AXIS[...] with no
        // space.
        for (int i = 0; i < fAxes.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(fAxes[i].toWKT());
        }
        return sb.toString();
    }
}
