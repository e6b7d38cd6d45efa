package com.naver.maroon.filter;

import com.naver.maroon.feature.Feature;

/**
 * The body of a named function. Function evaluates its parameter expressions first and passes
 * their values; feature is the one being evaluated and may be null. Implementations need a
 * public no-arg constructor, since Function creates the ones it finds by scanning their package.
 */
public interface FunctionImpl {

    Object evaluate(Feature feature, Object[] params) throws Exception;
}
