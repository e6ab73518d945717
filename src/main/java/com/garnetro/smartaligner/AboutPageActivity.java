package com.garnetro.smartaligner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;

import app.report.AboutItem;
import app.report.AboutPageBuilder;

import java.util.Calendar;

public class AboutPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View aboutPage = new AboutPageBuilder(this)
                .setRightToLeft(false)
                .setImageResId(R.drawable.smart_aligner)
                .setDescription(getResources().getString(R.string.about_description))
                .addContact("info@vendor.example")
                .addWebsite("http://www.vendor.example/")
                .addWebsiteWithTitle("http://www.vendor.example/privacy-policy/", "Our Privacy Policy")
                .addYouTube("v=VIDEO_ID&list=PLAYLIST_ID", "Training Videos")
                .addPlayStore("com.garnetro.smartaligner")
                .addItem(createAppInfoItem())
                .addItem(createCopyrightItem())
                .build();

        setContentView(aboutPage);
    }

    AboutItem createCopyrightItem() {
        AboutItem elem = new AboutItem();
        final String copyRights = String.format(getString(R.string.copy_right),
                Calendar.getInstance().get(Calendar.YEAR));
        elem.setTitle(copyRights);
        elem.setIconResId(R.drawable.about_icon_copy_right);
        elem.setLightColorRes(R.color.about_item_icon_color);
        elem.setDarkColorRes(android.R.color.white);
        elem.setGravity(Gravity.CENTER);

        return elem;
    }

    AboutItem createAppInfoItem() {
        AboutItem elem = new AboutItem();
        elem.setTitle(getString(R.string.app_info_open));
        elem.setIconResId(R.drawable.ic_info_outline);
        elem.setLightColorRes(R.color.about_item_icon_color);
        elem.setDarkColorRes(android.R.color.white);
        elem.setGravity(Gravity.CENTER);
        elem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "package:" URI points the details screen at this app; if no activity handles
                // that intent, the fallback opens the general list of installed applications
                // instead.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        return elem;
    }
}
