/*
 * Keeps a private copy of the matrix and hands out only copies, so callers cannot change it. The
 * dimensions come from the matrix size, transform multiplies each point in homogeneous form, and
 * inverse inverts a copy.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.operation.matrix.XMatrix;

import java.io.Serializable;

/**
 * Applies a (target + 1) × (source + 1) affine matrix, e.g. a datum shift in geocentric space, a
 * unit change or an axis swap.
 */
public class AffineTransform extends MathTransform implements Serializable {

    private static final long serialVersionUID = -2468234470787478394L;

    private final XMatrix fMatrix;

    public AffineTransform(XMatrix matrix) {
        fMatrix = (XMatrix) matrix.clone();
    }

    public XMatrix getMatrix() {
        return (XMatrix) fMatrix.clone();
    }

    @Override
    public int getSourceDimensions() {
        // One column belongs to the translation, so a 4×4 matrix maps 3-D to 3-D and a 3×4 matrix
        // maps 3-D to 2-D.
        return fMatrix.getNumCol() - 1;
    }

    @Override
    public int getTargetDimensions() {
        return fMatrix.getNumRow() - 1;
    }

    @Override
    public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
        int srcDim = getSourceDimensions();
        int dstDim = getTargetDimensions();
        double[] point = new double[srcDim];
        for (int i = 0; i < numPts; i++) {
            // Each point is copied out first, so when srcPts and dstPts are the same array,
            // writing a point's output cannot change its own input mid-sum.
            System.arraycopy(srcPts, srcOff + i * srcDim, point, 0, srcDim);
            for (int r = 0; r < dstDim; r++) {
                // The sum starts from the translation column. The matrix's last row is never read.
                double sum = fMatrix.getElement(r, srcDim);
                for (int c = 0; c < srcDim; c++) {
                    sum += fMatrix.getElement(r, c) * point[c];
                }
                dstPts[dstOff + i * dstDim + r] = sum;
            }
        }
    }

    @Override
    public MathTransform inverse() {
        XMatrix inverse = (XMatrix) fMatrix.clone();
        inverse.invert();
        return new AffineTransform(inverse);
    }
}
