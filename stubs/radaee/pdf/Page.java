/*
 * Stand-in for the commercial PDF library's older page class (that library is served by no
 * registry): it carries the page's size in points, read from the PDF by radaee.pdf.Document.
 */
package radaee.pdf;

public class Page {
    private final float width;
    private final float height;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Prepares the page: its size is already known. */
    public void c() {
    }

    /** Width in points. */
    public float b() {
        return width;
    }

    /** Height in points. */
    public float a() {
        return height;
    }

    /** Closes the page: nothing is held. */
    public void d() {
    }
}
