/*
 * The comparison expression1 = expression2; BinaryComparisonOperator stores both sides, and the
 * class alone marks the operator.
 */
package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

public class PropertyIsEqualTo extends BinaryComparisonOperator {

    private static final long serialVersionUID = 1L;

    public PropertyIsEqualTo(Expression expression1, Expression expression2) {
        super(expression1, expression2);
    }
}
