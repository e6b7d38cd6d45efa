package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * ARRAYOF(a, b, ...): the parameter values as an Object[].
 */
public class ArrayOf implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return params;
    }
}
