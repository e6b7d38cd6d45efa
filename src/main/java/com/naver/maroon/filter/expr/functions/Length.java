package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;
import com.vividsolutions.jts.geom.Geometry;

/**
 * LENGTH(value): a geometry's length (a polygon's perimeter), or the length of any other value's
 * text.
 */
public class Length implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        if (params[0] instanceof Geometry) {
            return ((Geometry) params[0]).getLength();
        }
        return params[0].toString().length();
    }
}
