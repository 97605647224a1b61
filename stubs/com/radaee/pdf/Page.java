/*
 * Stand-in for the commercial PDF library's page class (that library is served by no registry).
 * Through Apache PDFBox it reads the page's annotations (links with their target page or URI)
 * and its text; "rendering" only paints the page area white, as no renderer is rebuilt here.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;

public class Page {
    private final PDDocument pdf;
    private final int index;
    private final PDPage page;
    private List<PDAnnotation> annots;
    private String text;

    Page(PDDocument pdf, int index) {
        this.pdf = pdf;
        this.index = index;
        this.page = pdf.getPage(index);
    }

    /** Prepares the page for reading: loads its annotation list. */
    public void j() {
        try {
            annots = page.getAnnotations();
        } catch (Exception ex) {
            annots = java.util.Collections.emptyList();
        }
    }

    /** Annotation count. */
    public int g() {
        if (annots == null) j();
        return annots.size();
    }

    /** Annotation i. */
    public a_2 f(int i) {
        if (annots == null) j();
        return new a_2(pdf, page, annots.get(i));
    }

    /**
     * Paints the page area, mapped into the bitmap by the matrix, white; true when done.
     * The page's content is not drawn.
     */
    public boolean k(Bitmap bitmap, Matrix matrix) {
        float[] size = Document.size(page);
        float x0 = matrix.dx, x1 = matrix.sx * size[0] + matrix.dx;
        float y0 = matrix.dy, y1 = matrix.sy * size[1] + matrix.dy;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), paint);
        return true;
    }

    /** Character count of the page's text. */
    public int h() {
        return text().length();
    }

    /** The page's text from character from through character to (inclusive). */
    public String i(int from, int to) {
        String all = text();
        from = Math.max(0, from);
        to = Math.min(all.length() - 1, to);
        return from > to ? "" : all.substring(from, to + 1);
    }

    private String text() {
        if (text == null) {
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(index + 1);
                stripper.setEndPage(index + 1);
                text = stripper.getText(pdf);
            } catch (Exception ex) {
                text = "";
            }
        }
        return text;
    }

    /** Closes the page: drops what was read from it. */
    public void e() {
        annots = null;
        text = null;
    }

    /** One annotation of a page. */
    public static class a_2 {
        /** Annotation subtypes in the order of the PDF specification's table; c() is the place, 1-based. */
        private static final List<String> TYPES = java.util.Arrays.asList("Text", "Link", "FreeText",
                "Line", "Square", "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly",
                "StrikeOut", "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound", "Movie",
                "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D");

        private final PDDocument pdf;
        private final PDPage page;
        private final PDAnnotation annot;

        a_2(PDDocument pdf, PDPage page, PDAnnotation annot) {
            this.pdf = pdf;
            this.page = page;
            this.annot = annot;
        }

        /** Type: 2 = link, 0 = unknown subtype. */
        public int c() {
            return TYPES.indexOf(annot.getSubtype()) + 1;
        }

        /** Label: the URI a link opens, or null. */
        public String d() {
            PDAction action = annot instanceof PDAnnotationLink ? ((PDAnnotationLink) annot).getAction() : null;
            return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
        }

        /** Target page of a link, 0-based; -1 when there is none. */
        public int a() {
            if (!(annot instanceof PDAnnotationLink)) return -1;
            try {
                PDAnnotationLink link = (PDAnnotationLink) annot;
                PDDestination dest = link.getDestination();
                if (dest == null && link.getAction() instanceof PDActionGoTo)
                    dest = ((PDActionGoTo) link.getAction()).getDestination();
                if (dest instanceof PDNamedDestination)
                    dest = pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                return dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
            } catch (Exception ex) {
                return -1;
            }
        }

        /** Rectangle [left, bottom, right, top] in points from the crop box's corner, y up. */
        public float[] b() {
            PDRectangle r = annot.getRectangle();
            if (r == null) return new float[4];
            PDRectangle crop = page.getCropBox();
            return new float[] {r.getLowerLeftX() - crop.getLowerLeftX(), r.getLowerLeftY() - crop.getLowerLeftY(),
                                r.getUpperRightX() - crop.getLowerLeftX(), r.getUpperRightY() - crop.getLowerLeftY()};
        }
    }
}
