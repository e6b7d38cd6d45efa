package com.naver.maroon.referencing;

import java.io.Serializable;

/**
 * Base of every named referencing object (CRS, coordinate system, datum, operation): a name, an
 * optional authority and its WKT form.
 */
public abstract class ReferenceSystem implements Serializable {

    private static final long serialVersionUID = 2938366346432478209L;

    private final String fName;
    private final Authority fAuthority;

    public ReferenceSystem(String name, Authority auth) {
        fName = name;
        fAuthority = auth;
    }

    public String getName() {
        return fName;
    }

    public Authority getAuthority() {
        return fAuthority;
    }

    public abstract String toWKT() throws UnsupportedOperationException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fName + "]";
    }
}
