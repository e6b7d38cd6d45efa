package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;

import java.io.Serializable;

/**
 * Base of the datums: what a coordinate system is anchored to.
 */
public abstract class Datum extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = -4894180465652474930L;

    public Datum(String name, Authority auth) {
        super(name, auth);
    }
}
