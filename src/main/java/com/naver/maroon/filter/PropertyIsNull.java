/*
 * IS NULL test on one expression, stored as given; the class alone tells readers such as SQLHelper
 * which test this is.
 */
package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

public class PropertyIsNull implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression;

    public PropertyIsNull(Expression expression) {
        fExpression = expression;
    }

    public Expression getExpression() {
        return fExpression;
    }
}
