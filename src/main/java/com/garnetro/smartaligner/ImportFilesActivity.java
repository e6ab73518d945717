/*
 * Imports files into a site folder for AntennasActivity. IMPORT_FILES_PATH is the folder relative
 * to the app's external files dir. The user picks one or more files with the system picker, and
 * each one is copied there under its display name. RESULT_OK returns the number copied as
 * IMPORTED_FILE_COUNT; nothing picked returns RESULT_CANCELED.
 */
package com.garnetro.smartaligner;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.report.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportFilesActivity extends Activity {
    private static final int PICK_FILES = 4101;

    private File importDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        importDir = new File(getExternalFilesDir(null), getIntent().getStringExtra("IMPORT_FILES_PATH"));

        // The picker is started once; a recreated screen is still waiting for its result.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, PICK_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILES && resultCode == RESULT_OK && data != null) {
            // Several files come back as clip data, a single one as the intent's data.
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }

            AppUtils.ensureDirectory(importDir);
            int count = 0;
            for (Uri uri : uris) {
                try {
                    AppUtils.copyStreamToFile(getContentResolver().openInputStream(uri),
                            importDir + File.separator + AppUtils.getDisplayName(this, uri));
                    count++;
                } catch (Exception ignored) {
                }
            }

            Intent result = new Intent();
            result.putExtra("IMPORTED_FILE_COUNT", count);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
