/*
 * CROSSES relation between expression1 and expression2; the superclass holds both operands, this
 * class only names it.
 */
package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

public class Crosses extends BinarySpatialOperator {

    private static final long serialVersionUID = 1L;

    public Crosses(Expression expression1, Expression expression2) {
        super(expression1, expression2);
    }
}
