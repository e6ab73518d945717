/*
 * Shows the pages of the PDF named by PDF_VIEW_FILE_NAME, one image per page rendered to the
 * screen width. With PDF_VIEW_ENABLE_EMAIL the action bar offers email, which returns RESULT_OK
 * so the caller sends the file; Back and Up return RESULT_CANCELED.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PDFViewActivity extends Activity {
    private boolean emailEnabled;

    /**
     * A file the renderer cannot open leaves the page list empty and says so.
     */
    private void showPages(File pdfFile) {
        LinearLayout pagesLayout = findViewById(R.id.pdf_view_pages);
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(input)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(),
                        Bitmap.Config.ARGB_8888);
                // Pages are drawn on white; the renderer leaves unpainted areas transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();

                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pagesLayout.addView(pageView);
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.pdf_view_error, pdfFile.getName()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        File pdfFile = new File(getIntent().getStringExtra("PDF_VIEW_FILE_NAME"));
        emailEnabled = getIntent().getBooleanExtra("PDF_VIEW_ENABLE_EMAIL", false);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(pdfFile.getName());
        }
        showPages(pdfFile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_view_actions, menu);
        menu.findItem(R.id.action_pdf_email).setVisible(emailEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_pdf_email) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else if (itemId == android.R.id.home) {
            // Up leaves like Back, with no result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
