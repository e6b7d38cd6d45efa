package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

/**
 * expression LIKE pattern. Nothing reads the wildcard, single-character and escape marks SQLHelper
 * passes, so they are not kept.
 */
public class PropertyIsLike implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression;

    private final String fLiteral;

    public PropertyIsLike(Expression expression, String literal, String wildCard, String singleChar,
            String escape) {
        fExpression = expression;
        fLiteral = literal;
    }

    public Expression getExpression() {
        return fExpression;
    }

    /**
     * The pattern.
     */
    public String getLiteral() {
        return fLiteral;
    }
}
