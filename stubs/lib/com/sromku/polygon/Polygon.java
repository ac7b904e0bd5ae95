// Stand-in for the com.sromku.polygon library (not served here): a closed outline that tells
// whether a point lies inside it.
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final List<Point> mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    /** Counts the crossings of a ray from the point to the right: an odd count is inside. */
    public boolean contains(Point point) {
        boolean inside = false;
        int n = mVertices.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point a = mVertices.get(i);
            Point b = mVertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> mVertices = new ArrayList<Point>();

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(mVertices);
        }
    }
}
