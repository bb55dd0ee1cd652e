package graph;

/**
 * Stand-in for GraphView's Viewport: m / n x / y bounds set by hand, o / p their bounds status,
 * e the current bounds.
 */
public class Viewport {
    public final ViewportAxis e = new ViewportAxis();
    public boolean m, n;
    public int o, p;
}
