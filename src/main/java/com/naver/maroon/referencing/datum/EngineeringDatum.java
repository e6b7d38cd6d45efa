package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

/**
 * The origin of a local (engineering) coordinate system.
 */
public class EngineeringDatum extends Datum implements Serializable {

    private static final long serialVersionUID = 1498304918725248637L;

    public EngineeringDatum(String name, Authority auth) {
        super(name, auth);
    }

    /**
     * LOCAL_DATUM["name",0]; the datum type is not kept, so 0 is written.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("LOCAL_DATUM[\"");
        sb.append(getName());
        sb.append("\",0");
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
