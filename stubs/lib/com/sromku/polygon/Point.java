// Stand-in for the com.sromku.polygon library (not served here): a point of a plane.
package com.sromku.polygon;

public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
