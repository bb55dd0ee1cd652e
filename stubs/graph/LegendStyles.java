package graph;

/**
 * Stand-in for GraphView's legend styles: a text size, c spacing, d background colour, f padding,
 * g background alpha.
 */
public class LegendStyles {
    public float a;
    public int c, d, f, g;
}
