/*
 * Holds the one datum and one coordinate system a single CRS is built on, and passes the name and
 * authority up to CoordinateReferenceSystem. TemporalCRS narrows getDatum by casting the stored
 * datum.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.CoordinateSystem;
import com.naver.maroon.referencing.datum.Datum;

import java.io.Serializable;

/**
 * A CRS made of one datum and one coordinate system.
 */
public abstract class SingleCRS extends CoordinateReferenceSystem implements Serializable {

    private static final long serialVersionUID = -5374407289766218384L;

    /**
     * Both fields are set only in the constructor and never checked, so a null datum or coordinate
     * system is stored and later returned as is.
     */
    private final Datum fDatum;
    private final CoordinateSystem fCoordinateSystem;

    public SingleCRS(String name, Authority auth, Datum datum, CoordinateSystem cs) {
        super(name, auth);
        fDatum = datum;
        fCoordinateSystem = cs;
    }

    public Datum getDatum() {
        return fDatum;
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return fCoordinateSystem;
    }
}
