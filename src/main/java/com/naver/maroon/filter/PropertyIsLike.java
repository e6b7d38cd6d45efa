package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;

/**
 * expression LIKE pattern: wildCard matches any run of characters, singleChar one character, and
 * escape makes the character after it literal.
 */
public class PropertyIsLike implements Filter {

    private static final long serialVersionUID = 1L;

    private final Expression fExpression;

    private final String fLiteral;

    private final String fWildCard;

    private final String fSingleChar;

    private final String fEscape;

    public PropertyIsLike(Expression expression, String literal, String wildCard, String singleChar,
            String escape) {
        fExpression = expression;
        fLiteral = literal;
        fWildCard = wildCard;
        fSingleChar = singleChar;
        fEscape = escape;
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
