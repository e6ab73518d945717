/*
 * Base for dial-style views that creates the paints, a label text style scaled by screen density,
 * a reusable scratch path and a down-arrow drawable from resources, all from the constructor
 * through initWidget. Subclasses such as CustomAzimuthWidget fill their own fields in initWidget
 * before calling super.initWidget, and they read value and target when drawing.
 */
package com.garnetro.smartaligner.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.R;

public abstract class BaseDialWidget extends View {

    public BaseDialWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is called from the constructor, so an overriding initWidget runs before any of the
        // subclass's field initializers, which run only after it returns.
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
    protected Drawable arrowDrawable;

    protected Path scratchPath;

    protected int offsetX;
    protected int offsetY;

    private void applyTextStyle() {
        float scale = getContext().getResources().getDisplayMetrics().density;

        // Converts the dp size to pixels; for example, 22 at density 3 gives 66 px. fontMetrics
        // must be read after this size is set.
        this.labelPaint.setTextSize(this.textSize * scale);
        this.labelPaint.setColor(this.textColor);
        this.fontMetrics = this.labelPaint.getFontMetrics();
    }

    protected int measureTextWidth(String text) {
        return (int) this.labelPaint.measureText(text);
    }

    protected void initWidget(AttributeSet attrs) {
        this.arrowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.img_down_arrow);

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
        // An alpha of 200 makes the target arrows mostly opaque red.
        targetPaint.setARGB(200, 0xff, 0, 0);

        // needle paint
        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(5);
        needlePaint.setColor(0xffff0000);

        this.scratchPath = new Path();

        applyTextStyle();
    }

    public void setTarget(Double newTarget) {
        // Unlike the azimuth base, this schedules no redraw, so a new target appears only at the
        // next draw, such as one caused by setValue.
        this.target = newTarget;
    }
}
