package series;

/**
 * Stand-in for GraphView's LineGraphSeries.
 */
public class LineSeries extends Series {
    /** Line styles: a the thickness. */
    public final Styles i = new Styles();

    public static class Styles {
        public int a = 5;
    }

    public LineSeries() {
        super(new DataPoint[0]);
    }

    public LineSeries(DataPoint[] points) {
        super(points);
    }
}
