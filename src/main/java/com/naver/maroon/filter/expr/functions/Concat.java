/*
 * Expression function that joins the text of its parameters, in order, into one string.
 */
package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;

/**
 * CONCAT(a, b, ...): the parameters' text joined; a null adds nothing.
 */
public class Concat implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each non-null parameter is appended through its toString, so CONCAT('x', 5, null) gives
        // "x5"; with no parameters the result is an empty string.
        for (Object param : params) {
            if (param != null) {
                sb.append(param);
            }
        }
        return sb.toString();
    }
}
