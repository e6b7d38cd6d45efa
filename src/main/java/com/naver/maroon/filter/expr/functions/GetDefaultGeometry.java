/*
 * Expression function that ignores its parameters and returns the default geometry of the feature
 * being evaluated.
 */
package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * GETDEFAULTGEOMETRY(): the feature's default geometry.
 */
public class GetDefaultGeometry implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return feature.getDefaultGeometry();
    }
}
