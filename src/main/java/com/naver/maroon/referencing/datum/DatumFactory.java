/*
 * A lazily created single instance whose methods pass their arguments straight to the
 * GeodeticDatum, Ellipsoid and PrimeMeridian constructors. It adds no validation and no caching,
 * so each call returns a new object.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;

import javax.measure.unit.Unit;

public class DatumFactory {

    private static DatumFactory sInstance = null;

    /**
     * The first call builds the instance, and later calls return that same one.
     */
    public static DatumFactory getInstance() {
        if (sInstance == null) {
            sInstance = new DatumFactory();
        }
        return sInstance;
    }

    private DatumFactory() {

    }

    public GeodeticDatum createGeodeticDatum(String name, Authority auth, Ellipsoid ellipsoid,
            PrimeMeridian primeMeridian, BursaWolfParameters[] bwps, Transform transform,
            Transform inverseTransform) {
        return new GeodeticDatum(name, auth, ellipsoid, primeMeridian, bwps, transform,
                inverseTransform);
    }

    /**
     * Takes the semi-major axis and the inverse flattening rather than two axes. Ellipsoid's
     * constructor derives the minor axis from them.
     */
    public Ellipsoid createFlattenedSphere(String name, Authority auth, double semiMajorAxis,
            double inverseFlattening, Unit unit) {
        return new Ellipsoid(name, auth, semiMajorAxis, inverseFlattening, unit);
    }

    public PrimeMeridian createPrimeMeridian(String name, Authority auth, double longitude,
            Unit unit) {
        return new PrimeMeridian(name, auth, longitude, unit);
    }
}
