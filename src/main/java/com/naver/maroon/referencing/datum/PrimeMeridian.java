/*
 * Keeps a longitude in its own angular unit and converts it to degrees on every query. Equality,
 * hashing and WKT output all go through that degree value, so two meridians given in different
 * units at the same place compare equal.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

/**
 * The meridian longitudes are counted from, given by its longitude from Greenwich.
 */
public class PrimeMeridian extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = 7570594768127669147L;

    public static final PrimeMeridian GREENWICH = new PrimeMeridian("Greenwich",
            new Authority("EPSG", "8901"), 0, NonSI.DEGREE_ANGLE);

    private final double fGreenwichLongitude;
    private final Unit fAngularUnit;

    public PrimeMeridian(String name, Authority auth, double greenwichLongitude, Unit angularUnit) {
        super(name, auth);
        fGreenwichLongitude = greenwichLongitude;
        fAngularUnit = angularUnit;
    }

    /**
     * The longitude from Greenwich in degrees.
     */
    public double getGreenwichLongitudeInDegrees() {
        // Converts with the stored unit on each call, e.g. 200 grads gives 180 degrees. A null
        // unit throws NullPointerException here, and so also in equals, hashCode and toWKT.
        return fAngularUnit.getConverterTo(NonSI.DEGREE_ANGLE).convert(fGreenwichLongitude);
    }

    /**
     * Equal when both lie at the same longitude; names are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof PrimeMeridian) {
            // The converted doubles are compared exactly with ==, so rounding in the conversion
            // can keep near-equal longitudes apart. −0.0 and 0.0 count as equal.
            return getGreenwichLongitudeInDegrees()
                    == ((PrimeMeridian) object).getGreenwichLongitudeInDegrees();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps −0.0 to 0.0, so the hash agrees with the == test in equals.
        long bits = Double.doubleToLongBits(getGreenwichLongitudeInDegrees() + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * PRIMEM["name",longitude] with the longitude in degrees, as WKTHelper reads it.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("PRIMEM[\"");
        sb.append(getName());
        sb.append("\",");
        // The longitude is always written in degrees, whatever the stored unit, so a meridian kept
        // as 200 grads is written as 180.
        WKTHelper.appendObject(getGreenwichLongitudeInDegrees(), sb);
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
