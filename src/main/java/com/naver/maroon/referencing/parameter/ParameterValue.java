/*
 * Holds one parameter's value as an Object, starting from the descriptor's default. Only
 * setValue(value, unit) converts units; the other setters store the number as given. doubleValue
 * casts to Number, so any stored value that is not a number throws ClassCastException.
 */
package com.naver.maroon.referencing.parameter;

import java.io.Serializable;

import javax.measure.unit.Unit;

/**
 * The value of one parameter, held in its descriptor's unit.
 */
public class ParameterValue implements Serializable {

    private static final long serialVersionUID = -5837826787089486776L;

    private final ParameterDescriptor fDescriptor;
    private Object fValue;

    public ParameterValue(ParameterDescriptor descriptor) {
        fDescriptor = descriptor;
        fValue = descriptor.getDefaultValue();
    }

    public ParameterDescriptor getDescriptor() {
        return fDescriptor;
    }

    public Object getValue() {
        return fValue;
    }

    /**
     * Stores value given in unit, converted to the descriptor's unit.
     */
    public void setValue(double value, Unit unit) {
        Unit expected = fDescriptor.getUnit();
        // When either unit is null no conversion is made; for example, 0.5 in kilometres against a
        // metre descriptor is stored as 500.
        if (unit != null && expected != null && !unit.equals(expected)) {
            value = unit.getConverterTo(expected).convert(value);
        }
        fValue = value;
    }

    public void setValue(int value) {
        // Stored as an Integer; doubleValue still reads it through Number.
        fValue = value;
    }

    public void setValue(double value) {
        fValue = value;
    }

    public double doubleValue() {
        return ((Number) fValue).doubleValue();
    }

    /**
     * The value converted from the descriptor's unit to unit.
     */
    public double doubleValue(Unit unit) {
        Unit own = fDescriptor.getUnit();
        // The same null rule as setValue: with no unit on either side the stored number is
        // returned unconverted.
        if (unit == null || own == null || unit.equals(own)) {
            return doubleValue();
        }
        return own.getConverterTo(unit).convert(doubleValue());
    }
}
