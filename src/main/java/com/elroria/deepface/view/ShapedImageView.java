/*
 * Clips an ImageView's normal drawing to a shape and can outline it. Each onDraw rebuilds one Path
 * from the current size, clips the image to it and then strokes the same path. The setters only
 * store values and invalidate.
 */
package com.elroria.deepface.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn as a circle (SHAPE_CIRCLE) or a rounded rectangle (SHAPE_ROUND_RECT), with a stroke. */
public class ShapedImageView extends ImageView {

    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_ROUND_RECT = 2;

    private int shape = SHAPE_CIRCLE;
    /**
     * The corner radius in pixels is used only for round rectangles; its default of 0 gives square
     * corners.
     */
    private int radius;
    private final Path path = new Path();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapedImageView(Context context) {
        this(context, null);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width 0 is the no-outline value that onDraw checks for, not a hairline.
        strokePaint.setStrokeWidth(0);
    }

    public void setShape(int shape, int radius) {
        this.shape = shape;
        setShapeRadius(radius);
    }

    public void setShapeRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        path.reset();
        // Any shape other than SHAPE_CIRCLE is drawn as a rounded rectangle.
        if (shape == SHAPE_CIRCLE) path.addOval(bounds, Path.Direction.CW);
        else path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the stroke is drawn unclipped. Because
        // the path runs along the view's edges, half the stroke lies outside its bounds.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        if (strokePaint.getStrokeWidth() > 0) canvas.drawPath(path, strokePaint);
    }
}
