package net.dalraria.japng.argb8888;

/**
 * Pixels as ARGB ints, row by row, with a stride of width.
 */
public class Argb8888Bitmap {
    public final int[] array;
    public final int width;
    public final int height;

    public Argb8888Bitmap(int width, int height) {
        this.array = new int[width * height];
        this.width = width;
        this.height = height;
    }
}
