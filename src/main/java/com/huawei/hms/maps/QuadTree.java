/*
 * Spatial index of positioned items inside fixed rectangular bounds. Each node is a leaf holding a
 * set of items until it has more than 50; it then splits into four equal quadrants and pushes its
 * items down. Insert and remove send a point to a single quadrant by comparing it with the node's
 * midpoints. Query walks every child whose bounds intersect the search box. Node depth is capped
 * at 40, and leaves at that depth stop splitting.
 */
package com.huawei.hms.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuadTree<T extends QuadTree.Positioned> {
    private static final int BUCKET_SIZE = 50;
    private static final int LEVEL_MAX = 40;
    private final int depth;
    private final Bounds bounds;
    /**
     * Null marks a leaf; once set, this node's items stay null and all items live in the children.
     */
    private List<QuadTree<T>> children = null;
    private Set<T> items;

    public interface Positioned {
        Point getLocation();
    }

    public QuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    private QuadTree(Bounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    private void insertAt(double x, double y, T item) {
        if (children == null) {
        } else {
            // Quadrants: 0 = (x < midX, y < midY), 1 = (x >= midX, y < midY), 2 = (x < midX, y >= midY), 3 = rest
            children.get(y < bounds.midY ? x < bounds.midX ? 0 : 1 : x < bounds.midX ? 2 : 3).insertAt(x, y, item);
            return;
        }
        if (items == null) {
            items = new HashSet<>();
        }
        items.add(item);
        // Leaves at depth 40 keep growing past 50 items.
        if (items.size() > BUCKET_SIZE && depth < LEVEL_MAX) {
            split();
        }
    }


    private void collect(Bounds bound, Collection<T> values) {
        if (!bounds.intersects(bound)) {
            return;
        }
        if (children != null) {
            for (QuadTree<T> quadTree : children) {
                quadTree.collect(bound, values);
            }
            return;
        }
        if (items == null) {
            return;
        }
        // A leaf lying wholly inside the query box adds all its items without testing each point.
        if (bound.containsBounds(bounds)) {
            values.addAll(items);
            return;
        }
        for (T item : items) {
            if (bound.containsPoint(item.getLocation())) {
                values.add(item);
            }
        }
    }

    private void split() {
        List<QuadTree<T>> tmpTrees = new ArrayList<>(4);
        tmpTrees.add(new QuadTree(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
        tmpTrees.add(new QuadTree(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
        tmpTrees.add(new QuadTree(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
        tmpTrees.add(new QuadTree(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));
        // Children are set before the items are inserted again, so insertAt sends each one down.
        // The order of the four must match the indexes that insertAt and removeAt compute.
        children = tmpTrees;
        Set<T> tmpItems = items;
        items = null;
        for (T item : tmpItems) {
            insertAt(item.getLocation().x, item.getLocation().y, item);
        }
    }

    /**
     * Follows the same route as insertAt, so it finds the item only if its location is unchanged
     * since insertion; emptied leaves are not merged back.
     */
    private boolean removeAt(double x, double y, T item) {
        if (children == null) {
            return items == null ? false : items.remove(item);
        } else {
            int index;
            if (y < bounds.midY) {
                index = x < bounds.midX ? 0 : 1;
            } else {
                index = x < bounds.midX ? 2 : 3;
            }
            return children.get(index).removeAt(x, y, item);
        }
    }

    public Collection<T> query(Bounds bound) {
        Collection<T> result = new ArrayList<>();
        collect(bound, result);
        return result;
    }

    public void clear() {
        children = null;
        if (items != null) {
            items.clear();
        }
    }

    public void insert(T item) {
        Point latLng = item.getLocation();
        // Points outside the root bounds are dropped without notice.
        if (bounds.contains(latLng.x, latLng.y)) {
            insertAt(latLng.x, latLng.y, item);
        }
    }

    public boolean remove(T item) {
        Point point = item.getLocation();
        if (bounds.contains(point.x, point.y)) {
            return removeAt(point.x, point.y, item);
        }
        return false;
    }
}
