package com.garnetro.smartaligner.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

/**
 * Horizontal compass strip that shows 30 degrees across the view width, centred on value, with an
 * optional marker for target.
 */
public class AzimuthWidget extends BaseAzimuthWidget {

    private ValueAnimator.AnimatorUpdateListener animationUpdateListener;
    private AzimuthAnimator animationRunner = new AzimuthAnimator();

    private float minorTickLength;
    private float midTickLength;
    private float majorTickLength;
    private float labelBaseline;

    private Path tickPath;
    private Path outlinePath;
    private Path arcPath;
    private Path scratchPath;

    private int tickOffsetX; // offset for first tick
    private int pixelsPerDegree;

    private Point arcOrigin;
    private Point pivotPoint;

    private int viewWidth;
    private int viewHeight;
    private int markerX;
    private int lastWidth;
    private int lastHeight;

    private boolean firstValue;

    public AzimuthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the tick path once per size. It holds 40 ticks from -15 to 24, so there is room to
     * shift left by up to 10 degrees while drawing. Example: w=600 gives ppd=20 and x=0; w=610
     * gives ppd=20 and x=5, which centres the 600 px the scale uses.
     */
    private void buildTicks(int w, int h) {
        int ppd = w / 30;
        int x = w / 2 - ((ppd * 30) / 2); // first x position

        pixelsPerDegree = ppd;
        tickOffsetX = x;

        // A zero width leaves tickPath null, and onDraw would then fail in drawTicks.
        if (w > 0) {
            tickPath = new Path();

            for(int i = -15; i < 25; i++) {
                tickPath.moveTo(x, 0);
                // Index 0 is the centre of the view. Every 10th index gets a long tick and every
                // 5th a medium one, so the pattern repeats every 10 degrees and can be shifted by
                // value % 10.
                if (i % 10 == 0) {
                    tickPath.lineTo(x, majorTickLength);
                } else if (i % 5 == 0) {
                    tickPath.lineTo(x, midTickLength);
                } else {
                    tickPath.lineTo(x, minorTickLength);
                }
                x += ppd;
            }

            tickPath.close();
        }
    }

    /**
     * Folds the label into 0..359. A single correction is enough because drawTicks only asks for
     * labels within 15 degrees of a value that is about 0..360.
     */
    private void drawLabel(Canvas canvas, int x, int label) {
        if (label < 0)
            label = 360 + label;
        if (label >= 360) {
            label = label - 360;
        }

        String labelText = Integer.toString(label);
        canvas.drawText(labelText, tickOffsetX + x - measureTextWidth(labelText) / 2, labelBaseline, labelPaint);
    }

    /**
     * The ticks are shifted only by the fractional part of value inside a 10 degree period, and
     * the labels are placed separately. Example: value=123.5 and ppd=20 give offset=70 px. Labels
     * run from 110 to 130, and 110 is drawn at (15-13.5)*20=30 px.
     */
    private void drawTicks(Canvas canvas, int w, int h) {
        float angle = this.value.floatValue();
        // Java % keeps the sign, so a negative value during the animation across 0 is folded
        // into 0..10 as well; the tick path only has spare ticks on the right.
        float offset = (((this.value.floatValue() % 10) + 10) % 10) * pixelsPerDegree;

        Path offsetPath = new Path();
        tickPath.offset(-offset, 0, offsetPath);
        canvas.drawPath(offsetPath, minorTickPaint);

        // calculate additional labels
        long labelEnd = Math.round(angle + 15);
        long labelStart = (Math.round((angle - 15) / 10) * 10);
        long labelX = Math.round((15 - (angle - labelStart)) * pixelsPerDegree);

        // A do-while draws at least one label even when the range is empty.
        do {
            drawLabel(canvas, (int) labelX, (int) labelStart);
            labelStart += 10;
            labelX += 10 * pixelsPerDegree;
        } while (labelStart <= labelEnd);
    }

    /**
     * The marker is placed relative to the view centre: each degree that target lies above value
     * moves it one pixelsPerDegree to the right. Example: value=100, target=103, ppd=20 gives 60
     * px right of centre, and the marker is 40 px wide. The offset takes the short way across
     * north, so value=359 and target=1 give 40 px right of centre.
     */
    private void drawTargetMarker(Canvas canvas) {
        // calculate target marker width and offset
        double degOffset = AppUtils.angleDifference(value, target);
        double pxOffset = degOffset * pixelsPerDegree;
        int markerWidth = pixelsPerDegree * 2;
        markerX = (int) ((viewWidth / 2 - pxOffset)) - (markerWidth / 2);

        targetMarkerDrawable.setBounds(
                markerX,
                offsetY, markerX + markerWidth,
                offsetY + viewHeight);
        targetMarkerDrawable.draw(canvas);

        // draw arrow path
        needlePath.reset();
        needlePath.moveTo(markerX + markerWidth / 2, 0);
        needlePath.lineTo(markerX + markerWidth / 2, offsetY + viewHeight);
        needlePath.close();

        canvas.drawPath(needlePath, needlePaint);
    }

    /**
     * Fields must be set up before super.initWidget, because the base constructor calls this
     * override before the subclass field initialisers finish.
     */
    @Override
    protected void initWidget(AttributeSet attrs) {
        // pre-calculate tick length
        this.minorTickLength = AppUtils.dpToPx(getContext(), 5);
        this.midTickLength = AppUtils.dpToPx(getContext(), 10);
        this.majorTickLength = AppUtils.dpToPx(getContext(), 15);

        // Each animation frame writes the base value directly. It can go outside 0..360 while
        // wrapping and is folded back when the animation ends.
        this.animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float updatedAngle = (Float) animation.getAnimatedValue();
                value = updatedAngle.doubleValue();
                postInvalidate();
            }
        };

        this.labelBaseline = AppUtils.dpToPx(getContext(), 40);

        this.scratchPath = new Path();
        this.outlinePath = new Path();

        backgroundDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xff999999, 0xffffffff, 0xff999999});

        // used to show arrow for target value
        targetMarkerDrawable = (GradientDrawable)
                ContextCompat.getDrawable(getContext(), R.drawable.azimuth_target_marker);

        this.pivotPoint = new Point();
        this.arcOrigin = new Point();

        // The first non-null setValue jumps straight to the value, so the strip does not sweep
        // from 0.
        this.firstValue = true;

        super.initWidget(attrs);
    }

    /**
     * Needs onMeasure to have run with EXACTLY or AT_MOST specs and a non-zero size. Otherwise
     * arcPath and tickPath are still null when this draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the background
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }

        // draw target arrow
        if (targetMarkerDrawable != null && target != null) {
            drawTargetMarker(canvas);
        }

        // draw the center arrow
        canvas.drawPath(arcPath, targetPaint);

        // draw the ticks
        drawTicks(canvas, viewWidth, viewHeight);
    }

    /**
     * Paths are rebuilt for EXACTLY and AT_MOST (wrap-content) specs, which both give the spec
     * size, and only when the size changes. UNSPECIFIED keeps the earlier geometry.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // make sure height is an even number
            if ((this.viewHeight & 0x1) != 0) {
                this.viewHeight--;
            }

            int arcLength = this.viewHeight - 10;

            if (this.viewWidth > 0 && this.viewHeight > 0) {
                if (this.viewWidth != this.lastWidth || this.viewHeight != this.lastHeight) {
                    this.lastWidth = this.viewWidth;
                    this.lastHeight = this.viewHeight;

                    // precalculate arc path
                    this.arcOrigin.x = (this.viewWidth - arcLength) / 2;
                    this.arcOrigin.y = viewHeight - 1;
                    this.arcPath = AppUtils.buildArrowPath(arcOrigin, arcLength, AppUtils.Direction.NORTH);

                    if (this.backgroundDrawable != null) {
                        this.backgroundDrawable.setBounds(
                                this.offsetX, this.offsetY,
                                this.offsetX + this.viewWidth, this.offsetY + this.viewHeight
                        );
                    }

                    buildTicks(viewWidth, viewHeight);
                }
            }
        }
    }

    /**
     * Changes smaller than 0.1 degrees are ignored to avoid restarting the animation over jitter.
     */
    public void setValue(Double newValue) {
        // sometimes this gets called with null values
        if (newValue == null) {
            // do nothing
        } else if (this.firstValue) {
            // do not animate on first invocation
            this.firstValue = false;
            this.value = newValue;
            postInvalidate();

        } else {
            double diff = Math.abs(this.value - newValue);

            // consider small diffs zero
            if (Math.abs(diff) < .1)
                diff = 0;

            if (diff > 0) {
                this.animationRunner.startAnimation(newValue);
            }
        }
    }

    /**
     * Animates value between two headings and takes the short way across north when both lie
     * within 15 degrees of it.
     */
    private class AzimuthAnimator implements Runnable {
        ValueAnimator animator;

        public void startAnimation(Double newValue) {
            // Cancelling the earlier animation keeps two animators from writing value at the same
            // time.
            if (this.animator != null) {
                this.animator.cancel();
            }

            float start = value.floatValue();
            float end = newValue.floatValue();

            // animate the short way across 0/360 degrees
            if (start < 15 & end > 345) {
                end -= 360;
            } else if (end < 15 & start > 345) {
                end += 360;
            }

            float diff = Math.abs(start - end);

            animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(180);
            // This is a static setting and affects every ValueAnimator in the process.
            ValueAnimator.setFrameDelay(10);
            animator.addUpdateListener(animationUpdateListener);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Brings value back into 0..360 after an animation across north.
                    if (value < 0)
                        value += 360;
                    else if (value >= 360)
                        value -= 360;
                }
            });
            run();
        }

        @Override
        public void run() {
            this.animator.start();
        }
    };
}
