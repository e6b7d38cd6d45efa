package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;

/**
 * The origin of a time axis.
 */
public class TemporalDatum extends Datum implements Serializable {

    private static final long serialVersionUID = -8261711689497346428L;

    public TemporalDatum(String name, Authority auth) {
        super(name, auth);
    }

    /**
     * WKT 1 has no element for a temporal datum.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("No WKT for a temporal datum");
    }
}
