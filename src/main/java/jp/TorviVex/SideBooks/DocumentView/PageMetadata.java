/*
 * Holds a page's number, page count, label and bounds as public fields.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Rect;

public class PageMetadata {
	public int pageNumber, pageCount;
	public String label;
	public Rect bounds;
}
