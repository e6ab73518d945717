package antenna.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.garnetro.smartaligner.R;

import app.report.AppUtils;
import app.report.FileChooser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An adapter for a ListView used to pick a logo
 */
public class LogoChoiceAdapter extends ArrayAdapter {
    // Private data
    private int selectedPosition;
    private Context context;
    private View addItemView = null;
    private View chooseItemView = null;
    private ImageView previewImage = null;
    private Drawable logoDrawable = null;
    private ListView listView = null;
    private int[] imageResIds; // res id mapping

    /**
     * Constructor for the array adapter
     *
     * @param context          The context.
     * @param textViewResource textViewResource ID in layout
     * @param objects          Objects to populate the adapter
     * @param imageResIds      Pointer to the images (0 or -2 for no image, resID for drawable)
     * @param position         Position to select
     */
    public LogoChoiceAdapter(Context context, int textViewResource,
                             CharSequence[] objects, int[] imageResIds, int position) {
        super(context, textViewResource, objects);
        this.context = context;
        this.selectedPosition = position;
        this.imageResIds = imageResIds;
    }

    /**
     * The chosen PNG is downsampled to 640x360 into custom_logo.png, then copied to
     * contractor_logo.png.
     */
    private void pickLogo() {
        // Open file chooser
        File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileChooser fileChooser = new FileChooser((Activity) getContext(), "png", filePath);
        fileChooser.setOnFileSelectedListener(new FileChooser.OnFileSelectedListener() {
            @Override
            public void onFileSelected(File file) {
                String sourcePath = file.getAbsolutePath();
                String targetPath = getContext().getExternalFilesDir(null) + "/custom_logo.png";
                AppUtils.downSampleImageToPng(sourcePath, targetPath, 640, 360);

                AppUtils.copyFile(targetPath, getContext().getExternalFilesDir(null) + "/contractor_logo.png");

                // Position 1 is the custom logo row, so a picked file selects it; the cached
                // preview is dropped so the new file is shown.
                selectedPosition = 1;
                logoDrawable = null;
                notifyDataSetChanged();
                updatePreview();

                if (listView != null) {
                    // Simulates a tap so the list's own click listener records the choice;
                    // listView is cleared so this happens only once.
                    listView.performItemClick(listView.getAdapter().getView(1, null, null), 1, 1);
                    listView = null;
                }
            }
        });
        fileChooser.show();
    }

    private void updatePreview() {
        if (previewImage != null) {
            // render preview
            if (logoDrawable == null) {
                InputStream inputStream = AppUtils.openExternalFile((Activity) getContext(), "custom_logo.png");
                if (inputStream != null) {
                    logoDrawable = Drawable.createFromStream(inputStream, "custom_logo.png");
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (logoDrawable != null) {
                previewImage.setImageDrawable(logoDrawable);
            } else {
                // Resource id 0 clears the preview image.
                previewImage.setImageResource(0);
            }
            previewImage.invalidate();
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Get a View that displays the data at the specified position in the data
     * set.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {

            final LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(R.layout.image_list_item, parent, false);
        }
        // Tag holds the position so click handlers can find which row a view belongs to.
        view.setTag(position);

        // show/hide select image button
        if (position == 0) {
            // hide image set button
            addItemView = view;
            ImageView iv = view.findViewById(R.id.listImage);
            if (iv != null) {
                iv.setImageResource(0);
            }
            TextView tv = view.findViewById(R.id.btn_image_set);
            tv.setVisibility(View.GONE);
        } else if (position == 1) {
            chooseItemView = view;
            TextView tv = view.findViewById(R.id.btn_image_set);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickLogo();
                }
            });
            tv.setVisibility(View.VISIBLE);

            previewImage = view.findViewById(R.id.listImage);
            updatePreview();

        } else {

            ImageView iv = view.findViewById(R.id.listImage);
            if (iv != null) {
                int resId = imageResIds[position];
                // 0 and -2 mean no image, which clears what a recycled view showed.
                if (resId != 0 && resId != -2) {
                    Resources resources = getContext().getResources();
                    iv.setImageDrawable(ResourcesCompat.getDrawable(resources, resId, null));
                } else {
                    iv.setImageResource(0);
                }
                TextView tv = view.findViewById(R.id.btn_image_set);
                tv.setVisibility(View.GONE);
            }
        }

        // set name
        Object obj = getItem(position);
        String name = null;
        if (obj != null) {
            name = obj.toString();
        }
        CheckedTextView check = view.findViewById(R.id.check);
        if (name != null) {
            check.setText(name);
        }

        //set checked position mark
        check.setChecked(position == this.selectedPosition);
        return view;
    }
}
