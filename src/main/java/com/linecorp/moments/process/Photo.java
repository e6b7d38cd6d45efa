/*
 * A serializable record of one image's file path and its pixel width and height, which PhotoSet
 * groups, decodes and downscales.
 */
package com.linecorp.moments.process;

import java.io.Serializable;

public class Photo implements Serializable {

    private String fPath;
    private int fWidth, fHeight;

    public Photo(String path, int width, int height) {
        this.fPath = path;
        this.fWidth = width;
        this.fHeight = height;
    }

    public int getWidth() {
        return fWidth;
    }

    public int getHeight() {
        return fHeight;
    }

    public String getPath() {
        return fPath;
    }
}
