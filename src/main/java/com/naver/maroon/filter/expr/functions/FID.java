/*
 * Expression function that ignores its parameters and returns the id of the feature being
 * evaluated.
 */
package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * FID(): the feature's id.
 */
public class FID implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return feature.getId();
    }
}
