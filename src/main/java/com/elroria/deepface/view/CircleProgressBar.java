/*
 * setProgress stores the value and invalidates, and onDraw rebuilds the ring from the view's
 * current size.
 */
package com.elroria.deepface.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Progress from 0 to 100, drawn as an arc over a faint circle. */
public class CircleProgressBar extends View {

    private float progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the oval is inset by that amount so the
        // stroke stays inside the view. For example, a 200x200 view gets a 20 px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        RectF bounds = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(Color.WHITE);
        // The arc starts at 12 o'clock and sweeps clockwise, so 50 gives 180 degrees. Values are
        // not clamped.
        canvas.drawArc(bounds, -90, progress * 360 / 100, false, paint);
    }
}
