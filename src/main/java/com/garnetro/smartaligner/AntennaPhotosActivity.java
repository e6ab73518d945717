/*
 * Shows and edits the list of up to ten photos attached to one antenna site record. The photos are
 * stored as file names in fixed fields of that record. On start, each non-empty photo field is
 * resolved to a file and loaded into the list adapter. New images come from the camera or from the
 * map screen. Their results are only flagged in onActivityResult and are added on the next
 * onResume. Every add, delete or rotate writes the adapter order back into the fields through
 * savePhotos and persists the whole site, so list position always decides which field holds a
 * name.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;

import antenna.list.PhotoListAdapter;

import app.report.AppUtils;

import app.view.ShadowPopup;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lifecycle callbacks drive the flow, and helper methods share state through the fields below.
 * createImageFile sets photoName, onActivityResult sets the pending flags and mapPath, and
 * onResume consumes them.
 */
public class AntennaPhotosActivity extends Activity
{
    /**
     * Request code for the camera intent; onActivityResult compares it to tell the camera result
     * from the map result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1018;
    /**
     * Request code for MapsActivity; a matching RESULT_OK carries the saved map image path in the
     * "output" extra.
     */
    private static final int MAP_PHOTO_ACTION   = 1019;

    private ListView                    photosList;
    private ImageView                   addPictureButton;
    private ImageView                   addMapButton;
    private LinearLayout bottomBar;

    private PhotoListAdapter    photoAdapter;
    /**
     * Site record whose fields list holds the photo names (fields 34-37 and 44-49) and the values
     * the map screen needs. It must be loaded before initViews, which reads it at once.
     */
    private SiteRecord  antennaDetails;
    private String      antennaSiteId;
    /**
     * Position passed in the intent; -1 means none was given, and the selected survey is used
     * instead.
     */
    private int         detailsIndex;
    /**
     * Set in onActivityResult and consumed in onResume, so the photo is added only once the
     * activity is resumed. It is cleared before a new capture starts and before it is processed,
     * so one result adds one item.
     */
    private boolean     cameraResultPending = false;
    /**
     * Same handshake as cameraResultPending, for a result from MapsActivity.
     */
    private boolean     mapResultPending =    false;
    /**
     * File name of the image most recently prepared by createImageFile. addPhoto and addMap use
     * it as the item name. It is kept in the saved instance state so a recreated activity can
     * still find the captured file.
     */
    private String      photoName;
    /**
     * Path returned by MapsActivity; read by addMap during the following onResume.
     */
    private String      mapPath;
    /**
     * Popup built anew for each long press; delete, rotate and cancel all dismiss this instance.
     */
    private ShadowPopup photoMenu;

    // ===========================================================================
    private void
    addMap()
    {
        // Runs from onResume after a map result. mapPath is the image location, and photoName is
        // the "map_" file name chosen in startMapActivity.
        Logger.d(
                "addMap(%s)",
                mapPath
        );

        photoAdapter.addImageItem(mapPath,photoName);
        savePhotos();
        photoAdapter.notifyDataSetChanged();

        // Scrolls to the last row, where the new item was appended.
        photosList.setSelection(photoAdapter.getCount()-1);

        // The count has grown, so the buttons may need to grey out at the limit.
        updateButtons();
    }


    // ===========================================================================
    private void
    addPhoto()
    {
        // The camera wrote into the file that createImageFile named, so it is looked up again by
        // photoName. If the capture left no file, nothing is added.
        String imageFilePath = AppUtils.findPhotoFile(this,antennaSiteId,photoName);

        if (AppUtils.isNullOrEmpty(imageFilePath))
        {
            return;
        }

        Logger.d(
                "addPhoto(%s)",
                imageFilePath
        );


        try
        {
            ExifInterface eif = new ExifInterface(
                    imageFilePath
            );

            // The camera may store pixels unrotated with only an EXIF orientation tag. The tag is
            // read here so the pixels can be turned to match. A missing tag counts as normal.
            int orientation = eif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            int rotation = 0;

            // Only the three pure rotations are handled. Mirrored and other orientation values
            // leave rotation at 0, and the file is not changed.
            switch ( orientation )
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

            if ( rotation != 0 )
            {
                AppUtils.rotateImageFile(
                        imageFilePath,
                        rotation
                );
            }
        }
        catch ( IOException e )
        {
            // A failed EXIF read is only logged. The image is still downsampled and added without
            // rotation.
            FirebaseCrashlytics.getInstance().log("AntennaPhotosActivity imageExif() " + e.getMessage());
        }

        // Shrinks the stored file with 1024 by 1024 as the bound before it is listed. This keeps
        // saved photos and decoded bitmaps small.
        AppUtils.downSampleImageAndSave(
                imageFilePath,
                1024,
                1024
        );

        photoAdapter.addImageItem(imageFilePath,photoName);
        // Saved before the list is refreshed, so the new name is persisted into the next free
        // field slot even if the activity is left right away.
        savePhotos();
        photoAdapter.notifyDataSetChanged();
        photosList.setSelection(photoAdapter.getCount() - 1);

        updateButtons();
    }


    // ===========================================================================
    private File
    createImageFile(String prefix)
    {
        // The name is prefix plus timestamp plus ".jpg". For example, the prefix "map_" gives
        // "map_" + timestamp + ".jpg", and the empty prefix used for camera shots gives just the
        // timestamp. Only a File object is built here; no file is written.
        String  timestamp = AppUtils.buildTimestamp(new Date());
        File    imageFile = null;
        String  imageName = prefix + timestamp;

        Logger.d(
                "createImageFile(%s)...",
                imageName
        );

        try
        {
            // Images go in the per-site images directory named by the repository, which is the
            // same place AppUtils.findPhotoFile is later asked to search by site id and name.
            String imagePathName = FileSurveyRepository.getInstance(this).getImagesDir(this,antennaSiteId);
            File   imagePath =     new File(imagePathName);

            Logger.d(
                    "Created image path(%s) file(%s)...",
                    imagePath.getPath(),
                    imageName
            );

            if ( AppUtils.ensureDirectory(imagePath) )
            {
                imageFile = new File(
                        imagePath,
                        imageName+".jpg"
                );
                // photoName changes only on success. If the directory cannot be ensured, or
                // anything throws, null is returned and the previous name stays.
                photoName = imageFile.getName();
            }
            else
            {
                Logger.e("Error ensuring folder exists...");
            }
        }
        catch ( Exception e )
        {
            Logger.e(
                    "Problem creating image file(%s):%s",
                    imageName,
                    e.getMessage()
            );
            FirebaseCrashlytics.getInstance().log("AntennaPhotosActivity createImageFile() " + e.getMessage());
        }

        return
                (imageFile);
    }


    // ===========================================================================
    private void
    initViews()
    {
        photosList            = (ListView)    findViewById( R.id.photos_list   );
        photoAdapter          = new PhotoListAdapter(this);
        // The fields are loaded in slot order, so adapter positions follow field order. Names
        // whose files are missing are skipped. The list is then compacted, and the next savePhotos
        // rewrites the fields in that compacted order.
        loadPhoto(34);
        loadPhoto(35);
        loadPhoto(36);
        loadPhoto(37);
        loadPhoto(44);
        loadPhoto(45);
        loadPhoto(46);
        loadPhoto(47);
        loadPhoto(48);
        loadPhoto(49);
        photosList.setAdapter(photoAdapter);
        // Long press opens the per-item menu for that row. Returning true consumes the event, so
        // no plain click follows.
        photosList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener()
                {
                    @Override public boolean
                    onItemLongClick(AdapterView<?> parent,View view,int position,long id)
                    {
                        showItemMenu(photosList,position);
                        return true;
                    }
                }
        );

        addPictureButton = (ImageView) findViewById( R.id.add_picture_button );
        addPictureButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override public void
                    onClick(View view)
                    {
                        takePicture();
                    }
                }
        );

        addMapButton = (ImageView) findViewById( R.id.add_map_button );
        addMapButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override public void
                    onClick(View view)
                    {
                        // The map screen needs fields 24 and 26, which startMapActivity passes as
                        // target latitude and longitude. If either is empty, a message asks the
                        // user to align the antenna first instead of opening the map.
                        if ( (!AppUtils.isNullOrEmpty(antennaDetails.fields.get(24).value)) &&
                                !AppUtils.isNullOrEmpty(antennaDetails.fields.get(26).value) )
                        {
                            startMapActivity();
                        }
                        else
                        {
                            Snackbar.make(findViewById(R.id.photos_list),
                                    "Align antenna before adding map.",
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
        );
        bottomBar = (LinearLayout) findViewById(R.id.photos_bottom_bar);
        // Sets the initial enabled state and tint from the photo count loaded above.
        updateButtons();
    }


    // ===========================================================================
    private void loadPhoto(int index)
    {
        // Fields that are empty are photo slots not in use, and they add nothing.
        String photo = antennaDetails.fields.get(index).value;

        if (!AppUtils.isNullOrEmpty(photo))
        {
            String imageFilePath = AppUtils.findPhotoFile(this,antennaSiteId,photo);

            if (AppUtils.isNullOrEmpty(imageFilePath))
            {
                Logger.d(
                        "Photo '%s' NOT located.",
                        photo
                );
            }
            else
            {
                Logger.d(
                        "Photo '%s' located [%s]",
                        photo,
                        imageFilePath
                );
            }

            if (!AppUtils.isNullOrEmpty(imageFilePath))
            {
                // The stored field value, not the resolved path, becomes the item name. savePhotos
                // writes these names back.
                photoAdapter.addImageItem(imageFilePath,antennaDetails.fields.get(index).value);
            }
        }
    }


    // ===========================================================================
    private void
    startMapActivity()
    {
        // Field 20 is parsed to a Double and may be null. It is sent as "TargetHdg" next to the
        // latitude (field 24) and longitude (field 26).
        Double  targetHeading = AppUtils.parseDoubleOrNull(
                antennaDetails.fields.get(20).value
        );
        Double  targetLatitude =  AppUtils.angleAtIndex(
                this,
                antennaDetails,
                24
        );
        Double  targetLongitude = AppUtils.angleAtIndex(
                this,
                antennaDetails,
                26
        );

        // Create photo file.
        File imageFile = createImageFile("map_");

        // Display map if photo file creation SUCCEEDED.

        String  filePath = (imageFile != null) ? imageFile.getAbsolutePath() : null;

        Logger.d(
                "onAddMap(%s) Az:%.1f Lat:%.7f Lon:%.7f",
                filePath,
                targetHeading,
                targetLatitude,
                targetLongitude
        );

        // The map screen is opened only if a target file could be named. Otherwise the tap does
        // nothing beyond the log line.
        if ( filePath != null )
        {
            Intent intent = new Intent(
                    this,
                    MapsActivity.class
            );

            // Cleared before launch so a flag left from an earlier result cannot fire when this
            // activity resumes.
            mapResultPending = false;

            intent.putExtra(
                    "MapPath",
                    filePath
            );
            intent.putExtra(
                    "TargetHdg",
                    targetHeading
            );

            intent.putExtra(
                    "TargetLat",
                    targetLatitude
            );
            intent.putExtra(
                    "TargetLon",
                    targetLongitude
            );

            startActivityForResult(
                    intent,
                    MAP_PHOTO_ACTION
            );
        }
    }

    // ===========================================================================
    private void
    deletePhoto(int position)
    {
        // Later items shift up one position, and savePhotos moves their names to lower slots. For
        // example, deleting position 1 of three photos puts the third name into field 35 and
        // clears field 36.
        photoAdapter.removeItem(position);

        savePhotos();

        photoAdapter.notifyDataSetChanged();

        photoMenu.dismiss();

        updateButtons();
    }

    // ===========================================================================
    private void
    rotatePhoto(int position, int angle)
    {
        // The local photoName hides the field of the same name. Rotating an existing photo does
        // not disturb the name kept for a pending camera result.
        String photoName = photoAdapter.getItem(position).label;
        String imageFilePath = AppUtils.findPhotoFile(this,antennaSiteId,photoName);

        if (!AppUtils.isNullOrEmpty(imageFilePath))
        {
            // The file on disk is rotated, and the row's bitmap is then decoded from it again, so
            // the list shows the new orientation.
            AppUtils.rotateImageFile(
                    imageFilePath,
                    angle
            );

            savePhotos();

            photoAdapter.getItem(position).bitmap = AppUtils.decodeSampledBitmap(
                    imageFilePath,
                    1024,
                    1024
            );

            photoAdapter.notifyDataSetChanged();
        }

        photoMenu.dismiss();
    }

    // ===========================================================================
    private void
    takePicture()
    {
        Intent  pictureIntent;

        pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Logger.d("onTakePicture()");

        // If no app can handle the capture intent, the tap does nothing.
        if ( pictureIntent.resolveActivity(getPackageManager()) != null )
        {
            // The empty prefix makes camera files pure timestamps. A null result means the images
            // directory was unavailable.
            File photoFile = createImageFile("");

            if ( photoFile == null )
            {
                return;
            }

            Logger.d(
                    "onTakePicture(file:%s)",
                    photoFile.getPath()
            );

            // Create URI of new image file--needs to be added to a provider...

            Uri photoURI = FileProvider.getUriForFile(
                    this,
                    this.getPackageName() + ".provider",
                    photoFile
            );

            Logger.d(
                    "onTakePicture() URI: [" + photoURI + "]"
            );

            // Set proper flags to handle URI results...

            pictureIntent.setFlags(
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );

            if ( photoURI != null )
            {
                cameraResultPending = false;

                // Pass new URI as extra data...

                pictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        photoURI
                );

                startActivityForResult(
                        pictureIntent,
                        REQUEST_TAKE_PHOTO
                );
            }
        }
    }

    // ===========================================================================
    private void
    savePhotos()
    {
        // All ten photo fields are blanked first, so slots beyond the current count do not keep
        // names from before a delete.
        antennaDetails.fields.get(34).value = "";
        antennaDetails.fields.get(35).value = "";
        antennaDetails.fields.get(36).value = "";
        antennaDetails.fields.get(37).value = "";
        antennaDetails.fields.get(44).value = "";
        antennaDetails.fields.get(45).value = "";
        antennaDetails.fields.get(46).value = "";
        antennaDetails.fields.get(47).value = "";
        antennaDetails.fields.get(48).value = "";
        antennaDetails.fields.get(49).value = "";

        // Each adapter position is written to its slot through setPhotoField. The site is then
        // saved once under its id.
        for (int i=0;i<photoAdapter.getCount();i++)
        {
            setPhotoField(i, photoAdapter.getItem(i).label);
        }
        FileSurveyRepository.getInstance(this).saveSiteByName(antennaSiteId, this);
    }


    // ===========================================================================
    private void
    showItemMenu(ListView listView,final int position)
    {
        // position is final so the listeners below capture the row that was long-pressed. The
        // popup is stored in photoMenu so each action can dismiss it.
        View                menuPopupView = LayoutInflater.from(this).inflate(R.layout.view_photo_list_item_menu,listView,false);
        menuPopupView.findViewById(R.id.photo_list_item_cancel_menu).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override public void
                    onClick(View v)
                    {
                        photoMenu.dismiss();
                    }
                }
        );
        menuPopupView.findViewById(R.id.photo_list_item_rotate_ccw_menu).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        // The counter-clockwise entry passes 270, a three-quarter turn that undoes
                        // the clockwise entry's 90.
                        rotatePhoto(position,270);
                    }
                }
        );
        menuPopupView.findViewById(R.id.photo_list_item_rotate_cw_menu).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                rotatePhoto(position,90);
            }
        });
        menuPopupView.findViewById(R.id.photo_list_item_delete_menu).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                deletePhoto(position);
            }
        });

        photoMenu = new ShadowPopup(
                menuPopupView,
                650,
                -2,
                true
        );

        photoMenu.showAtLocation(
                listView,
                Gravity.CENTER,
                0,
                0
        );
    }

    // ===========================================================================
    private void
    updateButtons()
    {
        // The limit is 10 photos with the extra-photos setting on, and 4 otherwise. For example,
        // with the setting off and 4 photos listed, state is false and both buttons grey out.
        int         maxPhotos = AppUtils.isMorePhotosEnabled(this) ? 10 : 4;
        Boolean     state     = (photoAdapter.getCount() < maxPhotos);
        int         color     = ContextCompat.getColor(
                this,
                R.color.btn_checked
        );

        if ( !state )
        {
            color = Color.GRAY;
        }

        addPictureButton.setEnabled(state);
        addPictureButton.setClickable(state);
        addPictureButton.setColorFilter(color);

        // The map button also needs a target heading.
        if ( AppUtils.isNullOrEmpty(antennaDetails.fields.get(20).value) )
        {
            // state is reused, so the map button needs both room under the limit and a non-empty
            // field 20. Fields 24 and 26 are checked only when it is clicked.
            state = false;
            color = Color.GRAY;
        }

        addMapButton.setEnabled(state);
        addMapButton.setClickable(state);
        addMapButton.setColorFilter(color);

    }

    // ===========================================================================
    // Photo slots 0-3 map to fields 34-37, further slots to fields 44-49.
    public void
    setPhotoField(int index,String photo)
    {
        // Worked example: index 2 goes to field 36, and index 6 goes to field 6-4+44=46.
        if ( index < 4 )
        {
            antennaDetails.fields.get(index+34).value = photo;
        }
        else
        {
            antennaDetails.fields.get(index-4 +44).value = photo;
        }
    }

    // ===========================================================================
    @Override
    protected void onActivityResult(int reqCode,int resCode,Intent intent)
    {
        // Results are only recorded here; the list is changed in onResume. A cancelled or failed
        // result sets no flag.
        if ( reqCode == REQUEST_TAKE_PHOTO && resCode == RESULT_OK )
        {
            cameraResultPending = true;
        }

        if ( reqCode == MAP_PHOTO_ACTION && resCode == RESULT_OK )
        {
            // Path of the map image the map screen saved. addMap adds it when the activity
            // resumes.
            String path = intent.getStringExtra("output");

            mapPath = path;
            Logger.d("onActivityResult() => addMap(" + path + ")");
            mapResultPending = true;
        }
    }

    // ===========================================================================
    @Override
    public void
    onBackPressed()
    {
        // Persists the current photo order before returning RESULT_OK to the caller. The Up button
        // takes the same path.
        savePhotos();
        setResult(RESULT_OK);
        finish();
    }

    // ===========================================================================
    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_antenna_photos);

        ActionBar actionBar = getActionBar();

        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        antennaSiteId = getIntent().getStringExtra("ANTENNA_SITE_ID");
        detailsIndex = getIntent().getIntExtra("ANTENNA_DETAILS_INDEX_IN_LIST",-1);
        if (detailsIndex!=-1)
        {
            // An explicit index loads that entry of the site. Without one, the repository's
            // selected survey is edited.
            antennaDetails = FileSurveyRepository.getInstance(this).getSurvey(antennaSiteId,detailsIndex);
        }
        else
        {
            antennaDetails = FileSurveyRepository.getInstance(this).getSelectedSurvey();
        }
        // Must run after antennaDetails is set, because loadPhoto and updateButtons read its
        // fields.
        initViews();

        cameraResultPending = false;
        mapResultPending =    false;
        photoName =           "";

        if ( savedInstanceState != null )
        {
            // Restores the name of an image that was being captured when the activity was
            // recreated. addPhoto then finds the camera's file under that name.
            photoName = savedInstanceState.getString("photoID");
        }
    }

    // ===========================================================================
    @Override
    public boolean
    onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.photo_actions,menu);

        return
                (super.onCreateOptionsMenu(menu));
    }

    // ===========================================================================
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
            {
                // The Up arrow behaves like Back, so photos are saved before finishing.
                onBackPressed();
                return
                        (true);
            }
        }

        return
                (super.onOptionsItemSelected(item));
    }

    // ===========================================================================
    @Override
    protected void
    onPause()
    {
        super.onPause();
    }

    // ===========================================================================
    @Override
    public void
    onResume()
    {
        super.onResume();

        // The camera result is handled before the map result. Each flag is cleared before its
        // handler runs, so a later onResume cannot add the same image twice.
        if ( cameraResultPending )
        {
            cameraResultPending = false;
            addPhoto();
        }

        if ( mapResultPending )
        {
            mapResultPending = false;
            Logger.d("onResume(" + mapPath + ")");
            addMap();
        }
    }

    // ===========================================================================
    @Override
    protected void
    onSaveInstanceState(Bundle state)
    {
        // Stored under "photoID", the key that onCreate reads back into photoName.
        state.putString("photoID",photoName);


        super.onSaveInstanceState(state);
    }
}
