/*
 * Draws parts of a PDF report with the PDFjet library: a cover header band, a map icon linked to
 * the site's coordinates, and page footers, plus shared text helpers. drawCover builds the band
 * from left to right: a tinted frame, a linked app-company box, a contractor box with an optional
 * logo and info text, the app and sensor logos, centred title, site and date lines, and finally
 * locale strings rotated along the left edge. Text placement goes through drawText, fitFontSize
 * and truncateToWidth. fitFontSize calls setSize on the Font objects it is given, so callers get
 * those fonts back at the last size set. Most drawing steps swallow their exceptions, so one
 * failed element does not stop the rest of the page.
 */
package app.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnetro.smartaligner.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import aligner.site.AnritsuModel;
import aligner.site.SiteRecord;
import com.pdfjet.Page;
import com.pdfjet.Line;
import com.pdfjet.Font;
import com.pdfjet.OptionalContentGroup;
import app.pdf.PdfDocument;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Box;
import com.pdfjet.TextLine;
import com.orhanobut.logger.Logger;

public abstract class ReportDrawer {
    /**
     * Only the tag "vi", in any case, selects the Noto Sans stream; every other tag gets the Open
     * Sans stream. A null tag throws inside the try, the exception is swallowed and null is
     * returned.
     */
    public static String fontForLanguage(String lang) {
        String fontFamily = null;
        try {
            Logger.d("Loading Fonts, Language tag:%s", lang);
            if (lang.equalsIgnoreCase("vi"))
                fontFamily = "fonts/NotoSans-Regular.ttf.stream";
            else
                fontFamily = "fonts/OpenSans-Regular-Symbols.ttf.stream";
        } catch (Exception ex) {
        }
        return fontFamily;
    }

    /**
     * The layout assumes a band about 80 points tall starting at lly, with a 140-point column at
     * each end for logos. Both font and font7 are resized along the way and keep their final sizes
     * (font7 ends at 7).
     */
    public static void drawCover(Context c, Page canvas, PdfDocument doc, float llx, float lly, float urx, float ury, Font font, Font font7, String reportTitle, String siteName, boolean isGuestReport) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
            float size = 20, titleSize;
            String s;
            font.setSize(size);
            font7.setSize(14);
            Box box = null;
            InputStream stream = null;
            float companyWidth = 140, x;
            // Holds the drawn height of the contractor logo, so the info text below it gets only
            // the rest of the 80-point box.
            float logoh = 0;
            try {
                //Logo rectangle
                box = new Box();
                box.setPosition(llx, lly);
                box.setSize(urx - llx, ury - lly);
                box.setColor(Color.LTGRAY);
                box.setLineWidth(0.5f);
                box.drawOn(canvas);

                // A stroke 80 wide placed 40 points down in the box covers the top 80 points of
                // the band with a faint tint.
                Line innerFrame = new Line(0, 0, urx - llx, 0);
                innerFrame.setWidth(80);
                innerFrame.setColor(Color.argb(38, 232, 232, 232));  // alpha is only the opacity
                innerFrame.placeIn(box, 0, 40);
                innerFrame.drawOn(canvas);

                // The same Box object is reused: it now becomes the 140x80 left column, linked to
                // the app company's site.
                box.setSize(companyWidth, 80);
                box.setColor(Color.DKGRAY);
                box.setLineWidth(0.5f);
                String urlString = "http://" + c.getResources().getString(R.string.garnetro_url);
                box.setURIAction(urlString);
                box.drawOn(canvas);

                // The box moves to the right column, which starts 140 points before urx.
                x = urx - companyWidth;
                box.setPosition(x, lly);
                box.setSize(companyWidth, 80);
                box.setColor(Color.DKGRAY);
                box.setLineWidth(0.5f);

                try {
                    //Contractor Logo
                    stream = AppUtils.openExternalFile(c, "contractor_logo.png");
                    // With no contractor logo file the stream is null, logoh stays 0 and the info
                    // text gets the full 80 points.
                    if (stream!=null) {
                        Image pi = new Image(doc, stream, ImageType.PNG);
                        float w0 = pi.getWidth();
                        float h0 = pi.getHeight();
                        logoh = h0;
                        float ratio = companyWidth / w0;
                        float ratioh = 80 / h0;
                        // The smaller of the two ratios wins, so the logo fits inside 140x80. A
                        // 280x80 image gives ratio 0.5 and ratioh 1, is scaled by 0.5 to 140x40,
                        // and is centred at x + 2.
                        if (ratio <= ratioh)
                            ratioh = ratio;
                        float tx = x + 2 + Math.round((companyWidth - w0 * ratioh) / 2);
                        float ty = lly;
                        pi.setPosition(tx, ty);
                        pi.scaleBy(ratioh);
                        pi.drawOn(canvas);
                        // The size is read again after scaleBy, so logoh holds the drawn height
                        // (40 in the example above).
                        w0 = pi.getWidth();
                        h0 = pi.getHeight();
                        logoh = h0;
                    }
                } catch (Exception ex) {
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // An empty preference leaves the app company URL from the left box on the
                    // reused box, so the right box then links there as well.
                    String url = settings.getString(c.getString(R.string.pref_key_contractor_website), "");
                    if (!url.isEmpty())
                        box.setURIAction(url);
                    box.drawOn(canvas);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
                // a failed frame skips the contractor logo and link
            }
            // The info text is drawn only when the logo leaves at least 2 points of the 78-point
            // text area.
            if (logoh < 78) {
                try {
                    font7.setSize(10);
                    float y = lly;
                    y += logoh;
                    // The divider sits at a fixed x of 460 and runs 80 points down from the bottom
                    // of the logo.
                    Line divider = new Line(460, y, 460, y + 80);
                    divider.setWidth(0.5f);
                    divider.setColor(Color.LTGRAY);
                    divider.drawOn(canvas);
                    s = settings.getString(c.getString(R.string.pref_key_contractor_info), "");
                    if (!s.isEmpty()) {
                        String[] lines = s.split("\n");
                        Float gap = 1f;
                        Float fsize = null;
                        float line_width = 0;
                        String line_text = "";
                        int n = lines.length;
                        s = "";
                        // The widest line, measured at size 10, decides the font size for every
                        // line.
                        for (int i = 0; i < lines.length; i++) {
                            String line = lines[i];
                            if (font7.stringWidth(line) > line_width) {
                                line_width = font7.stringWidth(line);
                                line_text = line;
                            }
                        }

                        // Starting from 15, the size steps down by 0.5 until the widest line fits
                        // in 137 points or the size reaches 6.
                        fsize = fitFontSize(companyWidth - 3, line_text, font7, 15f);
                        float lineHeight = gap + font7.getHeight();
                        float height = n * lineHeight;
                        // The size keeps shrinking, down to a floor of 8.5, until all n lines fit
                        // below the logo. With logoh 40 and 4 lines, each line may be at most 9.5
                        // points tall. The 1-point gap counts only before this loop.
                        while (fsize >= 8.5f && height > 78 - logoh) {
                            fsize -= 0.5f;
                            font7.setSize(fsize);
                            lineHeight = font7.getHeight();
                            height = n * lineHeight;
                        }

                        for (String line : lines) {
                            s = line.trim();
                            // Each line is cut to the 140-point column width and drawn from x 463.
                            s = truncateToWidth(s, font7, companyWidth);
                            try {
                                drawText(canvas, font7, fsize, 463, y, s, 0);
                                y += lineHeight;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            float y = lly - 2;
            // Only non-guest reports get the "generated by" caption above the app logo.
            if (!isGuestReport) {
                drawText(canvas, font7, 9, llx + 2, y, c.getResources().getString(R.string.generated_by), 0);
                y += 5;
            }
            x = llx + 2;
            y += 2;
            try {
                stream = c.getResources().openRawResource(R.raw.logo_smart_aligner);
                Image pi = new Image(doc, stream, ImageType.PNG);
                float w0 = pi.getWidth();
                float h0 = pi.getHeight();
                pi.setPosition(x, y);
                // The app logo is scaled to 136 points wide, filling the left column minus a
                // 2-point margin on each side.
                pi.scaleBy((companyWidth - 4) / w0);
                pi.drawOn(canvas);
                float dy = 10, dx = 2;
                if (!isGuestReport)
                    drawText(canvas, font7, 8, x + dx, y + (pi.getHeight() + dy), c.getResources().getString(R.string.made_by), 0);
                else {
                    // Guest reports put a description under the logo instead of the "made by"
                    // line. The description is fitted to 138 points, starting from size 11.
                    y += pi.getHeight() - 3;
                    s = c.getResources().getString(R.string.smart_aligner_description);
                    size = fitFontSize(companyWidth - 2, s, font7, 11f);
                    drawText(canvas, font7, size, x, y, s, 0);
                }
            } catch (Exception ex) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            font7.setSize(10);
            try {
                stream = c.getResources().openRawResource(R.raw.logo_garnetro_sensors);
                Image pi = new Image(doc, stream, ImageType.PNG);
                float w0 = pi.getWidth();
                float h0 = pi.getHeight();
                float ratio;
                // The sensor logo is scaled to 136 points wide for guest reports and to 90
                // otherwise. Its bottom edge sits at lly + 78.
                if (isGuestReport) {
                    ratio = (companyWidth - 4) / w0;
                } else
                    ratio = 90 / w0;
                pi.scaleBy(ratio);
                // h0 is scaled by hand here because ty is worked out from the scaled height.
                h0 *= ratio;
                float tx, ty;
                ty = lly + 78 - h0;
                if (isGuestReport) {
                    tx = x;
                    // Guest reports lift the logo 10 points to leave room for the URL line drawn
                    // below it.
                    ty -= 10;
                } else
                    tx = x + 23;
                pi.setPosition(tx, ty);
                pi.drawOn(canvas);
                if (isGuestReport) {
                    drawText(canvas, font7, 10, x + 3, lly + 78 - font7.getHeight(), c.getResources().getString(R.string.garnetro_url), 0);
                }

            } catch (Exception e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The title area is centred on the band and is narrower than the band by the two
            // 140-point columns plus 15. A 560-point band gives a width of 265, centred at llx +
            // 280.
            float w = (urx - llx);
            x = llx + w / 2;
            w -= 280 + 15;
            y = lly;

            titleSize = fitFontSize(w, reportTitle, font, 20f);
            font.setSize(titleSize);
            drawText(canvas, font, titleSize, x, y, reportTitle, 1);
            s = String.format(c.getResources().getString(R.string.site_name), siteName);
            Float lineSize = fitFontSize(w, s, font, 14f);
            font.setSize(lineSize);

            y += 35;
            drawText(canvas, font, lineSize, x, y, s, 1);
            s = c.getResources().getString(R.string.report_date);
            // The current time is formatted with the US locale, whatever the device locale is.
            s += new SimpleDateFormat(c.getResources().getString(R.string.date_stamp_24hr), Locale.US).format(new Date());
            lineSize = fitFontSize(w, s, font, 14f);
            font.setSize(lineSize);
            y += 20;
            drawText(canvas, font, lineSize, x, y, s, 1);
            font7.setSize(7);
            y = lly + 80;
            x = llx - 3;
            // The device locale is written rotated 90 degrees just left of the band, from its
            // lower edge. The app language is added at mid height only when it differs from the
            // device locale.
            s = Locale.getDefault().toString();
            drawVerticalText(canvas, font7, x, y, s, 90);
            String localeStr = AppUtils.getAppLanguage(c);
            if (!s.equalsIgnoreCase(localeStr)) {
                y = lly + 40;
                drawVerticalText(canvas, font7, x, y, localeStr, 90);
            }
        } finally {
        }
    }

    static public void drawMapWatermark(Context context, PdfDocument doc, Page canvas, float tx, float ty, SiteRecord siteSite) {
        InputStream stream = null;
        Double lat = AppUtils.angleAtIndex(context, siteSite, 24);
        Double lng = AppUtils.angleAtIndex(context, siteSite, 26);
        try {
            stream = context.getResources().openRawResource(R.raw.ic_map);
            Image pi = new Image(doc, stream, ImageType.PNG);
            float w0 = pi.getWidth();
            float h0 = pi.getHeight();
            float h1 = 32;
            // The larger side is scaled to 32 points: a 64x48 icon is scaled by 0.5 to 32x24.
            float dim = (h0 > w0) ? h0 : w0;
            float scale = h1 / dim;
            pi.setPosition(tx, ty);
            pi.scaleBy(scale);
            // The US locale keeps a dot as the decimal separator in the coordinates, which the
            // query string needs.
            pi.setURIAction(String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", lat, lng));
            // The linked icon is drawn inside a visible optional content layer named "mapLink".
            OptionalContentGroup mapLink = new OptionalContentGroup("mapLink");
            mapLink.add(pi);
            mapLink.setVisible(true);
            mapLink.drawOn(canvas);
        } catch (Exception ex) {
            // Failures are only logged to Crashlytics, and no icon is drawn.
            FirebaseCrashlytics.getInstance().log("PDF watermark Report error "+ex.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Align:0=left;1=center;2=right
    public static void drawText(Page canvas, Font font, float fontSize, float x, float y, String text, int align) {
        TextLine tb = new TextLine(font);
        tb.setFontSize(fontSize);
        tb.setText(text);
        // For align 1, dx is halved and the case falls through into default, which shifts x back
        // by that amount. Any other nonzero value shifts x by the full width. Text 100 wide at x
        // 300 starts at 250 when centred and at 200 when right-aligned.
        if (align != 0) {
            float dx = tb.getWidth();
            switch (align) {
                case 1:
                    dx /= 2;
                default: {
                    x -= dx;
                }
            }
        }
        // Moving y down by the line height makes the caller's y act as the top of the text.
        y += tb.getHeight();
        tb.setPosition(x, y);
        try {
            tb.drawOn(canvas);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws at the font's current size; rotation is passed to setTextDirection in degrees.
     */
    public static void drawVerticalText(Page canvas, Font font, float x, float y, String text, int rotation) {
        TextLine tb = new TextLine(font);
        tb.setText(text);
        tb.setFont(font);
        tb.setPosition(x, y);
        tb.setTextDirection(rotation);
        try {
            tb.drawOn(canvas);
        } catch (Exception ex) {
        }
        tb.setTextDirection(0);
    }

    /**
     * The size is lowered before the first measurement, so the result is at most fsize - 0.5 even
     * when the text already fits. The loop stops once the text fits in w or the size reaches 6,
     * and the font is left at the returned size.
     */
    public static Float fitFontSize(float w, String text, Font font, float fsize) {
        Float textWidth;
        while (true) {
            fsize -= 0.5f;
            font.setSize(fsize);
            textWidth = font.stringWidth(text);
            if (textWidth <= w || fsize <= 6)
                break;
        }
        return fsize;
    }

    /**
     * Before each character is appended, the width of the prefix built so far is measured. Once
     * that prefix is wider than max_width, its last character is removed and the loop stops; a
     * string that never gets that wide comes back whole.
     */
    public static String truncateToWidth(String s, Font font, float max_width) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            float w = font.stringWidth(text.toString());
            if (w > max_width) {
                text.deleteCharAt(text.length() - 1);
                break;
            } else
                text.append(s.charAt(i));
        }
        return text.toString();
    }

    public static void drawPageFooter(Page canvas, AnritsuModel model, Font font, int pageNo, int pageCount) {
        try {
            float x = 0;
            // The footer baseline sits one font height plus 2 points above the bottom of the page.
            float y = canvas.getHeight() - font.getHeight() - 2;
            Float tw;
            TextLine tb = new TextLine(font);
            // The file name is drawn at x 55 only when a model is given.
            if (model != null) {
                x = 55;
                tb.setPosition(x, y);
                tb.setText(String.format("File: %s", model.getFileName()));
                tb.drawOn(canvas);
            }
            String s = String.format(Locale.getDefault(), "Page %d / %d", pageNo, pageCount);
            tw = font.stringWidth(s);
            // The page label is right-aligned to end 60 points from the right edge, and its digits
            // are formatted in the default locale.
            x = canvas.getWidth() - tw - 60;
            tb.setPosition(x, y);
            tb.setText(s);
            tb.drawOn(canvas);
        } catch (Exception ex) {
        }
    }
}
