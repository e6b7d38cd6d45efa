package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

/**
 * Compares two expressions: expression1 on the left of the operator, expression2 on the right.
 */
public abstract class BinaryComparisonOperator implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression1;

    private final Expression fExpression2;

    public BinaryComparisonOperator(Expression expression1, Expression expression2) {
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
