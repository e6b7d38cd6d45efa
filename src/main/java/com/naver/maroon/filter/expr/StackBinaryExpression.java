package com.naver.maroon.filter.expr;

/**
 * The operators that bind tighter than + and -: SQLHelper regroups the operand to their right.
 */
public abstract class StackBinaryExpression extends BinaryExpression {

    private static final long serialVersionUID = 1L;

    public StackBinaryExpression(Expression expression1, Expression expression2) {
        super(expression1, expression2);
    }
}
