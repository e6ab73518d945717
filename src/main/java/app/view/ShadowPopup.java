/*
 * Popup window with a drop-shadow background that receives touches both inside it and outside its
 * bounds.
 */
package app.view;

import android.view.View;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.garnetro.smartaligner.R;

public class ShadowPopup extends PopupWindow {

    public ShadowPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        setOutsideTouchable(true);
        setTouchable(true);
        // The drawable is loaded through the content view's context.
        setBackgroundDrawable(ContextCompat.getDrawable(getContentView().getContext(), R.drawable.container_dropshadow));
    }
}
