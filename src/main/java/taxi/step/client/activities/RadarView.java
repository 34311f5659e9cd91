/*
 * Draws three stroked circles around the view's centre, but only while setShowCircles(true) is
 * set. startAnimation runs an endless linear animator from 0 to 1 whose value becomes phase, and
 * each update redraws. onDraw spaces the circles a third of a cycle apart, so one starts again
 * from the centre while another grows toward the edge and fades out. stopAnimation also runs on
 * detach: it cancels the animator and resets phase, and the next draw shows the still layout.
 */
package taxi.step.client.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The "searching for a car" radar: circles that grow from the centre and fade out while the
 * animation runs. Without the animation the circles stand still at even spacing.
 */
public class RadarView extends View {
    private static final int CIRCLES = 3;
    private static final long PERIOD_MS = 2400;

    private boolean showCircles = false;
    private float phase = 0f; // 0..1, advanced by the animator
    private ValueAnimator animator = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#2196F3"));
    }

    public void setShowCircles(boolean showCircles) {
        this.showCircles = showCircles;
        invalidate();
    }

    /** Does nothing when the animation is already running. */
    public void startAnimation() {
        // The animator is the running flag: it stays non-null from start until stopAnimation
        // clears it, and onDraw uses it to choose the animated layout.
        if (animator != null)
            return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Safe to call when nothing is running. */
    public void stopAnimation() {
        if (animator == null)
            return;
        animator.cancel();
        animator = null;
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showCircles)
            return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The largest radius keeps the whole stroke inside the view; for example, a 200x300 view
        // with a 6 px stroke gives min(100, 150) - 6 = 94. A view too small for its stroke draws
        // nothing.
        float maxRadius = Math.min(cx, cy) - paint.getStrokeWidth();
        if (maxRadius <= 0)
            return;
        boolean animated = animator != null;
        for (int i = 0; i < CIRCLES; i++) {
            // Each circle is offset by i/3 of a cycle and wraps at 1: at phase 0.8 the radii are
            // 0.8, 0.13 and 0.47 of maxRadius, with alphas 51, 221 and 135.
            float p = (phase + (float) i / CIRCLES) % 1f;
            // With no animator, the circles sit still at 1/3, 2/3 and the full radius, all fully
            // opaque.
            if (!animated)
                p = (float) (i + 1) / CIRCLES;
            // Growing circles fade as they reach the edge.
            paint.setAlpha(animated ? (int) (255 * (1f - p)) : 255);
            canvas.drawCircle(cx, cy, maxRadius * p, paint);
        }
    }
}
