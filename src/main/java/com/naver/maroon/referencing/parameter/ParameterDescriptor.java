package com.naver.maroon.referencing.parameter;

import java.io.Serializable;

import javax.measure.unit.Unit;

/**
 * Name, other accepted names, value class, default value and unit of one parameter of an
 * operation method. Lengths are held in metres and angles in degrees; Unit.ONE marks a
 * dimensionless value such as a scale factor.
 */
public class ParameterDescriptor implements Serializable {

    private static final long serialVersionUID = 3287335932457215738L;

    private final String fName;
    private final String[] fAliases;
    private final Class<?> fValueClass;
    private final Object fDefaultValue;
    private final Unit fUnit;

    public ParameterDescriptor(String name, String[] aliases, Class<?> valueClass,
            Object defaultValue, Unit unit) {
        fName = name;
        fAliases = aliases != null ? aliases : new String[0];
        fValueClass = valueClass;
        fDefaultValue = defaultValue;
        fUnit = unit;
    }

    public String getName() {
        return fName;
    }

    public Class<?> getValueClass() {
        return fValueClass;
    }

    public Object getDefaultValue() {
        return fDefaultValue;
    }

    public Unit getUnit() {
        return fUnit;
    }

    /**
     * True when name is this parameter's name or one of its aliases, ignoring case.
     */
    public boolean isNamed(String name) {
        if (fName.equalsIgnoreCase(name)) {
            return true;
        }
        for (String alias : fAliases) {
            if (alias.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
