/*
 * Stand-in for the commercial PDF library's older set-up class (that library is served by no
 * registry). Reading PDFs with Apache PDFBox needs no set-up, so both calls do nothing.
 */
package radaee.pdf;

public class Global {
    /** Set-up step with a string (the caller passes ""): nothing to do. */
    public static void b(String value) {
    }

    /** Set-up step with the renderer's folder path: nothing to do. */
    public static void a(String path) {
    }
}
