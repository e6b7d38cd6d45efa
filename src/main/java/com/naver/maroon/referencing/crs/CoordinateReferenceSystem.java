package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;
import com.naver.maroon.referencing.cs.CoordinateSystem;

import java.io.Serializable;

/**
 * Base of the coordinate reference systems: a coordinate system tied to the earth or to another
 * origin.
 */
public abstract class CoordinateReferenceSystem extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = 7406521316291327460L;

    public CoordinateReferenceSystem(String name, Authority auth) {
        super(name, auth);
    }

    public abstract CoordinateSystem getCoordinateSystem();
}
