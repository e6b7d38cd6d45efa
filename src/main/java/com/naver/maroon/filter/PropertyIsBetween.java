/*
 * Range test that only holds its three expressions; nothing here compares values, so readers such
 * as SQLHelper decide how the test is written or run.
 */
package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

/**
 * expression BETWEEN lowerBoundary AND upperBoundary, both bounds included.
 */
public class PropertyIsBetween implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression;

    /**
     * Not checked against the upper boundary: a lower bound above the upper one is stored as
     * given.
     */
    private final Expression fLowerBoundary;

    private final Expression fUpperBoundary;

    public PropertyIsBetween(Expression expression, Expression lowerBoundary, Expression upperBoundary) {
        fExpression = expression;
        fLowerBoundary = lowerBoundary;
        fUpperBoundary = upperBoundary;
    }

    public Expression getExpression() {
        return fExpression;
    }

    public Expression getLowerBoundary() {
        return fLowerBoundary;
    }

    public Expression getUpperBoundary() {
        return fUpperBoundary;
    }
}
