/*
 * Geographic CRS of longitude and latitude on a geodetic datum with an ellipsoidal coordinate
 * system, written as GEOGCS WKT. toWKT nests the datum and its prime meridian, one angular unit
 * from the first axis, then the axes and authority; ProjectedCRS embeds this text as its base.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.EllipsoidalCS;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

/**
 * Longitude and latitude on a geodetic datum.
 */
public class GeographicCRS extends SingleCRS implements Serializable {

    private static final long serialVersionUID = 861224913438092335L;

    public GeographicCRS(String name, Authority auth, GeodeticDatum datum, EllipsoidalCS cs) {
        super(name, auth, datum, cs);
    }

    @Override
    public GeodeticDatum getDatum() {
        return (GeodeticDatum) super.getDatum();
    }

    /**
     * Narrows the coordinate system given to the constructor back to EllipsoidalCS.
     */
    @Override
    public EllipsoidalCS getCoordinateSystem() {
        return (EllipsoidalCS) super.getCoordinateSystem();
    }

    /**
     * GEOGCS["name",DATUM[...],PRIMEM[...],UNIT[...],AXIS[...],...,AUTHORITY[...]].
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("GEOGCS[\"");
        sb.append(getName());
        sb.append("\",");
        sb.append(getDatum().toWKT());
        sb.append(",");
        sb.append(getDatum().getPrimeMeridian().toWKT());
        // The first axis's angular unit is the one UNIT written, and ProjectedCRS writes its
        // angular parameters in this same unit.
        WKTHelper.appendAngularUnit(sb, getCoordinateSystem().getAxis(0).getUnit(), true);
        sb.append(",");
        sb.append(getCoordinateSystem().toWKT());
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
