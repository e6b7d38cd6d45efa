/*
 * Adds to CoordinateOperation the method and the parameter group that produced the operation, both
 * fixed at construction. The group is stored as given, not copied, so later setValue calls on it
 * show through getParameterValues.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * A coordinate operation made by a known method with given parameter values.
 */
public class Operation extends CoordinateOperation implements Serializable {

    private static final long serialVersionUID = 8923536302948137427L;

    private final OperationMethod fMethod;
    private final ParameterValueGroup fParameters;

    public Operation(String name, Authority auth, CoordinateReferenceSystem sourceCRS,
            CoordinateReferenceSystem targetCRS, MathTransform mathTransform,
            OperationMethod method, ParameterValueGroup paramGroup) {
        super(name, auth, sourceCRS, targetCRS, mathTransform);
        fMethod = method;
        fParameters = paramGroup;
    }

    public OperationMethod getMethod() {
        return fMethod;
    }

    public ParameterValueGroup getParameterValues() {
        return fParameters;
    }
}
