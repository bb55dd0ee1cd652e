package series;

import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;

import styles.ColorRule;

/**
 * Stand-in for GraphView's BarGraphSeries (com.jjoe64.graphview.series). The GraphView stand-in
 * draws it like every series, as a line in its colour; the bar fields are only kept.
 */
public class BarSeries extends Series {
    /** bars drawn last, by their rectangle */
    public HashMap<RectF, DataPoint> drawnPoints;
    public Paint paint;
    /** value-dependent colour */
    public ColorRule colorRule;
    /** spacing between bars in percent */
    public int alpha;
    /** values drawn on top of the bars */
    public boolean drawValues;

    public BarSeries() {
        super(new DataPoint[0]);
    }

    public BarSeries(DataPoint[] points) {
        super(points);
    }
}
