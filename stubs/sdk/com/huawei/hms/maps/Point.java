// Stand-in for the HMS Core SDK (not served): a point on the map plane.
package com.huawei.hms.maps;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
