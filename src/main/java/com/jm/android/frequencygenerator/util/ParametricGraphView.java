/*
 * Draws an XY plot. onSizeChanged places the origin at the view's centre, and onDraw paints a mode
 * label, a grey border, axes through the origin and, when pointCount is above zero, the first
 * pointCount floats of points as lime line segments. scale is recomputed on every draw from the
 * view size. The public points, pointCount and linePaint are drawn as they stand.
 */
package com.jm.android.frequencygenerator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jm.android.frequencygenerator.R;

public class ParametricGraphView extends View {

    public ParametricGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(R.color.Lime));
        linePaint.setStrokeWidth(3.0f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 400 by 300 view puts the origin at (200, 150).
        originX = (float)w / 2.0f;
        originY = (float)h / 2.0f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw the mode name
        // Dimensions for mode name
        Paint modePaint = new Paint();
        modePaint.setColor(Color.WHITE);
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        modePaint.setTextSize(10.f * scaledDensity);
        modePaint.setAntiAlias(true);
        float density = getResources().getDisplayMetrics().density;
        float modeHorizontalOffset = 5.f * density;
        float modeVerticalOffset = 5.f * density;
        // Subtracting the negative ascent moves the baseline down so the top of the text sits
        // about 5 dp below the top edge.
        canvas.drawText("XY Mode", modeHorizontalOffset, modeVerticalOffset - modePaint.ascent(), modePaint);

        Paint gridPaint = new Paint(linePaint);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(2.f);

        float right = (float)getWidth();
        float bottom = (float)getHeight();

        // Half the shorter side less 2 pixels: a 400 by 300 view gives 148. onDraw itself does not
        // use it.
        scale = Math.min(right, bottom) / 2.0f - 2.0f;

        canvas.drawRect(0, 0, right - 2, bottom - 2, gridPaint);
        canvas.drawLine(0, originY, getWidth(), originY, gridPaint);
        canvas.drawLine(originX, 0, originX, getHeight(), gridPaint);
        // drawLines uses four floats per segment, and pointCount counts floats rather than points.
        if (pointCount > 0)
            canvas.drawLines(points, 0, pointCount, linePaint);
    }

    public float scale = 100.f;
    /**
     * 796 floats hold at most 199 segments.
     */
    public final float[] points = new float[796];
    public int pointCount = 0;
    public float originX;
    public float originY;

    public final Paint linePaint = new Paint();
}
