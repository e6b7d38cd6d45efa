/*
 * Marks a coordinate system as a time axis. All arguments go to CoordinateSystem, and the number
 * of axes is not checked.
 */
package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;

/**
 * A single time axis.
 */
public class TimeCS extends CoordinateSystem implements Serializable {

    private static final long serialVersionUID = 4216339584919416227L;

    public TimeCS(String name, Authority auth, CoordinateSystemAxis[] axes) {
        super(name, auth, axes);
    }
}
