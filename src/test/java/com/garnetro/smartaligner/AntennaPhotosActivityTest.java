/*
 * Robolectric tests of AntennaPhotosActivity, which lists, adds, rotates and deletes the pictures
 * and maps of record 0 of site "S". Each test writes JPEG files into the site's images folder and
 * saves a SiteRecord whose photo fields name them. It then opens the screen and checks the list
 * adapter, the files on disk and the record as a fresh repository reads it back. Camera and map
 * results are delivered between pause and resume, as on a real return to the screen. The
 * SavedBitmap shadow records how the map image was drawn.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;
import antenna.list.PhotoListAdapter;

@RunWith(RobolectricTestRunner.class)
public class AntennaPhotosActivityTest {

    /**
     * The test application; the repository and the FileProvider resolve their folders against it.
     */
    private Application app;
    /**
     * The images folder the repository gives for site "S". Files written here are found by the
     * screen through the names stored in the record.
     */
    private File images;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a repository against this test's
        // application folders, not the previous test's.
        ReflectionHelpers.setStaticField(FileSurveyRepository.class, "instance", null);
        // FileProvider caches its roots, which lie in the previous test's folder
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // Resolved after the reset above, so the folder belongs to this test's repository.
        images = new File(FileSurveyRepository.getInstance(app).getImagesDir(app, "S"));
    }

    /** Saves site "S" with one record whose fields are set from pairs: index, value. */
    private SiteRecord saveRecord(Object... fields) {
        SiteRecord record = new SiteRecord("S");
        // Arguments alternate an Integer field index and a String value; for example,
        // saveRecord(20, "45.0") sets field 20. With no arguments the record is saved with its
        // default fields. An odd count or wrong types make the casts or the index throw.
        for (int i = 0; i < fields.length; i += 2) {
            record.fields.get((Integer) fields[i]).value = (String) fields[i + 1];
        }
        FileSurveyRepository.getInstance(app).saveSurvey(record, app);
        return record;
    }

    private File writeJpeg(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A plain colour is enough, since the tests check only the size and orientation of the
        // file.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written only when it is not normal, so plain files carry no
        // rotation for the screen to apply.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without building a
     * bitmap, so the stored size of a file can be checked after the screen rewrites it.
     */
    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    private static ActivityController<AntennaPhotosActivity> open() {
        // The extras give the site name and the record's index in that site.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AntennaPhotosActivity.class)
                .putExtra("ANTENNA_SITE_ID", "S").putExtra("ANTENNA_DETAILS_INDEX_IN_LIST", 0);
        return Robolectric.buildActivity(AntennaPhotosActivity.class, intent).setup();
    }

    private static PhotoListAdapter photos(Activity activity) {
        return (PhotoListAdapter) ((ListView) activity.findViewById(R.id.photos_list)).getAdapter();
    }

    /** The record as stored on disk, read back by a fresh repository. */
    private SiteRecord stored() {
        // Dropping the singleton forces a new repository that reads from disk, so the assertions
        // see what was saved rather than a record still held in memory.
        ReflectionHelpers.setStaticField(FileSurveyRepository.class, "instance", null);
        return FileSurveyRepository.getInstance(app).getSurvey("S", 0);
    }

    @Test
    public void photosAreListedFromTheRecordFields() throws IOException {
        writeJpeg(new File(images, "2024y03m05d-T14h07m09s.jpg"), 80, 60, ExifInterface.ORIENTATION_NORMAL);
        writeJpeg(new File(images, "b.jpg"), 80, 60, ExifInterface.ORIENTATION_NORMAL);
        // gone.jpg is named in the record but has no file, so only two photos are listed. The
        // stamped name is shown as a date: 2024y03m05d-T14h07m09s becomes "2024/03/05 @ 14:07:09".
        saveRecord(34, "2024y03m05d-T14h07m09s.jpg", 35, "gone.jpg", 44, "b.jpg");

        PhotoListAdapter adapter = photos(open().get());

        assertEquals(2, adapter.getCount());
        assertEquals("2024y03m05d-T14h07m09s.jpg", adapter.getItem(0).label);
        assertEquals("2024/03/05 @ 14:07:09", adapter.getItem(0).displayName);
        assertEquals("b.jpg", adapter.getItem(1).label);
    }

    @Test
    public void photoRowAfterAMapRowShowsTheCrosshairButton() throws IOException {
        writeJpeg(new File(images, "map_1.jpg"), 80, 60, ExifInterface.ORIENTATION_NORMAL);
        writeJpeg(new File(images, "b.jpg"), 80, 60, ExifInterface.ORIENTATION_NORMAL);
        saveRecord(34, "map_1.jpg", 35, "b.jpg");
        Activity activity = open().get();
        ListView list = activity.findViewById(R.id.photos_list);

        // The map row shows no crosshair button, and the photo after it does. Passing row as the
        // convertView for position 1 checks that a reused view gets its visibility set again.
        View row = photos(activity).getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.btn_crosshair).getVisibility());
        assertEquals(View.VISIBLE, photos(activity).getView(1, row, list).findViewById(R.id.btn_crosshair).getVisibility());
    }

    @Test
    public void pictureIsTurnedByExifScaledDownAndStored() throws IOException {
        saveRecord();
        // The resolve entry for ACTION_IMAGE_CAPTURE gives the add button a camera app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<AntennaPhotosActivity> controller = open();
        AntennaPhotosActivity activity = controller.get();

        activity.findViewById(R.id.add_picture_button).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri comes from the app's FileProvider. The test writes the camera's picture
        // into the images folder under the Uri's last path segment.
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.garnetro.smartaligner.provider", uri.getAuthority());
        // 2400×1200 with a 90° EXIF rotation is 1200 wide by 2400 high once turned. The asserted
        // 600×1200 is that size halved, stored back into the same file.
        File shot = writeJpeg(new File(images, uri.getLastPathSegment()), 2400, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        controller.pause();
        // The result is delivered between pause and resume, as on a real return from the camera.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        controller.resume();

        BitmapFactory.Options size = bounds(shot);
        assertEquals(600, size.outWidth);
        assertEquals(1200, size.outHeight);
        assertEquals(1, photos(activity).getCount());
        // The new file's name goes into field 34, the first photo slot, as read back from disk.
        assertEquals(shot.getName(), stored().fields.get(34).value);
    }

    @Test
    public void addButtonsHoldToThePhotoLimit() throws IOException {
        for (String name : new String[] {"1.jpg", "2.jpg", "3.jpg", "4.jpg"}) {
            writeJpeg(new File(images, name), 40, 30, ExifInterface.ORIENTATION_NORMAL);
        }
        // Four photos fill fields 34 to 37, so both add buttons start disabled. The more-photos
        // preference enables them, but only for a screen opened after it is set.
        saveRecord(20, "45.0", 34, "1.jpg", 35, "2.jpg", 36, "3.jpg", 37, "4.jpg");

        Activity full = open().get();
        assertFalse(full.findViewById(R.id.add_picture_button).isEnabled());
        assertFalse(full.findViewById(R.id.add_map_button).isEnabled());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_more_photos), true).commit();
        Activity more = open().get();
        assertTrue(more.findViewById(R.id.add_picture_button).isEnabled());
        assertTrue(more.findViewById(R.id.add_map_button).isEnabled());
    }

    @Test
    public void mapWaitsForAnAlignedPosition() {
        saveRecord(20, "45.0");
        AntennaPhotosActivity activity = open().get();

        // Only field 20 is set here, while the map test below also fills fields 24 to 27. No map
        // screen starts, and idling lets the snackbar asking for alignment appear.
        activity.findViewById(R.id.add_map_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Align antenna before adding map.", message.getText().toString());
    }

    @Test
    public void longPressMenuRotatesAndDeletes() throws IOException {
        File a = writeJpeg(new File(images, "a.jpg"), 80, 40, ExifInterface.ORIENTATION_NORMAL);
        writeJpeg(new File(images, "b.jpg"), 80, 40, ExifInterface.ORIENTATION_NORMAL);
        saveRecord(34, "a.jpg", 35, "b.jpg");
        AntennaPhotosActivity activity = open().get();
        ListView list = activity.findViewById(R.id.photos_list);

        // A long press opens a popup menu. Its rotate item turns a.jpg clockwise on disk, so 80×40
        // becomes 40×80; it also updates the listed bitmap and closes the popup.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.photo_list_item_rotate_cw_menu).performClick();
        assertEquals(40, bounds(a).outWidth);
        assertEquals(80, bounds(a).outHeight);
        assertEquals(40, photos(activity).getItem(0).bitmap.getWidth());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // Deleting the first photo moves b.jpg down into field 34 and empties field 35 in the
        // stored record.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.photo_list_item_delete_menu).performClick();
        assertEquals(1, photos(activity).getCount());
        SiteRecord record = stored();
        assertEquals("b.jpg", record.fields.get(34).value);
        assertEquals("", record.fields.get(35).value);
    }

    /** Keeps the format and drawing history of the last bitmap compressed (LEGACY draws no pixels). */
    @Implements(Bitmap.class)
    public static class SavedBitmap extends ShadowLegacyBitmap {
        /**
         * Static so the test can read it after the screen has compressed and saved the map. It is
         * overwritten by every compress that goes through this shadow.
         */
        static String drawing;

        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // The legacy shadow's description lists the draw calls as text, for example
            // "drawable/ic_compass_n at (20,20)". Prefixing the format lets the test check that a
            // JPEG was written.
            drawing = format + ": " + getDescription();
            return super.compress(format, quality, stream);
        }
    }

    @Test
    @Config(shadows = SavedBitmap.class)
    public void mapIsSavedWithTheCompassAndListed() {
        // Fields 24 to 27 hold a latitude, a hemisphere, a longitude and a hemisphere. "W" makes
        // the TargetLon extra negative, -79.708236.
        saveRecord(20, "45.0", 24, "43.848780", 25, "N", 26, "79.708236", 27, "W");
        ActivityController<AntennaPhotosActivity> controller = open();
        AntennaPhotosActivity activity = controller.get();

        activity.findViewById(R.id.add_map_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(-79.708236, request.getDoubleExtra("TargetLon", 0), 1e-9);
        // The map screen is built from the request itself. Its OK button writes the image to the
        // MapPath extra and returns that path in EXTRA_OUTPUT, at the map view's width.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, request).setup().get();
        maps.findViewById(R.id.btn_ok).performClick();

        assertTrue(maps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        Intent result = shadowOf(maps).getResultIntent();
        File map = new File(result.getStringExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(request.getStringExtra("MapPath"), map.getPath());
        assertEquals(maps.findViewById(R.id.map).getWidth(), bounds(map).outWidth);
        assertTrue(SavedBitmap.drawing.startsWith("JPEG: "));
        assertTrue(SavedBitmap.drawing.contains("drawable/ic_compass_n at (20,20)"));
        assertTrue(SavedBitmap.drawing.contains("drawable/ic_compass_ptr at (20,20)"));

        controller.pause();
        // The map result is handed back between pause and resume. The screen then lists the file
        // and stores its name, with the map_ prefix, in field 34.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
        assertEquals(1, photos(activity).getCount());
        assertEquals(map.getName(), stored().fields.get(34).value);
        assertTrue(map.getName().startsWith("map_"));
    }
}
