package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * BITFLAG(value, flag): true when every bit of flag is set in value.
 */
public class BitFlag implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        long flag = ((Number) params[1]).longValue();
        return (((Number) params[0]).longValue() & flag) == flag;
    }
}
