package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import graph.Viewport;
import series.DataPoint;
import series.Series;

/**
 * Stand-in for GraphView (com.jjoe64.graphview). A View that keeps its series and viewport and
 * draws each series as a line in its colour within the viewport's bounds. a(series) is addSeries.
 */
public class GraphView extends View {
    private final List<Series> series = new ArrayList<>();
    private final GridLabelRenderer gridLabelRenderer = new GridLabelRenderer();
    private final Viewport viewport = new Viewport();
    private final LegendRenderer legendRenderer = new LegendRenderer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return gridLabelRenderer;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    /** Adds a series and redraws. */
    public void a(Series s) {
        series.add(s);
        s.graphs.add(this);
        postInvalidate();
    }

    /** The series added so far, in order. */
    public List<Series> getSeries() {
        return series;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minX = viewport.e.a, maxX = viewport.e.b, minY = viewport.e.d, maxY = viewport.e.c;
        if (!viewport.m || !viewport.n) {
            double loX = Double.MAX_VALUE, hiX = -Double.MAX_VALUE, loY = Double.MAX_VALUE, hiY = -Double.MAX_VALUE;
            for (Series s : series) {
                for (DataPoint p : s.getPoints()) {
                    loX = Math.min(loX, p.x); hiX = Math.max(hiX, p.x);
                    loY = Math.min(loY, p.y); hiY = Math.max(hiY, p.y);
                }
            }
            if (!viewport.m && loX <= hiX) { minX = loX; maxX = hiX; }
            if (!viewport.n && loY <= hiY) { minY = loY; maxY = hiY; }
        }
        if (maxX <= minX || maxY <= minY) return;
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        for (Series s : series) {
            DataPoint[] points = s.getPoints();
            if (points.length < 2) continue;
            Path path = new Path();
            for (int i = 0; i < points.length; i++) {
                float px = (float) ((points[i].x - minX) / (maxX - minX) * w);
                float py = (float) ((maxY - points[i].y) / (maxY - minY) * h);
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            paint.setColor(s.d);
            canvas.save();
            canvas.clipRect(0, 0, w, h);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
