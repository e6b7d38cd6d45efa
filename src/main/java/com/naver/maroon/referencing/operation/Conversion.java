/*
 * A coordinate operation of the conversion kind, adding nothing to Operation beyond its own type.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

public class Conversion extends Operation implements Serializable {


        private static final long serialVersionUID = -3545173508078477440L;

        /**
         * Forwards all arguments, including the operation method and parameter group, to the
         * Operation constructor without checks.
         */
        public Conversion(
                String name, 
                Authority auth, 
                CoordinateReferenceSystem sourceCRS,
                CoordinateReferenceSystem targetCRS, 
                MathTransform mathTransform, 
                OperationMethod method,
                ParameterValueGroup paramGroup){
                
                super(name, auth, sourceCRS, targetCRS, mathTransform, method, paramGroup);
                
        }

}
