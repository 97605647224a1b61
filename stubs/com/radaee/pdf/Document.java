/*
 * Stand-in for the commercial PDF library's document class (that library is served by no
 * registry). It opens a PDF with Apache PDFBox and answers page count, page sizes and the
 * outline from the file itself. Members keep the short names the app's code calls them by.
 */
package com.radaee.pdf;

import com.radaee.pdf.util.SafPDFFileStream;

import java.io.File;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class Document {
    PDDocument pdf;

    public Document() {
    }

    /** Is a document open. */
    public boolean k() {
        return pdf != null;
    }

    /** Closes the document. */
    public void e() {
        try {
            if (pdf != null) pdf.close();
        } catch (Exception ignored) {
        }
        pdf = null;
    }

    /** Opens the file at path: 0 opened, -1 password rejected, -2 not readable as a PDF. */
    public int l(String path, String password) {
        try {
            return opened(Loader.loadPDF(new File(path), password == null ? "" : password));
        } catch (InvalidPasswordException ex) {
            return -1;
        } catch (Exception ex) {
            return -2;
        }
    }

    /** Opens the content the stream was opened on; return codes as for l. */
    public int m(SafPDFFileStream stream, String password) {
        try (InputStream in = stream.openStream()) {
            return opened(Loader.loadPDF(new RandomAccessReadBuffer(in), password == null ? "" : password));
        } catch (InvalidPasswordException ex) {
            return -1;
        } catch (Exception ex) {
            return -2;
        }
    }

    private int opened(PDDocument doc) {
        e();
        pdf = doc;
        return 0;
    }

    /** Page count. */
    public int h() {
        return pdf == null ? 0 : pdf.getNumberOfPages();
    }

    /** Width of page index (0-based) in points, as shown (crop box, turned by /Rotate). */
    public float j(int index) {
        return size(pdf.getPage(index))[0];
    }

    /** Height of page index (0-based) in points, as shown. */
    public float i(int index) {
        return size(pdf.getPage(index))[1];
    }

    static float[] size(PDPage page) {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return turned ? new float[] {box.getHeight(), box.getWidth()}
                      : new float[] {box.getWidth(), box.getHeight()};
    }

    /** First top-level outline entry, or null when the PDF has no outline. */
    public a_2 f() {
        PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : a_2.of(pdf, outline.getFirstChild());
    }

    /** A page (0-based index). */
    public Page g(int index) {
        return new Page(pdf, index);
    }

    /** One outline entry. */
    public static class a_2 {
        private final PDDocument pdf;
        private final PDOutlineItem item;

        private a_2(PDDocument pdf, PDOutlineItem item) {
            this.pdf = pdf;
            this.item = item;
        }

        static a_2 of(PDDocument pdf, PDOutlineItem item) {
            return item == null ? null : new a_2(pdf, item);
        }

        /** Next sibling, or null. */
        public a_2 c() {
            return of(pdf, item.getNextSibling());
        }

        /** Title ("" when it has none). */
        public String d() {
            String title = item.getTitle();
            return title == null ? "" : title;
        }

        /** Target page, 0-based; -1 when it points at no page of this document. */
        public int b() {
            try {
                PDPage page = item.findDestinationPage(pdf);
                return page == null ? -1 : pdf.getPages().indexOf(page);
            } catch (Exception ex) {
                return -1;
            }
        }

        /** First child, or null. */
        public a_2 a() {
            return of(pdf, item.getFirstChild());
        }
    }
}
