/*
 * Mutable FeatureType: each setter stores its value as given and each getter returns it unchanged.
 * Nothing is checked or derived here, so the name, CRS, geometry type, extent and count agree with
 * the layer only if the caller sets them that way.
 */
package com.naver.maroon.feature;

import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.vividsolutions.jts.geom.Envelope;

public class SimpleFeatureType implements FeatureType {

    private String fFeatureTypeName;

    private CoordinateReferenceSystem fCRS;

    private int fDefaultGeometryType;

    /**
     * Held by reference, so changing the Envelope after setBoundingBox also changes what
     * getBoundingBox returns.
     */
    private Envelope fBoundingBox;

    /**
     * Stays 0 until setNumFeatures is called.
     */
    private long fNumFeatures;

    public SimpleFeatureType() {
    }

    @Override
    public String getFeatureTypeName() {
        return fFeatureTypeName;
    }

    public void setFeatureTypeName(String featureTypeName) {
        fFeatureTypeName = featureTypeName;
    }

    @Override
    public CoordinateReferenceSystem getCRS() {
        return fCRS;
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        fCRS = crs;
    }

    @Override
    public int getDefaultGeometryType() {
        return fDefaultGeometryType;
    }

    public void setDefaultGeometryType(int defaultGeometryType) {
        fDefaultGeometryType = defaultGeometryType;
    }

    @Override
    public Envelope getBoundingBox() {
        return fBoundingBox;
    }

    public void setBoundingBox(Envelope boundingBox) {
        fBoundingBox = boundingBox;
    }

    @Override
    public long getNumFeatures() {
        return fNumFeatures;
    }

    public void setNumFeatures(long numFeatures) {
        fNumFeatures = numFeatures;
    }
}
