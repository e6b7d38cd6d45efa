/*
 * A coordinate operation of the conic kind, holding the same data as Projection with no behavior
 * of its own.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

public class ConicProjection extends Projection implements Serializable {

        
        private static final long serialVersionUID = -230007862320489813L;

        /**
         * Every argument, including the method and parameter group, is passed unchanged to the
         * Projection constructor.
         */
        public ConicProjection(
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
