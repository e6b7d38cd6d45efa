package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;

/**
 * Straight axes at right angles, such as easting/northing or geocentric X/Y/Z.
 */
public class CartesianCS extends CoordinateSystem implements Serializable {

    private static final long serialVersionUID = -2880932412186424452L;

    public CartesianCS(String name, Authority auth, CoordinateSystemAxis[] axes) {
        super(name, auth, axes);
    }
}
