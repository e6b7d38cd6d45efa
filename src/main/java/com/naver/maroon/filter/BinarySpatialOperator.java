package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

/**
 * A spatial relation between two geometry expressions, usually a geometry property on the left
 * and a geometry literal or function on the right.
 */
public abstract class BinarySpatialOperator implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression1;

    private final Expression fExpression2;

    public BinarySpatialOperator(Expression expression1, Expression expression2) {
        fExpression1 = expression1;
        fExpression2 = expression2;
    }

    public Expression getExpression1() {
        return fExpression1;
    }

    public Expression getExpression2() {
        return fExpression2;
    }
}
