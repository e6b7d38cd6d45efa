package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;

/**
 * Two angles and a radius about a centre.
 */
public class SphericalCS extends CoordinateSystem implements Serializable {

    private static final long serialVersionUID = 196295996465774477L;

    public SphericalCS(String name, Authority auth, CoordinateSystemAxis[] axes) {
        super(name, auth, axes);
    }
}
