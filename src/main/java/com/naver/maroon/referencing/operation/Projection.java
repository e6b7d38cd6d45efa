/*
 * A Conversion subclass that adds no fields or behaviour: its constructor passes every argument to
 * Conversion unchanged, and the class serves as the operation type that OperationMethod reports.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * The conversion from a geographic CRS to a projected one.
 */
public class Projection extends Conversion implements Serializable {

    private static final long serialVersionUID = 2145981395471542718L;

    public Projection(String name, Authority auth, CoordinateReferenceSystem sourceCRS,
            CoordinateReferenceSystem targetCRS, MathTransform mathTransform,
            OperationMethod method, ParameterValueGroup paramGroup) {
        super(name, auth, sourceCRS, targetCRS, mathTransform, method, paramGroup);
    }
}
