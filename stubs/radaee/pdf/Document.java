/*
 * Stand-in for the commercial PDF library's older document class, the one the base page
 * renderer holds (that library is served by no registry). It opens the file and answers page
 * count and page sizes through the stand-in com.radaee.pdf.Document, which reads the PDF with
 * Apache PDFBox.
 */
package radaee.pdf;

public class Document {
    private final com.radaee.pdf.Document doc = new com.radaee.pdf.Document();

    public Document() {
    }

    /** Closes the document. */
    public void a() {
        doc.e();
    }

    /** Is a document open. */
    public boolean e() {
        return doc.k();
    }

    /**
     * Opens the file at path with the password (the middle argument is unused); a document that
     * is already open stays open. 0 opened, -1 password rejected, -2 not readable as a PDF.
     */
    public int d(String path, String unused, String password) {
        return doc.k() ? 0 : doc.l(path, password);
    }

    /** Page count. */
    public int c() {
        return doc.h();
    }

    /** A page (0-based index). */
    public Page b(int index) {
        return new Page(doc.j(index), doc.i(index));
    }
}
