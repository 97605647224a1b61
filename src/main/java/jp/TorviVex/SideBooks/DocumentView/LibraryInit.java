/*
 * Offers a static init hook whose body is empty, so calls do nothing.
 */
package jp.TorviVex.SideBooks.DocumentView;

public abstract class LibraryInit {
    public static void init() {}
}
