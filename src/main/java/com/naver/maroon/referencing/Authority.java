/*
 * Immutable value pairing an authority name with a code, where names compare without regard to
 * case and codes compare exactly.
 */
package com.naver.maroon.referencing;

import java.io.Serializable;

/**
 * An authority name and a code in it, as in AUTHORITY["EPSG","4326"].
 */
public class Authority implements Serializable {

    private static final long serialVersionUID = -1528433379722436571L;

    private final String fName;
    private final String fCode;

    public Authority(String name, String code) {
        fName = name;
        fCode = code;
    }

    public String getName() {
        return fName;
    }

    public String getCode() {
        return fCode;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Authority) {
            Authority other = (Authority) object;
            // EPSG:4326 equals epsg:4326 but not EPSG:04326; two null names, or two null codes,
            // count as a match.
            return (fName == null ? other.fName == null : fName.equalsIgnoreCase(other.fName))
                    && (fCode == null ? other.fCode == null : fCode.equals(other.fCode));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The name is lower-cased before hashing, so names that are equal ignoring case also get
        // the same hash, as equals requires.
        return (fName == null ? 0 : fName.toLowerCase().hashCode()) * 31
                + (fCode == null ? 0 : fCode.hashCode());
    }

    @Override
    public String toString() {
        return fName + ":" + fCode;
    }
}
