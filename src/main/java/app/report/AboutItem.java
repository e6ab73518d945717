/*
 * Holds the data for one row of the about page: a title, an optional icon with day and night tint
 * colours, a tint flag that starts as TRUE, an optional gravity, and either a click listener or an
 * intent to launch on tap. Each setter returns the same instance, so calls can be chained.
 * AboutPageBuilder reads the values through the getters when it turns the item into a view.
 */
package app.report;

import android.content.Intent;
import android.view.View;

public class AboutItem {
    private String title;
    private Integer iconResId;
    /**
     * Colour resource ids for tinting the icon in day and night mode. A null value makes the
     * builder fall back to its own default colour for that mode.
     */
    private Integer lightColorRes;
    private Integer darkColorRes;
    /**
     * The builder unboxes this when deciding whether to tint, so it must stay non-null.
     */
    private Boolean tintIcon = Boolean.TRUE;
    private Intent intent;
    private String url;
    /**
     * A null value lets the builder pick start or end alignment from its right-to-left flag.
     * Either way, CENTER_VERTICAL is OR-ed in.
     */
    private Integer gravity;
    /**
     * Takes priority over the intent when both are set.
     */
    private View.OnClickListener clickListener;


    public Integer getGravity() {
        return gravity;
    }

    public Integer getIconResId() {
        return iconResId;
    }

    public Integer getDarkColorRes() {
        return darkColorRes;
    }

    public Integer getLightColorRes() {
        return lightColorRes;
    }

    public Intent getIntent() {
        return intent;
    }

    public Boolean getTintIcon() {
        return tintIcon;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getTitle() {
        return title;
    }

    public AboutItem setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    public AboutItem setIconResId(Integer iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public AboutItem setDarkColorRes(Integer darkColorRes) {
        this.darkColorRes = darkColorRes;
        return this;
    }

    public AboutItem setLightColorRes(Integer lightColorRes) {
        this.lightColorRes = lightColorRes;
        return this;
    }

    public AboutItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }


    public AboutItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public AboutItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public AboutItem setUrl(String url) {
        this.url = url;
        return this;
    }
}
