/*
 * Stores a matrix row by row in one flat array, with element (row, col) at row·numCol + col.
 * invert and multiply build a new array and swap it in, so the dimensions never change. clone
 * copies the array, so a copy's setElement does not reach the original.
 */
package com.naver.maroon.referencing.operation.matrix;

import java.io.Serializable;

/**
 * A dense matrix of doubles, used for the affine parts of coordinate operations. invert and
 * multiply work in place.
 */
public class XMatrix implements Cloneable, Serializable {

    private static final long serialVersionUID = -2376251093766434379L;

    private final int fNumRow;
    private final int fNumCol;
    /**
     * Not final because invert and multiply replace the array rather than overwrite it.
     */
    private double[] fElements;

    /**
     * A size × size identity matrix.
     */
    public XMatrix(int size) {
        this(size, size);
        for (int i = 0; i < size; i++) {
            fElements[i * size + i] = 1;
        }
    }

    /**
     * A numRow × numCol matrix of zeros.
     */
    public XMatrix(int numRow, int numCol) {
        fNumRow = numRow;
        fNumCol = numCol;
        fElements = new double[numRow * numCol];
    }

    public int getNumRow() {
        return fNumRow;
    }

    public int getNumCol() {
        return fNumCol;
    }

    public double getElement(int row, int col) {
        return fElements[row * fNumCol + col];
    }

    public void setElement(int row, int col, double value) {
        fElements[row * fNumCol + col] = value;
    }

    public boolean isIdentity() {
        for (int r = 0; r < fNumRow; r++) {
            for (int c = 0; c < fNumCol; c++) {
                if (fElements[r * fNumCol + c] != (r == c ? 1 : 0)) {
                    return false;
                }
            }
        }
        // A non-square matrix fails even when its elements match the identity pattern; for
        // example, a 2×3 matrix with ones at (0,0) and (1,1) passes the loops but returns false.
        return fNumRow == fNumCol;
    }

    /**
     * Replaces this matrix by this × matrix.
     */
    public void multiply(XMatrix matrix) {
        // The argument must be square and have as many rows as this matrix has columns, so the
        // result keeps this matrix's shape: a 3×2 times a 2×2 stays 3×2.
        if (fNumCol != matrix.fNumRow || matrix.fNumRow != matrix.fNumCol) {
            throw new IllegalArgumentException("Matrix sizes do not match");
        }
        double[] result = new double[fNumRow * fNumCol];
        for (int r = 0; r < fNumRow; r++) {
            for (int c = 0; c < fNumCol; c++) {
                double sum = 0;
                // k runs to fNumCol, which the check above made equal to matrix.fNumRow.
                for (int k = 0; k < fNumCol; k++) {
                    sum += fElements[r * fNumCol + k] * matrix.fElements[k * matrix.fNumCol + c];
                }
                result[r * fNumCol + c] = sum;
            }
        }
        fElements = result;
    }

    /**
     * Replaces this matrix by its inverse (Gauss-Jordan with partial pivoting).
     */
    public void invert() {
        if (fNumRow != fNumCol) {
            throw new IllegalArgumentException("Matrix is not square");
        }
        int n = fNumRow;
        // Elimination works on a copy, so a singular matrix throws before fElements changes and
        // the matrix is left intact.
        double[] a = fElements.clone();
        // inv starts as the identity; every row operation on a is repeated on inv, so inv ends as
        // the inverse once a becomes the identity.
        double[] inv = new XMatrix(n).fElements;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                // Picks the row with the largest magnitude in this column to limit rounding error.
                if (Math.abs(a[r * n + col]) > Math.abs(a[pivot * n + col])) {
                    pivot = r;
                }
            }
            // Only an exact zero pivot is rejected; a nearly singular matrix still inverts.
            if (a[pivot * n + col] == 0) {
                throw new IllegalArgumentException("Matrix is singular");
            }
            if (pivot != col) {
                swapRows(a, n, pivot, col);
                swapRows(inv, n, pivot, col);
            }
            // Scales the pivot row so the pivot becomes 1 before it is used to clear the column in
            // every other row.
            double p = a[col * n + col];
            for (int c = 0; c < n; c++) {
                a[col * n + c] /= p;
                inv[col * n + c] /= p;
            }
            for (int r = 0; r < n; r++) {
                if (r != col) {
                    double factor = a[r * n + col];
                    if (factor != 0) {
                        for (int c = 0; c < n; c++) {
                            a[r * n + c] -= factor * a[col * n + c];
                            inv[r * n + c] -= factor * inv[col * n + c];
                        }
                    }
                }
            }
        }
        fElements = inv;
    }

    private static void swapRows(double[] m, int n, int r1, int r2) {
        for (int c = 0; c < n; c++) {
            double t = m[r1 * n + c];
            m[r1 * n + c] = m[r2 * n + c];
            m[r2 * n + c] = t;
        }
    }

    @Override
    public Object clone() {
        try {
            XMatrix copy = (XMatrix) super.clone();
            // Without its own array, setElement on the copy would also change the original.
            copy.fElements = fElements.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
