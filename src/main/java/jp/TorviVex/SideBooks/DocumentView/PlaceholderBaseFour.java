/*
 * Empty abstract class with no members or behaviour to inherit.
 */
package jp.TorviVex.SideBooks.DocumentView;

public abstract class PlaceholderBaseFour {
}
