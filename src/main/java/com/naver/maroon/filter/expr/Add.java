/*
 * Addition node: BinaryExpression turns both operand values into doubles and this adds them, so 2
 * and "3" give 5.0.
 */
package com.naver.maroon.filter.expr;

public class Add extends BinaryExpression {

    private static final long serialVersionUID = 1L;

    public Add(Expression expression1, Expression expression2) {
        super(expression1, expression2);
    }

    @Override
    protected Object evaluate(double num1, double num2) {
        return num1 + num2;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
