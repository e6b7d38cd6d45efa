package com.naver.maroon.referencing.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameter values of one operation method, in the method's order.
 */
public class ParameterValueGroup implements Serializable {

    private static final long serialVersionUID = 2618373226297236451L;

    private final String fName;
    private final List<ParameterValue> fValues = new ArrayList<ParameterValue>();

    /**
     * A group holding each descriptor's default value.
     */
    public ParameterValueGroup(String name, ParameterDescriptor[] descriptors) {
        fName = name;
        for (ParameterDescriptor descriptor : descriptors) {
            fValues.add(new ParameterValue(descriptor));
        }
    }

    /**
     * The name of the operation method these values are for.
     */
    public String getName() {
        return fName;
    }

    public List<ParameterValue> values() {
        return Collections.unmodifiableList(fValues);
    }

    /**
     * Finds a value by name or alias, ignoring case.
     * 
     * @throws IllegalArgumentException
     *             when the method has no such parameter
     */
    public ParameterValue parameter(String name) {
        for (ParameterValue value : fValues) {
            if (value.getDescriptor().isNamed(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Parameter \"" + name + "\" not found in " + fName);
    }
}
