/*
 * Chains a sequence of coordinate operations into one operation that runs from the first
 * operation's source CRS to the last one's target CRS. The constructor flattens nested chains into
 * one list, and getMathTransform builds the combined transform lazily from that list and caches
 * it.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConcatenatedOperation extends CoordinateOperation implements Serializable {

        
        private static final long serialVersionUID = -6931911250222274911L;
        
        private MathTransform fTransform = null;
        /**
         * Holds the flattened operations, kept free of ConcatenatedOperation instances and null
         * elements.
         */
        private List<CoordinateOperation> fOperations = new ArrayList<CoordinateOperation>();

        public ConcatenatedOperation(String name, Authority auth, CoordinateOperation[] operations){

                // The array must be non-empty, or indexing the first and last elements throws. No
                // transform is passed up, because getMathTransform is overridden to build one.
                super(
                        name, auth, 
                        operations[0].getSourceCRS(), 
                        operations[operations.length - 1].getTargetCRS(), 
                        null
                );
                
                // Nested concatenations are flattened into a single list
                for(CoordinateOperation co : operations){
                        // A nested chain is already flat by construction, so adding its list keeps
                        // this one flat. Null elements fail both instanceof tests and are dropped.
                        if(co instanceof ConcatenatedOperation){
                                fOperations.addAll(((ConcatenatedOperation)co).getOperations());
                        }else if(co instanceof CoordinateOperation){
                                fOperations.add(co);
                        }
                }
                
        }
        
        public List<CoordinateOperation> getOperations(){
                // Returns the live internal list, so changes to it affect later transform building
                // unless the transform is already cached.
                return fOperations;
        }
        
        @Override
        public MathTransform getMathTransform(){
                MathTransform transform = null;
                try{
                        if(fTransform == null){
                                MathTransformFactory mathFac = new MathTransformFactory();
                                MathTransform lastTransform = null;
                                // Folds the transforms left to right: for operations A, B, C the
                                // result is
                                // createConcatenatedTransform(createConcatenatedTransform(A, B),
                                // C). An empty list yields null.
                                for(CoordinateOperation operation : fOperations){
                                        if(lastTransform == null){
                                                lastTransform = operation.getMathTransform();
                                        }else{
                                                lastTransform = mathFac.createConcatenatedTransform(lastTransform, operation.getMathTransform());
                                        }
                                }
                                fTransform = lastTransform;
                        }
                }catch(Exception e){
                        // Any failure returns null and caches nothing, so the next call tries to
                        // build the transform again.
                        return transform;
                }
                transform = fTransform;
                return transform;
        }
        
}
