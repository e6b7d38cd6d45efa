package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;
import com.vividsolutions.jts.geom.Geometry;

/**
 * AREA(geometry): the geometry's area in the units of its coordinates.
 */
public class Area implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return ((Geometry) params[0]).getArea();
    }
}
