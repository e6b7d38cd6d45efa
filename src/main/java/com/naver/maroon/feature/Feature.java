package com.naver.maroon.feature;

import com.vividsolutions.jts.geom.Geometry;

/**
 * A feature: an id, a default geometry and named properties. Each typed getter returns the given
 * default when the property is missing or null, and converts between numbers, strings and
 * booleans, so a count stored as a long reads back with getInt.
 */
public interface Feature {

    long getId();

    Geometry getDefaultGeometry();

    boolean hasProperty(String name);

    Object getObject(String name, Object defaultValue);

    String getString(String name, String defaultValue);

    int getInt(String name, int defaultValue);

    long getLong(String name, long defaultValue);

    double getDouble(String name, double defaultValue);

    boolean getBoolean(String name, boolean defaultValue);

}
