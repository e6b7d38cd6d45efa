/*
 * Constant expression: evaluate ignores the feature and returns the stored value, so it also
 * answers a null feature. equals, hashCode and toString all delegate to that value, which makes
 * two literals with equal values interchangeable, for instance as map keys.
 */
package com.naver.maroon.filter.expr;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.util.ExpressionVisitor;

/**
 * A constant: a Number, a String or a JTS Geometry.
 */
public class Literal implements Expression {

    private static final long serialVersionUID = 1L;

    private final Object fValue;

    public Literal(Object value) {
        fValue = value;
    }

    public Object getValue() {
        return fValue;
    }

    @Override
    public Object evaluate(Feature feature) {
        return fValue;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int hashCode() {
        return fValue == null ? 0 : fValue.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means an instance of a Literal subclass never equals a Literal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Object other = ((Literal) obj).fValue;
        return fValue == null ? other == null : fValue.equals(other);
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(fValue);
    }
}
