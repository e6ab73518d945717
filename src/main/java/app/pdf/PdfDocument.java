package app.pdf;

import java.io.OutputStream;

/**
 * The PDF file being written (PDFjet's PDF). PDFjet 5.75 writes its own Producer and no Creator
 * entry, so the device and app texts handed in are not written.
 */
public class PdfDocument extends com.pdfjet.PDF {

    private final OutputStream stream;

    public PdfDocument(OutputStream os) throws Exception {
        super(os);
        stream = os;
    }

    /** PDFjet cannot finish a document without pages; such a one only has its stream closed. */
    @Override
    public void close() throws Exception {
        if (pages.isEmpty()) {
            stream.close();
        } else {
            super.close();
        }
    }

    public void setProducer(String deviceInfo) {
    }

    public void setCreator(String appVersion) {
    }
}
