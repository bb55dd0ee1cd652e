package graph;

/**
 * Stand-in for GraphView's viewport rectangle: a min x, b max x, c max y, d min y.
 */
public class ViewportAxis {
    public double a, b, c, d;
}
