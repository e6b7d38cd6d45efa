package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;
import java.util.regex.Pattern;

/**
 * SPLIT(text, separator): text cut at each occurrence of separator, as a String[].
 */
public class Split implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        return params[0].toString().split(Pattern.quote(params[1].toString()));
    }
}
