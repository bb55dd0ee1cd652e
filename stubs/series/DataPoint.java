package series;

/**
 * Stand-in for GraphView's DataPoint.
 */
public class DataPoint {
    public final double x, y;

    public DataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
