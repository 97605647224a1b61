/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.TorviVex.SideBooks.DocumentView;

public abstract class PlaceholderBase {}
