/*
 * Local engineering CRS tied to an engineering datum rather than the earth, written as LOCAL_CS
 * WKT. toWKT nests the datum's WKT, one linear unit taken from the first axis, the axes and the
 * authority; unlike the geodetic CRSs, no PRIMEM element is written.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.CoordinateSystem;
import com.naver.maroon.referencing.datum.EngineeringDatum;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

/**
 * A local CRS, such as a building or a site plan.
 */
public class EngineeringCRS extends SingleCRS implements Serializable {

    private static final long serialVersionUID = 6695541732063382701L;

    public EngineeringCRS(String name, Authority auth, EngineeringDatum datum, CoordinateSystem cs) {
        super(name, auth, datum, cs);
    }

    /**
     * Narrows the datum passed to the constructor back to EngineeringDatum.
     */
    @Override
    public EngineeringDatum getDatum() {
        return (EngineeringDatum) super.getDatum();
    }

    /**
     * LOCAL_CS["name",LOCAL_DATUM[...],UNIT[...],AXIS[...],...,AUTHORITY[...]].
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("LOCAL_CS[\"");
        sb.append(getName());
        sb.append("\",");
        sb.append(getDatum().toWKT());
        // Only the first axis's unit is written, standing as the single UNIT for every axis of the
        // local system.
        WKTHelper.appendLinearUnit(sb, getCoordinateSystem().getAxis(0).getUnit(), true);
        sb.append(",");
        sb.append(getCoordinateSystem().toWKT());
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
