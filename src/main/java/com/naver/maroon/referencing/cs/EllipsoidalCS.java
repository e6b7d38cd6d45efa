package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;

/**
 * Longitude and latitude (and optionally height) on an ellipsoid.
 */
public class EllipsoidalCS extends CoordinateSystem implements Serializable {

    private static final long serialVersionUID = -1339425327613826046L;

    public EllipsoidalCS(String name, Authority auth, CoordinateSystemAxis[] axes) {
        super(name, auth, axes);
    }
}
