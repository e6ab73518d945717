/*
 * Draws a horizontal compass strip that spans 20 degrees across the view width and is centred on
 * the current value, with a target marker, fixed arrows at the top and bottom centre, and a small
 * arrow drawable. onMeasure sizes the background and builds the arrow paths, so it must run before
 * onDraw, which layers the background, the arrow drawable, the scale and then the arrows. setValue
 * either jumps or animates value, and each animation frame writes value and posts a redraw.
 */
package com.garnetro.smartaligner.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.R;

import app.report.AppUtils;

public class CustomAzimuthWidget extends BaseDialWidget {

    private int viewWidth;
    private int viewHeight;
    private int markerX;

    private float minorTickLength;
    private float majorTickLength;
    private float labelBaseline;

    private Point topPoint;
    private Point bottomPoint;

    private Path topArrowPath;
    private Path bottomArrowPath;

    private Path minorTickPath;
    private Path majorTickPath;

    private ValueAnimator.AnimatorUpdateListener animationUpdateListener;

    private CustomAzimuthAnimator animationRunner = new CustomAzimuthAnimator();

    public CustomAzimuthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawScale(Canvas canvas, int w, int h) {
        // calculate scale metrics
        int ppd = w / 20;

        // draw target marker
        if (targetMarkerDrawable != null && target != null) {
            // calculate target marker width and offset
            double degOffset = AppUtils.angleDifference(value, target);
            double pxOffset = degOffset * ppd;
            int markerWidth = ppd * 2;
            // The marker is moved left of centre by ppd pixels per degree of offset. Width 400
            // with an angleDifference of 3 puts its left edge at 200 - 60 - 20 = 120.
            markerX = (int) ((w / 2 - pxOffset)) - (markerWidth / 2);

            targetMarkerDrawable.setBounds(
                    markerX,
                    offsetY, markerX + markerWidth - 3,
                    offsetY + h);
            targetMarkerDrawable.draw(canvas);

            // draw arrow path
            scratchPath.reset();
            // The needle is drawn 3 px left of the marker's nominal centre, matching the 3 px
            // taken off its right edge.
            scratchPath.moveTo(markerX + markerWidth / 2 - 3, 0);
            scratchPath.lineTo(markerX + markerWidth / 2 - 3, offsetY + h);
            scratchPath.close();

            canvas.drawPath(scratchPath, needlePaint);
        }

        double start = value - 10;
        // Dropping the fraction puts ticks on whole degrees. Java % keeps the sign, so a negative
        // start is rounded up instead, and -2.5 becomes -2.
        double angle = start - (start % 1);
        double end = start + 20;
        // startX is subtracted from each tick so that start lands at x = 0. With value 100.4 and
        // ppd 20, startX is 1808, the 90 tick sits at -8, the 100 tick at 192, and value itself at
        // 200, the centre.
        int startX = (int) (start * ppd);

        while (angle < end) {
            int x = (int) (angle * ppd) - startX;

            // draw subtick
            minorTickPath.reset();
            minorTickPath.moveTo(x, 0);
            minorTickPath.lineTo(x, minorTickLength);
            minorTickPath.close();

            canvas.drawPath(minorTickPath, minorTickPaint);

            // angle is always a whole number here, so every tenth degree, negatives like -10
            // included, gets a major tick and a label.
            if (angle % 10 == 0) {
                majorTickPath.reset();
                majorTickPath.moveTo(x, 0);
                majorTickPath.lineTo(x, majorTickLength);
                majorTickPath.close();

                canvas.drawPath(majorTickPath, majorTickPaint);

                double label = angle;

                // Labels wrap once into 0..359, so the strip reads 350, 0, 10 across north instead
                // of 360 or -10.
                if (angle >= 360)
                    label = angle - 360;
                if (angle < 0)
                    label = angle + 360;

                String labelText = Integer.toString((int) label);
                canvas.drawText(labelText, x - measureTextWidth(labelText) / 2, labelBaseline, labelPaint);
            }

            angle += 1.0;
        }
    }

    @Override
    protected void initWidget(AttributeSet attrs) {
        // pre-calculate tick length
        this.minorTickLength = AppUtils.dpToPx(getContext(), 7);
        this.majorTickLength = AppUtils.dpToPx(getContext(), 15);

        this.animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float updatedAngle = (Float) animation.getAnimatedValue();
                value = updatedAngle.doubleValue();
                postInvalidate();
            }
        };

        this.labelBaseline = AppUtils.dpToPx(getContext(), 55);

        this.minorTickPath = new Path();
        this.majorTickPath = new Path();

        // background of the scale
        backgroundDrawable = (GradientDrawable)
                ContextCompat.getDrawable(getContext(), R.drawable.custom_azimuth_widget_background);

        // used to show arrow for target value
        targetMarkerDrawable = (GradientDrawable)
                ContextCompat.getDrawable(getContext(), R.drawable.custom_azimuth_target_marker);

        this.topPoint = new Point();
        this.bottomPoint = new Point();

        super.initWidget(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the background
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }

        arrowDrawable.draw(canvas);

        // draw the scale
        drawScale(canvas, viewWidth, viewHeight);

        canvas.drawPath(topArrowPath, targetPaint);
        canvas.drawPath(bottomArrowPath, targetPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // precalculate path
        this.topPoint.x = viewWidth / 2 - 15;
        this.topPoint.y = 0;
        // Both arrows are 30 px long with an origin 15 px left of centre; the top arrow points
        // south from y = 0 and the bottom one points north from the last pixel row.
        this.topArrowPath = AppUtils.buildArrowPath(topPoint, 30, AppUtils.Direction.SOUTH);
        this.bottomPoint.x = viewWidth / 2 - 15;
        this.bottomPoint.y = viewHeight - 1;
        this.bottomArrowPath = AppUtils.buildArrowPath(bottomPoint, 30, AppUtils.Direction.NORTH);

        if (this.backgroundDrawable != null) {
            this.backgroundDrawable.setBounds(
                    this.offsetX, this.offsetY,
                    this.offsetX + this.viewWidth, this.offsetY + this.viewHeight
            );
        }

        this.arrowDrawable.setBounds(viewWidth / 2, 0, viewWidth / 2 + 10, 10);
    }

    public void setValue(Double newValue) {
        // sometimes this gets called with null values
        if (newValue == null) {
            // do nothing
        } else if (newValue < 180 && this.value > 180 ||
                newValue > 180 && this.value < 180)
        {
            // The value jumps without animation when it crosses 180 in either direction, as in 350
            // to 10 or 170 to 190. The animator does not wrap, so 350 to 10 would otherwise sweep
            // back through 340 degrees. A value of exactly 180 on either side animates.
            this.value = newValue;
            postInvalidate();
        } else {
            // The first non-null value also animates, starting from the initial 0.0, unless it is
            // above 180.
            this.animationRunner.startAnimation(newValue);
        }
    }

    private class CustomAzimuthAnimator implements Runnable {
        ValueAnimator animator;

        public void startAnimation(Double newValue) {
            if (this.animator != null) {
                // Cancelling the running animator stops two animators from writing value at once;
                // the new one starts from wherever value stopped.
                this.animator.cancel();
            }

            float start = value.floatValue();
            float end = newValue.floatValue();

            animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(200);
            animator.addUpdateListener(animationUpdateListener);
            run();
        }

        @Override
        public void run() {
            this.animator.start();
        }
    };
}
