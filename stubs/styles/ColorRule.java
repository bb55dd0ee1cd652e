package styles;

/**
 * Stand-in for a GraphView ValueDependentColor (com.jjoe64.graphview): the colour rule of a bar
 * series, chosen by kind. Only kept by BarSeries.
 */
public class ColorRule {
    public final int kind;

    public ColorRule(int kind) {
        this.kind = kind;
    }
}
