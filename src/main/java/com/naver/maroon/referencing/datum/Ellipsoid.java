/*
 * Stores a, 1/f and the axis unit, and derives the semi-minor axis once, at construction. Equality
 * and hashing look only at shape and unit. toWKT writes a SPHEROID element followed by the
 * authority.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * An ellipsoid of revolution given by its semi-major axis and inverse flattening; an inverse
 * flattening of +infinity makes it a sphere.
 */
public class Ellipsoid extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = -1149451543954764081L;

    /**
     * The semi-major axis is in metres, and the derived semi-minor axis comes to about 6356752.314
     * m.
     */
    public static final Ellipsoid WGS84 = new Ellipsoid("WGS 84", new Authority("EPSG", "7030"),
            6378137.0, 298.257223563, SI.METRE);

    private final double fSemiMajorAxis;
    private final double fInverseFlattening;
    private final double fSemiMinorAxis;
    private final Unit fAxisUnit;

    public Ellipsoid(String name, Authority auth, double semiMajorAxis,
            double inverseFlattening, Unit axisUnit) {
        super(name, auth);
        fSemiMajorAxis = semiMajorAxis;
        fInverseFlattening = inverseFlattening;
        // b = a(1 − 1/invF), e.g. 6378137 × (1 − 1/298.257223563) ≈ 6356752.314. An infinite
        // inverse flattening makes 1/invF zero, so b = a.
        fSemiMinorAxis = semiMajorAxis * (1 - 1 / inverseFlattening);
        fAxisUnit = axisUnit;
    }

    public double getSemiMajorAxis() {
        return fSemiMajorAxis;
    }

    public double getSemiMinorAxis() {
        return fSemiMinorAxis;
    }

    public Unit getAxisUnit() {
        return fAxisUnit;
    }

    /**
     * Equal when the axes, the flattening and the unit are; names and authorities are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof Ellipsoid) {
            Ellipsoid other = (Ellipsoid) object;
            // doubleToLongBits makes NaN equal to NaN and tells 0.0 from −0.0, unlike ==. The
            // semi-minor axis is not compared because it follows from the other two values.
            return Double.doubleToLongBits(fSemiMajorAxis) == Double.doubleToLongBits(other.fSemiMajorAxis)
                    && Double.doubleToLongBits(fInverseFlattening) == Double.doubleToLongBits(other.fInverseFlattening)
                    && (fAxisUnit == null ? other.fAxisUnit == null : fAxisUnit.equals(other.fAxisUnit));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The unit is left out of the hash. That is still consistent, because equal ellipsoids
        // share both doubles.
        long bits = Double.doubleToLongBits(fSemiMajorAxis) * 31
                + Double.doubleToLongBits(fInverseFlattening);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * SPHEROID["name",a,1/f]; a sphere is written with 0, which WKTHelper reads back as infinity.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("SPHEROID[\"");
        sb.append(getName());
        sb.append("\",");
        // The axis unit is not written, so a appears as the number stored in fAxisUnit.
        WKTHelper.appendObject(fSemiMajorAxis, sb);
        sb.append(",");
        WKTHelper.appendObject(Double.isInfinite(fInverseFlattening) ? 0d : fInverseFlattening, sb);
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
