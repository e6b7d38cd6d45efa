package com.naver.maroon.filter.expr;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.util.ExpressionVisitor;

import java.io.Serializable;

/**
 * A value computed from a feature: a literal, a property, arithmetic or a function call.
 */
public interface Expression extends Serializable {

    /**
     * The value for feature. Literals need no feature and answer evaluate(null).
     */
    Object evaluate(Feature feature);

    void accept(ExpressionVisitor visitor);
}
