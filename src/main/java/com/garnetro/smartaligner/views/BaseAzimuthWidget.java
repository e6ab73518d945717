/*
 * Holds the paints, label text style, value, target and drawables shared by azimuth views, and
 * sets them up from the constructor through initWidget. A subclass overrides initWidget to prepare
 * its own parts and then calls super.initWidget, which creates the paints and sizes the label
 * text. setTarget stores a new target and schedules a redraw.
 */
package com.garnetro.smartaligner.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseAzimuthWidget extends View {

    public BaseAzimuthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initWidget runs before the subclass's own field initializers, so a subclass field that
        // has an initializer is assigned after initWidget returns and replaces anything initWidget
        // stored in it.
        initWidget(attrs);
    }

    protected Paint minorTickPaint;
    protected Paint majorTickPaint;
    protected Paint targetPaint;
    protected TextPaint labelPaint;
    protected Paint needlePaint;

    protected Paint.FontMetrics fontMetrics;
    protected int textColor = 0xff000000;
    protected float textSize = 22F;

    protected Double value = 0.0;
    protected Double target;

    protected GradientDrawable backgroundDrawable;
    protected GradientDrawable targetMarkerDrawable;

    protected Path needlePath;
    protected int offsetX;
    protected int offsetY;

    private void applyTextStyle() {
        // textSize is in dp, so with density 2 the default of 22 gives 44 px labels. This class's
        // field initializers have already run here, because they come before the constructor body.
        float scale = getContext().getResources().getDisplayMetrics().density;

        this.labelPaint.setTextSize(this.textSize * scale);
        this.labelPaint.setColor(this.textColor);
        this.fontMetrics = this.labelPaint.getFontMetrics();
    }

    protected int measureTextWidth(String text) {
        return (int) this.labelPaint.measureText(text);
    }

    protected void initWidget(AttributeSet attrs) {
        this.labelPaint = new TextPaint();
        this.labelPaint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);

        // paint for minor ticks
        minorTickPaint = new Paint();
        minorTickPaint.setARGB(200, 0, 0, 0);
        minorTickPaint.setStrokeWidth(3);
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setDither(true);

        // paint for major ticks
        majorTickPaint = new Paint();
        majorTickPaint.setARGB(200, 0, 0, 0);
        majorTickPaint.setStrokeWidth(5);
        majorTickPaint.setStyle(Paint.Style.STROKE);
        majorTickPaint.setDither(true);

        // target paint
        targetPaint = new Paint();
        targetPaint.setStyle(Paint.Style.FILL);
        targetPaint.setARGB(80, 0xff, 0, 0);

        // needle paint
        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(5);
        needlePaint.setColor(0xffff0000);

        this.needlePath = new Path();

        // Must follow the creation of labelPaint above, and fontMetrics is read only after the
        // size has been set.
        applyTextStyle();
    }

    public void setTarget(Double newTarget) {
        this.target = newTarget;
        postInvalidate();
    }
}
