package antenna.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnetro.smartaligner.R;

import app.report.AppUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * List adapter for editing a list of photo files for a survey record
 */
public class PhotoListAdapter extends BaseAdapter {
    /**
     * Adapter holding decoded photos in memory; each row composites the saved overlay PNG onto a
     * copy of the photo.
     */
    private final Context context;

    private final ArrayList items = new ArrayList<>();

    /**
     * Constructor for the list adapter
     *
     * @param context The context.
     */
    public PhotoListAdapter(Context context) {
        super();

        this.context = context;
    }

    /**
     * Bind an item to a view
     *
     * @param item     The root view
     * @param position The position
     */
    private void bindItemView(RelativeLayout item, final int position) {
        // item number
        final TextView itemNumber = item.findViewById(R.id.photo_list_item_number);
        // Numbering is 1-based for display; position 0 shows "1".
        itemNumber.setText(String.format(Locale.getDefault(), "%d", position + 1));

        // photo image
        final ImageView itemPhoto = item.findViewById(R.id.photo_list_item_picture);
        // Copies into a mutable ARGB_8888 bitmap so the overlay can be drawn without altering the
        // stored photo.
        Bitmap image = getItem(position).bitmap.copy(Bitmap.Config.ARGB_8888, true);
        String overlayPath = AppUtils.getOverlayPath(getItem(position).path);
        Bitmap overlay = AppUtils.loadThumbnail(this.context, overlayPath);
        if (overlay != null) {
            Logger.d("Item:%d mutable:%b", position, overlay.isMutable());
            Canvas canvas = new Canvas(image);
            // Drawn at the origin unscaled; a thumbnail smaller than the photo only covers its
            // top-left corner.
            canvas.drawBitmap(overlay, 0, 0, null);
        } else {
            Logger.d("Item:%d path:%s NO Overlay.", position, overlayPath);
        }
        itemPhoto.setImageBitmap(image);

        // photo label
        final TextView itemLabel = item.findViewById(R.id.photo_list_item_label);
        itemLabel.setText(getItem(position).displayName);

        ImageView btnCrossHair = item.findViewById(R.id.btn_crosshair);
        btnCrossHair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleCrossHair(position);
            }
        });
        String timeStampFileName = AppUtils.getFileName(overlayPath);
        // Overlays named with the "map_" prefix hide the crosshair toggle for that row; other rows
        // show it, also in a view recycled from a map row.
        if (timeStampFileName.startsWith("map_")) {
            btnCrossHair.setClickable(false);
            btnCrossHair.setVisibility(View.GONE);//disable crosshair button
        } else {
            btnCrossHair.setVisibility(View.VISIBLE);
        }
    }

    // Removes the crosshair overlay if one exists, otherwise draws and saves a new one
    private void toggleCrossHair(int position) {

        String imagePath = ((PhotoItem) items.get(position)).path;
        String outputFullpath = AppUtils.getOverlayPath(imagePath);

        Bitmap bitmap = ((PhotoItem) items.get(position)).bitmap;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // new bitmap for crosshair
        int shortSide = Math.min(bitmapWidth, bitmapHeight);
        // For a 1024x768 photo the crosshair is 768 / 5 = 153 px square.
        int crosshairSize = shortSide / 5;

        Logger.d("toggleCrossHair(%d,%d,%d)[%s]", position, bitmapWidth, bitmapHeight, outputFullpath);

        File file = new File(outputFullpath);

        // check for existing overlay
        String uri = AppUtils.resolveFilePath(context, file);

        if (uri != null) {
            AppUtils.deleteFile(outputFullpath);
        } else {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), conf);
            // Clears to fully transparent so only the crosshair covers the photo.
            overlay.eraseColor(0);
            Canvas canvas = new Canvas(overlay);

            Drawable crosshairDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_crosshair_24);
            // Alpha 100 of 255 leaves the crosshair about 39% opaque.
            crosshairDrawable.setAlpha(100);
            crosshairDrawable.setBounds(0, 0, crosshairSize, crosshairSize);

            canvas.save();
            // Centers the crosshair; for 1024x768 with size 153 the offset is (435, 307).
            canvas.translate((bitmapWidth - crosshairSize) / 2, (bitmapHeight - crosshairSize) / 2);
            crosshairDrawable.draw(canvas);
            canvas.restore();

            AppUtils.savePng(overlay, outputFullpath);
        }

        // Rebinds rows so the added or deleted overlay is shown.
        notifyDataSetChanged();
    }


    /**
     * Add image item
     *
     * @param fullname The full pathname of the photo
     * @param label    The label or null if none
     */
    public void addImageItem(String fullname, String label) {
        // Photos are downsampled toward 1024x1024 to limit memory; an undecodable file is silently
        // skipped.
        final Bitmap image = AppUtils.decodeSampledBitmap(fullname,
                1024, 1024);
        if (image != null) {
            final PhotoItem photoItem = new PhotoItem(fullname, image, label, new Date());
            items.add(photoItem);
            Logger.d("addImageItem(%d,%d):%s", image.getWidth(), image.getHeight(), fullname);
        }
    }

    /**
     * Get data item
     *
     * @param index The index
     * @return The data item
     */
    public PhotoItem getItem(int index) {
        return (PhotoItem) items.get(index);
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    /**
     * @return The number of items in the adapter's data set
     */
    public int getCount() {
        return items.size();
    }

    /**
     * @param index The index
     * @return The id of the item at the index
     */
    public long getItemId(int index) {
        // Ids come from identity hashes, so they are not stable across adapter rebuilds and may
        // collide.
        return ((PhotoItem) items.get(index)).hashCode();
    }

    /**
     * @param position The item position
     * @param view     The view or null if none
     * @param group    The view group
     * @return The view
     */
    public View getView(final int position, View view, ViewGroup group) {
        RelativeLayout rv = (RelativeLayout) view;
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rv = (RelativeLayout) inflater.inflate(
                    R.layout.view_photo_list_item, group, false);
        }

        bindItemView(rv, position);

        return rv;
    }

    /**
     * Class for adapter items
     */
    public class PhotoItem {

        public final String path;
        public final String label;
        public final String displayName;

        public Bitmap bitmap;
        public Bitmap overlay;

        public PhotoItem(String fullName, Bitmap image, String aLabel, Date date) {
            super();
            path = fullName;
            label = aLabel;
            bitmap = image;
            overlay = null;
            displayName = AppUtils.formatPhotoLabel(aLabel);
        }
    }
}
