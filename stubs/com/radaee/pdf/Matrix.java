/*
 * Stand-in for the commercial PDF library's matrix class (that library is served by no
 * registry): a scale and offset from page points to bitmap pixels, x' = sx*x + dx,
 * y' = sy*y + dy, read by Page.k.
 */
package com.radaee.pdf;

public class Matrix {
    final float sx, sy, dx, dy;

    public Matrix(float sx, float sy, float dx, float dy) {
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
    }

    /** Frees the matrix: nothing to free here. */
    public void a() {
    }
}
