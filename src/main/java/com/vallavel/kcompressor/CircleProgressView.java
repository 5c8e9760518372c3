/*
 * Draws a circular progress ring. setProgress stores a clamped value and schedules a redraw, and
 * onDraw paints a grey full track, a green arc for the progress and the percentage text, all sized
 * from the display density set in the constructor.
 */
package com.vallavel.kcompressor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows a progress of 0 to 100, with the percentage written in its centre.
 */
public class CircleProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(12 * density);
        trackPaint.setColor(0xFF1F2937);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF22C55E);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36 * density);
    }

    public void setProgress(int value) {
        // Clamps to 0..100, so 150 draws a full ring and -5 an empty one; invalidate() makes
        // onDraw run again with the new value.
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void resetProgress() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the view: at density 2 the stroke is 24 px and the inset is 12 px.
        float inset = trackPaint.getStrokeWidth() / 2f;
        // The shorter side sets the ring's size, so in a 300×200 view the ring is 200×200 against
        // the left edge.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(bounds, trackPaint);
        // The arc starts at -90° (twelve o'clock) and sweeps clockwise: progress 25 gives 90°,
        // ending at three o'clock.
        canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, arcPaint);
        // Ascent is negative and descent positive, so subtracting their mean centres the text:
        // with ascent -30 and descent 8 the baseline is centerY + 11.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", bounds.centerX(), baseline, textPaint);
    }
}
