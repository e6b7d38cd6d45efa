/*
 * A single CRS whose constructor takes only a TemporalDatum and a TimeCS, so getDatum can cast the
 * stored datum back safely. Asking it for WKT always throws.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.TimeCS;
import com.naver.maroon.referencing.datum.TemporalDatum;

import java.io.Serializable;

/**
 * A time axis from a temporal datum.
 */
public class TemporalCRS extends SingleCRS implements Serializable {

    private static final long serialVersionUID = -2416779438302987838L;

    public TemporalCRS(String name, Authority auth, TemporalDatum datum, TimeCS cs) {
        super(name, auth, datum, cs);
    }

    @Override
    public TemporalDatum getDatum() {
        // The cast cannot fail, because the constructor's parameter types let only a TemporalDatum
        // through, and a null casts to null.
        return (TemporalDatum) super.getDatum();
    }

    /**
     * WKT 1 has no element for a temporal CRS.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No WKT for a temporal CRS");
    }
}
