package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * INDEXOF(text, part): the 0-based position of part in text, -1 when absent.
 */
public class IndexOf implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return params[0].toString().indexOf(params[1].toString());
    }
}
