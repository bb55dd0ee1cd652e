package graph;

/**
 * Stand-in for GraphView's grid label styles: j horizontal labels visible, k vertical labels visible.
 */
public class LabelStyles {
    public boolean j = true;
    public boolean k = true;
}
