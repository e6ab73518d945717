/*
 * Opens PDFViewActivity on a small PDF written to external storage and checks the pages it shows,
 * the email menu item and the result it returns. Two shadows sit underneath. One stands in for the
 * PDF engine: it counts page objects on open and counts render calls in a static field. The other
 * keeps ParcelFileDescriptor.close from doing anything. show() writes the content, passes its path
 * and an email flag as extras and runs the activity through setup, so pages are already rendered
 * when it returns.
 */
package com.garnetro.smartaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PDFViewActivityTest.ShadowPdfProcessor.class, PDFViewActivityTest.ShadowOpenPfd.class})
public class PDFViewActivityTest {

    /**
     * Robolectric has no PdfRenderer shadow and PdfRenderer's engine is native, so the engine is
     * replaced: it counts the "/Type /Page" objects of the file and gives every page US Letter size.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        /**
         * Static, so it outlives each engine instance and can be read after the activity is built;
         * showsEveryPageAndEmailReturnsOk resets it by hand first.
         */
        static int rendered;
        private int pages;

        @Implementation protected void __constructor__() {}

        @Implementation protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // Reads the whole file as text; content not starting with %PDF fails the open as a
            // broken file would.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes());
            if (!pdf.startsWith("%PDF")) throw new IOException("not a PDF");
            // Splitting with limit -1 keeps trailing empty parts, so parts minus one equals the
            // number of matches; \b keeps "/Type /Pages" from counting. TWO_PAGES gives 2.
            pages = pdf.split("/Type\\s*/Page\\b", -1).length - 1;
        }

        @Implementation protected int getNumPages() { return pages; }
        @Implementation protected int getPageWidth(int page) { return 612; }
        @Implementation protected int getPageHeight(int page) { return 792; }
        @Implementation protected void retainPage(int page) {}
        @Implementation protected void releasePage(int page) {}
        @Implementation protected void ensurePdfDestroyed() {}
        /**
         * Draws nothing; only the call count matters to the assertions.
         */
        @Implementation protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform,
                                                  RenderParams params, boolean forPrint) { rendered++; }
    }

    /** Robolectric's real close reaches into java.io.FileDescriptor, which Java 17 keeps closed. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowOpenPfd extends ShadowParcelFileDescriptor {
        @Implementation @Override protected void close() {}
    }

    // Holds a catalog, a page tree and two page objects, so the shadow reports two pages.
    private static final String TWO_PAGES = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n";

    private PDFViewActivity show(String content, boolean email) throws IOException {
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "report.pdf");
        Files.write(pdf.toPath(), content.getBytes());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PDFViewActivity.class)
                .putExtra("PDF_VIEW_FILE_NAME", pdf.getAbsolutePath()).putExtra("PDF_VIEW_ENABLE_EMAIL", email);
        return Robolectric.buildActivity(PDFViewActivity.class, start).setup().get();
    }

    @Test
    public void showsEveryPageAndEmailReturnsOk() throws Exception {
        ShadowPdfProcessor.rendered = 0;
        PDFViewActivity activity = show(TWO_PAGES, true);

        ViewGroup pages = activity.findViewById(R.id.pdf_view_pages);
        assertEquals(2, pages.getChildCount());
        assertEquals(2, ShadowPdfProcessor.rendered);
        // The bitmap of the second page view.
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        // The height follows the 612 by 792 page ratio from the width; a 612 px wide bitmap would
        // be 792 px tall.
        assertEquals(page.getWidth() * 792 / 612, page.getHeight());
        assertEquals("report.pdf", activity.getActionBar().getTitle().toString());

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_pdf_email).isVisible());
        // The email item is visible only because the intent enabled it; tapping it finishes the
        // screen with OK.
        shadowOf(activity).clickMenuItem(R.id.action_pdf_email);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutEmailBackCancelsAndABadFileShowsNoPages() throws Exception {
        // The missing %PDF header makes the engine's create throw, leaving the page list empty.
        PDFViewActivity activity = show("not a pdf", false);

        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.pdf_view_pages)).getChildCount());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_pdf_email).isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving by back without emailing gives CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
