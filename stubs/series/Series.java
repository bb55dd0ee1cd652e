package series;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GraphView's base series: c title, d colour, i(points) resetData.
 */
public abstract class Series {
    public String c;
    public int d = 0xff0077cc;
    public final List<View> graphs = new ArrayList<>();
    private DataPoint[] points;

    protected Series(DataPoint[] points) {
        this.points = points;
    }

    /** Replaces the data and redraws the graphs showing this series. */
    public void i(DataPoint[] newPoints) {
        this.points = newPoints;
        for (View graph : graphs) graph.postInvalidate();
    }

    public DataPoint[] getPoints() {
        return points;
    }
}
