package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * SUBSTRING(text, begin[, end]): the part of text from the 0-based begin up to, not including,
 * end (or to its end).
 */
public class Substring implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        String text = params[0].toString();
        int begin = ((Number) params[1]).intValue();
        if (params.length > 2) {
            return text.substring(begin, ((Number) params[2]).intValue());
        }
        return text.substring(begin);
    }
}
