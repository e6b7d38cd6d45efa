/*
 * Applies two math transforms one after the other, passing every point through the first transform
 * and then the second. The source dimensions come from the first transform and the target
 * dimensions from the second.
 */
package com.naver.maroon.referencing.operation;

import java.io.Serializable;

public class ConcatenatedTransform extends MathTransform implements Serializable {

        
        private static final long serialVersionUID = 1156534029185485942L;
        
        private MathTransform fTransform1;
        private MathTransform fTransform2;

        public ConcatenatedTransform(MathTransform transform1, MathTransform transform2){
                fTransform1 = transform1;
                fTransform2 = transform2;
        }
        
        @Override
        public int getSourceDimensions() {
                return fTransform1.getSourceDimensions();
        }

        @Override
        public int getTargetDimensions() {
                return fTransform2.getTargetDimensions();
        }

        @Override
        public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
                // The temporary buffer is sized by the first transform's output dimensions. For
                // example, 3 points with a 2-dimensional output need 6 doubles. The second
                // transform then reads from offset 0 of this buffer.
                double[] stepPts = new double[fTransform1.getTargetDimensions() * numPts];
                fTransform1.transform(srcPts, srcOff, stepPts, 0, numPts);
                fTransform2.transform(stepPts, 0, dstPts, dstOff, numPts);
        }

}
