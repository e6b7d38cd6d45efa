package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

import java.util.Set;

/**
 * The values are kept as text, as SQLHelper reads them from the value list.
 */
public class PropertyIsNotIn implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression;

    private final Set<String> fValues;

    public PropertyIsNotIn(Expression expression, Set<String> values) {
        fExpression = expression;
        fValues = values;
    }

    public Expression getExpression() {
        return fExpression;
    }

    public Set<String> getValues() {
        return fValues;
    }
}
