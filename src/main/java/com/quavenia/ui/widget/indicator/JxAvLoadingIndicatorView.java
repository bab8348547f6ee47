/*
 * Draws a 270° open arc whose start angle follows the uptime clock, so the arc makes one full turn
 * every 1000 ms. After each draw it asks for the next frame while the view is visible; hide makes
 * the view GONE, which ends that cycle.
 */
package com.quavenia.ui.widget.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: an arc that turns once a second while the view is shown.
 */
public class JxAvLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public JxAvLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public JxAvLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the oval is inset by the full stroke so
        // the round-capped line stays inside the view; for example, 100×80 gives a stroke of 8 and
        // an oval from (8, 8) to (92, 72).
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The expression evaluates left to right; at uptime 12 250 ms it is 250 × 360 / 1000 =
        // 90°.
        float start = SystemClock.uptimeMillis() % 1000 * 360f / 1000;
        canvas.drawArc(oval, start, 270, false, paint);
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
