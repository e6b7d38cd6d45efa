/*
 * Expression that reads one property of the feature being evaluated. The lookup goes through
 * Feature.getObject with a null default, so the stored value comes back as it is, unconverted.
 * Equality and hash use only the name, compared case-sensitively.
 */
package com.naver.maroon.filter.expr;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.util.ExpressionVisitor;

/**
 * The value of a feature's property, looked up by the name as written.
 */
public class PropertyName implements Expression {

    private static final long serialVersionUID = 1L;

    private final String fPropertyName;

    public PropertyName(String propertyName) {
        fPropertyName = propertyName;
    }

    public String getPropertyName() {
        return fPropertyName;
    }

    /**
     * A missing property, or no feature at all, gives null.
     */
    @Override
    public Object evaluate(Feature feature) {
        return feature == null ? null : feature.getObject(fPropertyName, null);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int hashCode() {
        // The name must not be null: hashCode and equals both dereference it.
        return fPropertyName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return fPropertyName.equals(((PropertyName) obj).fPropertyName);
    }

    @Override
    public String toString() {
        return fPropertyName;
    }
}
