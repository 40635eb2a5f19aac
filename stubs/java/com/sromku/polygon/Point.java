// Stand-in for com.sromku.polygon (polygon-contains-point, not served): only the Point the app uses.
package com.sromku.polygon;

public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
