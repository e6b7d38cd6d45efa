/*
 * Base of the arithmetic nodes. evaluate asks each operand for its value on the feature, turns
 * both into doubles and passes them to the subclass's evaluate(double, double). The two accept
 * methods split the work: the subclass overload dispatches to its matching visit, and the util
 * overload calls it before walking both operands depth-first. equals and hashCode compare the
 * class and both operands, so structurally identical trees are equal.
 */
package com.naver.maroon.filter.expr;

import com.naver.maroon.feature.Feature;

/**
 * Arithmetic on two operands. Both are evaluated and taken as numbers (a Number as it is, any
 * other value parsed from its text); if either is null the result is null.
 */
public abstract class BinaryExpression implements Expression {

    private static final long serialVersionUID = 1L;

    private Expression fExpression1;

    private Expression fExpression2;

    public BinaryExpression(Expression expression1, Expression expression2) {
        fExpression1 = expression1;
        fExpression2 = expression2;
    }

    public Expression getExpression1() {
        return fExpression1;
    }

    public Expression getExpression2() {
        return fExpression2;
    }

    /**
     * The right operand is the only one that can change after construction; hashCode and equals
     * depend on it, so a changed node hashes differently.
     */
    public void setExpression2(Expression expression2) {
        fExpression2 = expression2;
    }

    @Override
    public Object evaluate(Feature feature) {
        Object value1 = fExpression1.evaluate(feature);
        Object value2 = fExpression2.evaluate(feature);
        // Either side null, such as a missing property, short-circuits to null before any parsing.
        if (value1 == null || value2 == null) {
            return null;
        }
        return evaluate(toDouble(value1), toDouble(value2));
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Text that is not a number makes evaluate throw NumberFormatException, for example "abc";
        // " 4 " becomes 4.0 after trimming.
        return Double.parseDouble(value.toString().trim());
    }

    protected abstract Object evaluate(double num1, double num2);

    /**
     * Visits this node alone.
     */
    public abstract void accept(ExpressionVisitor visitor);

    /**
     * Visits this node, then both operands.
     */
    @Override
    public void accept(com.naver.maroon.util.ExpressionVisitor visitor) {
        // The cast selects the subclass's single-node overload, because the util visitor extends
        // the expression visitor; the operands follow, left before right.
        accept((ExpressionVisitor) visitor);
        fExpression1.accept(visitor);
        fExpression2.accept(visitor);
    }

    @Override
    public int hashCode() {
        // Class and operand order both enter the hash, so Add(a, b), Add(b, a) and Subtract(a, b)
        // are hashed from different inputs.
        return getClass().hashCode() * 31 * 31 + (fExpression1 == null ? 0 : fExpression1.hashCode()) * 31
                + (fExpression2 == null ? 0 : fExpression2.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BinaryExpression other = (BinaryExpression) obj;
        return (fExpression1 == null ? other.fExpression1 == null
                : fExpression1.equals(other.fExpression1))
                && (fExpression2 == null ? other.fExpression2 == null
                : fExpression2.equals(other.fExpression2));
    }
}
