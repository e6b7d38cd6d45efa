package com.naver.maroon.referencing.cs;

/**
 * The directions a WKT AXIS element may name.
 */
public enum AxisDirection {
    OTHER, NORTH, SOUTH, EAST, WEST, UP, DOWN
}
