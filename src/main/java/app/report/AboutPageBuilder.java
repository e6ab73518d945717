/*
 * Assembles an about page by inflating a root layout once in the constructor, then appending a
 * generated row and a separator to its providers container for each item added. The convenience
 * add methods each build an AboutItem with a fixed icon, colour and intent and pass it to addItem.
 * addItem renders the row at once with createItemView, using the builder's right-to-left flag and
 * typeface as they are at that moment, so those settings must come before the items. build only
 * fills in the header image and description and returns the same root view.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

import com.garnetro.smartaligner.R;

/**
 * Builds an about page from the supplied {@link AboutItem}s.
 */
public class AboutPageBuilder {
    private final Context context;
    private final LayoutInflater inflater;
    private final View rootView;
    /**
     * 0 means no header image, since build applies only positive ids.
     */
    private int imageResId = 0;
    /**
     * Read when each row is created, so it changes only rows added after it is set.
     */
    private boolean rightToLeft = false;
    private Typeface typeface;
    private String description;

    public AboutPageBuilder(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout params on the root take effect only once the
        // caller attaches the view.
        this.rootView = inflater.inflate(R.layout.about_page, null);
    }

    /**
     * Builds one horizontal row: click handling from the item, a themed touch-feedback background,
     * padding, an optional icon and the title text, ordered by direction.
     */
    private View createItemView(final AboutItem item) {
        LinearLayout container = new LinearLayout(this.context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setClickable(true);


        // An explicit listener wins over an intent. With neither, the row is clickable but does
        // nothing.
        if (item.getClickListener() != null) {
            container.setOnClickListener(item.getClickListener());
        } else if (item.getIntent() != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any failure to start the activity, for example when no app handles the
                    // intent, is caught and ignored, so a tap cannot crash the page.
                    try {
                        context.startActivity(item.getIntent());
                    } catch (Exception e) {
                    }
                }
            });
        }


        TypedValue outValue = new TypedValue();
        // Resolving the theme attribute with resolveRefs true yields a resource id that
        // setBackgroundResource can use to give the row touch feedback.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        container.setBackgroundResource(outValue.resourceId);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.about_text_padding);
        container.setPadding(padding, padding, padding, padding);

        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final TextView text = new TextView(this.context);
        TextViewCompat.setTextAppearance(text, R.style.about_elementTextAppearance);

        final LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(textLayout);

        if (typeface != null)
            text.setTypeface(typeface);

        final ImageView icon;
        // With an icon, the icon gets horizontal padding. Without one, the text gets the icon
        // padding on all four sides instead.
        if (item.getIconResId() != null) {
            icon = new ImageView(this.context);
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.about_icon_size);
            icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

            int iconPadding = context.getResources().getDimensionPixelSize(R.dimen.about_icon_padding);
            icon.setPadding(iconPadding, 0, iconPadding, 0);
            Drawable d = context.getResources().getDrawable(item.getIconResId());
            icon.setImageDrawable(d);

            if (item.getTintIcon()) {
                // Only the night bits of uiMode are compared. In night mode the dark colour is
                // used, falling back to the accent colour; otherwise the light colour is used,
                // falling back to the default icon colour resource.
                boolean isNightMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                int contentColor = isNightMode
                        ? (item.getDarkColorRes() != null ? ContextCompat.getColor(context, item.getDarkColorRes()) : AppUtils.getAccentColor(context))
                        : (item.getLightColorRes() != null ? ContextCompat.getColor(context, item.getLightColorRes()) : ContextCompat.getColor(context, R.color.about_item_icon_color));

                // The tint goes through DrawableCompat so it works on API levels without native
                // drawable tinting; the wrapper it may return is what the icon shows.
                d = DrawableCompat.wrap(d);
                DrawableCompat.setTint(d, contentColor);
                icon.setImageDrawable(d);
            }
        } else {
            int textPadding = context.getResources().getDimensionPixelSize(R.dimen.about_icon_padding);
            text.setPadding(textPadding, textPadding, textPadding, textPadding);
            icon = null;
        }
        text.setText(item.getTitle());

        // Right-to-left puts the text before the icon and defaults to end alignment; otherwise the
        // icon comes first with start alignment. An item gravity of CENTER_HORIZONTAL, for
        // example, becomes CENTER_HORIZONTAL | CENTER_VERTICAL.
        if (rightToLeft) {
            int gravity = (item.getGravity() != null ? item.getGravity() : Gravity.END | Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
            container.setGravity(gravity);
            // textLayout is the same object already set on the text view, so changing its gravity
            // here still affects layout.
            textLayout.gravity = gravity;
            container.addView(text);
            // icon is null when the item has no icon id, and this check keeps it out of addView.
            if (item.getIconResId() != null) {
                container.addView(icon);
            }
        } else {
            int gravity = (item.getGravity() != null ? item.getGravity() : Gravity.START | Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            container.setGravity(gravity);
            textLayout.gravity = gravity;
            if (item.getIconResId() != null) {
                container.addView(icon);
            }
            container.addView(text);
        }

        return container;
    }

    /**
     * Inflated without a parent; addItem supplies its width and height.
     */
    private View createSeparatorView() {
        return inflater.inflate(R.layout.about_page_separator, null);
    }

    /**
     * Add contact button.
     */
    public AboutPageBuilder addContact(final String email) {
        return this.addEmail(email, context.getString(R.string.about_contact_us));
    }

    /**
     * Add button to send a mail.
     */
    public AboutPageBuilder addEmail(final String email, final String displayText) {

        AboutItem item = new AboutItem();
        item.setTitle(displayText);
        item.setIconResId(R.drawable.about_icon_email);
        // Only a day colour is set, so in night mode the icon falls back to the accent colour.
        item.setLightColorRes(R.color.about_item_icon_color);


        // ACTION_SENDTO with a bare mailto: URI targets mail apps. The address goes in EXTRA_EMAIL
        // as a one-element array.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        item.setIntent(emailIntent);

        return this.addItem(item);
    }

    /**
     * Add button to launch play store for specific Application.
     */
    public AboutPageBuilder addPlayStore(final String packageName) {
        return addPlayStoreWithTitle(packageName, context.getString(R.string.about_play_store));
    }

    /**
     * Add button to launch play store for specific Application, with a custom section title.
     */
    public AboutPageBuilder addPlayStoreWithTitle(final String packageName, final String title) {
        AboutItem item = new AboutItem();
        item.setTitle(title);
        item.setIconResId(R.drawable.about_icon_google_play);
        item.setLightColorRes(R.color.about_play_store_color);
        item.setUrl(packageName);
        // If no app handles the market scheme, the failure is caught by the row's click handler
        // from createItemView.
        final Uri rateUri = Uri.parse("market://details?id=" + packageName);
        item.setIntent(new Intent(Intent.ACTION_VIEW, rateUri));
        return this.addItem(item);
    }

    /**
     * Add button to navigate to web site.
     */
    public AboutPageBuilder addWebsite(final String url) {
        return addWebsiteWithTitle(url, context.getString(R.string.about_website));
    }

    /**
     * Add button to navigate to web site, with a custom section title.
     */
    public AboutPageBuilder addWebsiteWithTitle(final String url, final String title) {
        final String fixedUrl = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;

        AboutItem item = new AboutItem();
        item.setTitle(title);
        item.setIconResId(R.drawable.about_icon_link);
        item.setLightColorRes(R.color.about_item_icon_color);
        item.setUrl(fixedUrl);

        final Uri uri = Uri.parse(fixedUrl);
        item.setIntent(new Intent(Intent.ACTION_VIEW, uri));

        return this.addItem(item);
    }

    /**
     * Add button to YouTube view.
     */
    public AboutPageBuilder addYouTube(final String videoId, final String text) {
        AboutItem item = new AboutItem();
        item.setTitle(text);
        item.setIconResId(R.drawable.about_icon_youtube);
        item.setLightColorRes(R.color.about_youtube_color);
        item.setUrl(videoId);

        Intent youtubeIntent = new Intent();
        youtubeIntent.setAction(Intent.ACTION_VIEW);
        // videoId is placed directly after the '?', so the caller passes the whole query part,
        // such as v= followed by the id.
        youtubeIntent.setData(Uri.parse(String.format("http://youtube.com/watch?%s", videoId)));
        // When the YouTube app is installed, the intent is pinned to it. Otherwise any handler of
        // the web URI may open it.
        if (AppUtils.isPackageInstalled(context, "com.google.android.youtube"))
            youtubeIntent.setPackage("com.google.android.youtube");
        item.setIntent(youtubeIntent);

        return this.addItem(item);
    }

    /**
     * Add an arbitrary item.
     */
    public AboutPageBuilder addItem(final AboutItem item) {
        // The container is looked up on every call. Each row is followed by a separator whose
        // height comes from a dimension resource, so the last row gets one too.
        final LinearLayout providersLayout = rootView.findViewById(R.id.about_providers);

        providersLayout.addView(this.createItemView(item));
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.about_separator_height));
        providersLayout.addView(this.createSeparatorView(), layout);

        return this;
    }

    /**
     * Build this page into a view
     */
    public View build() {
        final TextView textDescription = rootView.findViewById(R.id.description);
        final ImageView image = rootView.findViewById(R.id.image);

        // Only positive ids are applied; the default 0 leaves whatever image the layout defines.
        if (imageResId > 0)
            image.setImageResource(imageResId);

        // A null or empty description keeps the layout's own text.
        if (!TextUtils.isEmpty(this.description)) {
            textDescription.setText(this.description);
        }

        textDescription.setGravity(Gravity.CENTER);

        if (typeface != null)
            textDescription.setTypeface(typeface);

        return rootView;
    }

    /**
     * Set right-to-left layout for the items of this page.
     */
    public AboutPageBuilder setRightToLeft(boolean rightToLeft) {
        // Affects only rows added afterwards, because addItem renders each row immediately.
        this.rightToLeft = rightToLeft;
        return this;
    }

    /**
     * Set description this page.
     */
    public AboutPageBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    /**
     * Set image this page.
     */
    public AboutPageBuilder setImageResId(final int imageResId) {
        this.imageResId = imageResId;
        return this;
    }
}
