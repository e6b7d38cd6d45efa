package com.naver.maroon.feature;

import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Summary of a layer: its name, coordinate reference system, default geometry type, extent and
 * feature count.
 */
public interface FeatureType {

    String getFeatureTypeName();

    CoordinateReferenceSystem getCRS();

    int getDefaultGeometryType();

    Envelope getBoundingBox();

    long getNumFeatures();
}
