/*
 * Maps coordinates onto one level of a regular grid of square cells anchored at the bounding box's
 * minimum corner. gridBlock turns an envelope into an inclusive index range, which getNumGrids
 * counts and getGrids walks row by row.
 */
package com.naver.maroon.grid;

import com.vividsolutions.jts.geom.Envelope;

import java.util.Iterator;

public class GridLevel {

    /**
     * Indexes into the array from gridBlock: start column, start row, end column, end row, all
     * inclusive.
     */
    public static final int SX = 0;
    public static final int SY = 1;
    public static final int EX = 2;
    public static final int EY = 3;

    private final int fLevel;
    private final Envelope fBoundingBox;
    private final double fCellSize;
    private final long fNumColumns;
    private final long fNumRows;

    public GridLevel(int level, Envelope bbox, double cellSize) {
        fLevel = level;
        fBoundingBox = bbox;
        fCellSize = cellSize;
        // Rounds up so a partial last cell counts: width 10 with cell size 3 gives 4 columns.
        fNumColumns = (long) Math.ceil(bbox.getWidth() / cellSize);
        fNumRows = (long) Math.ceil(bbox.getHeight() / cellSize);
    }

    public Envelope getBoundingBox() {
        return fBoundingBox;
    }

    public double getCellSize() {
        return fCellSize;
    }

    public long getNumColumns() {
        return fNumColumns;
    }

    public long getNumRows() {
        return fNumRows;
    }

    public long[] getGrid(double x, double y) {
        // Truncates the offset, so x at minX+7.5 with cell size 3 is column 2; only the lower side
        // is clamped to 0.
        return new long[] { Math.max(0, (long) ((x - fBoundingBox.getMinX()) / fCellSize)),
                Math.max(0, (long) ((y - fBoundingBox.getMinY()) / fCellSize)) };
    }

    public long[] gridBlock(Envelope bbox) {
        // End indices are capped at the last column or row, so an envelope overhanging the grid is
        // cut to it.
        return new long[] { Math.max(0, (long) ((bbox.getMinX() - fBoundingBox.getMinX()) / fCellSize)),
                Math.max(0, (long) ((bbox.getMinY() - fBoundingBox.getMinY()) / fCellSize)),
                Math.min((long) ((bbox.getMaxX() - fBoundingBox.getMinX()) / fCellSize), fNumColumns - 1),
                Math.min((long) ((bbox.getMaxY() - fBoundingBox.getMinY()) / fCellSize), fNumRows - 1) };
    }

    public long getNumGrids(Envelope bbox) {
        long[] block = gridBlock(bbox);
        // Columns 1 to 3 and rows 0 to 1 give 3 × 2 = 6 cells.
        return (block[EX] - block[SX] + 1) * (block[EY] - block[SY] + 1);
    }

    public Iterator<long[]> getGrids(Envelope bbox, final long[] dest) {
        final long[] block = gridBlock(bbox);
        return new Iterator<long[]>() {
            private long[] fNext;
            private long fX = block[SX];
            private long fY = block[SY];
            // prefetch the first cell
            {
                // Loads the first cell into fNext; the null this call returns is discarded.
                next();
            }

            @Override
            public boolean hasNext() {
                return fNext != null;
            }

            @Override
            public long[] next() {
                long[] grid = fNext;
                long[] next = null;
                long x = fX;
                long y = fY;
                // Columns advance first and wrap to the next row; the row bound ends the walk, and
                // an empty block yields nothing.
                if (++fX > block[EX]) {
                    fX = block[SX];
                    ++fY;
                }
                if (x <= block[EX] && y <= block[EY]) {
                    next = new long[] { x, y };
                }
                fNext = next;
                // The cell returned goes into dest; the prefetched next one is kept apart.
                if (dest != null && grid != null) {
                    // With dest given, every call returns that same array, so callers must copy it
                    // before the next call; past the last cell next returns null.
                    dest[0] = grid[0];
                    dest[1] = grid[1];
                    return dest;
                }
                return grid;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public int getLevel() {
        return fLevel;
    }
}
