/*
 * Holds a named operation's source CRS, target CRS and the math transform that maps coordinates
 * between them. Subclasses such as ConcatenatedOperation pass a null transform and override
 * getMathTransform to supply their own.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;

import java.io.Serializable;

public class CoordinateOperation extends ReferenceSystem implements Serializable {

        
        private static final long serialVersionUID = 8684407478165722571L;
        
        private CoordinateReferenceSystem fSourceCRS;
        private CoordinateReferenceSystem fTargetCRS;
        private MathTransform fTransform;

        public CoordinateOperation(
                String name, 
                Authority auth, 
                CoordinateReferenceSystem sourceCRS,
                CoordinateReferenceSystem targetCRS,
                MathTransform transform
        ){
                
                super(name, auth);
                
                fSourceCRS = sourceCRS;
                fTargetCRS = targetCRS;
                fTransform = transform;
                
        }
        
        /**
         * Returns the transform given at construction, which may be null; subclasses may compute
         * it instead.
         */
        public MathTransform getMathTransform(){
                return fTransform;
        }
        
        public CoordinateReferenceSystem getSourceCRS(){
                return fSourceCRS;
        }
        
        public CoordinateReferenceSystem getTargetCRS(){
                return fTargetCRS;
        }
        
        @Override
        public String toWKT() throws UnsupportedOperationException{
                
                // No WKT form is produced here, so callers get null rather than an exception.
                return null;
                
        }

}
