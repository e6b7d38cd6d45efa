/*
 * Earth-centred CRS on a geodetic datum, built with either a cartesian or a spherical coordinate
 * system and written as GEOCCS WKT. toWKT nests the datum, then the datum's prime meridian, one
 * linear unit from the first axis, the axes and the authority.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.CartesianCS;
import com.naver.maroon.referencing.cs.SphericalCS;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

/**
 * Earth-centred coordinates on a geodetic datum.
 */
public class GeocentricCRS extends SingleCRS implements Serializable {

    private static final long serialVersionUID = 6784642848287659827L;

    public GeocentricCRS(String name, Authority auth, GeodeticDatum datum, CartesianCS cs) {
        super(name, auth, datum, cs);
    }

    public GeocentricCRS(String name, Authority auth, GeodeticDatum datum, SphericalCS cs) {
        super(name, auth, datum, cs);
    }

    /**
     * Narrows the geodetic datum taken by both constructors back to GeodeticDatum.
     */
    @Override
    public GeodeticDatum getDatum() {
        return (GeodeticDatum) super.getDatum();
    }

    /**
     * GEOCCS["name",DATUM[...],PRIMEM[...],UNIT[...],AXIS[...],...,AUTHORITY[...]].
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("GEOCCS[\"");
        sb.append(getName());
        sb.append("\",");
        sb.append(getDatum().toWKT());
        sb.append(",");
        // The prime meridian belongs to the datum, not to this CRS, and is written between DATUM
        // and UNIT.
        sb.append(getDatum().getPrimeMeridian().toWKT());
        // Only the first axis's unit is written, as the single UNIT for all axes.
        WKTHelper.appendLinearUnit(sb, getCoordinateSystem().getAxis(0).getUnit(), true);
        sb.append(",");
        sb.append(getCoordinateSystem().toWKT());
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
