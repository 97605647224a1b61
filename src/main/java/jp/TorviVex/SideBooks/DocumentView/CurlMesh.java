/*
 * Models one page as a grid of (splits + 1) by (splits + 1) vertices held in direct buffers for
 * OpenGL ES 1.0. setRect and setFlipped only take effect at the next rebuild, which lays the grid
 * flat, stores the flat positions and fills the texture coordinates. curlTo reads those flat
 * positions and writes bent ones, so every curl starts again from the flat page. draw runs on the
 * renderer's GL thread, uploads the bitmap when needed and draws both faces. The public methods
 * share the mesh lock with draw, so buffers are never half-written while a frame reads them.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page for CurlView: a grid of vertices over the page rectangle that can be curled around a
 * cylinder. CurlRenderer draws it on the GL thread, where the page bitmap is also uploaded as a
 * texture.
 */
public class CurlMesh {

    private final int splits;              // grid cells along each side of the page
    /**
     * (splits + 1) squared: 10 splits give 121 vertices.
     */
    private final int vertexCount;
    private final float[] flat;            // x, y of each vertex with the page lying flat
    private final FloatBuffer vertices;    // x, y, z of each vertex as drawn
    private final FloatBuffer colors;      // r, g, b, a: the shading of the curl
    private final FloatBuffer texCoords;
    private final ShortBuffer indices;
    private final RectF rect = new RectF();
    private boolean flipped = false;

    private Bitmap bitmap;                 // the page, power-of-two sized
    private float textureWidth = 1.0f;     // part of the bitmap the page fills
    private float textureHeight = 1.0f;
    private boolean bitmapChanged = false;
    private final int[] textureId = new int[1];
    private int textureGeneration = -1;    // surface the texture was uploaded to

    public CurlMesh(int maxCurlSplits) {
        // At least one cell per side, so the grid and the index buffer are never empty.
        splits = Math.max(1, maxCurlSplits);
        int side = splits + 1;
        vertexCount = side * side;
        flat = new float[vertexCount * 2];
        vertices = allocate(vertexCount * 3).asFloatBuffer();
        colors = allocate(vertexCount * 4).asFloatBuffer();
        texCoords = allocate(vertexCount * 2).asFloatBuffer();
        // Two triangles of three short indices per cell, two bytes each: 10 splits need 10 * 10 *
        // 6 * 2 = 1200 bytes.
        indices = ByteBuffer.allocateDirect(splits * splits * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int row = 0; row < splits; row++) {
            for (int col = 0; col < splits; col++) {
                // Vertex i sits at row * side + col: with side 11, row 2 col 3 is vertex 25 and
                // the vertex below it is 36.
                short topLeft = (short) (row * side + col);
                short bottomLeft = (short) (topLeft + side);
                // Counter-clockwise while the page lies flat, so a part turned over shows its back.
                indices.put(topLeft).put(bottomLeft).put((short) (topLeft + 1));
                indices.put((short) (topLeft + 1)).put(bottomLeft).put((short) (bottomLeft + 1));
            }
        }
        // Rewound so glDrawElements reads the indices from the first one.
        indices.position(0);
    }

    private static ByteBuffer allocate(int floats) {
        // The GL pointer calls read direct buffers in the platform's byte order; four bytes per
        // float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder());
    }

    /** A flipped page shows its picture on the back, mirrored so that it reads when turned over. */
    public synchronized void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** The page rectangle in the renderer's coordinates (top above bottom). */
    public synchronized void setRect(RectF rect) {
        // Copied, so the caller may reuse its RectF; the grid moves only at the next rebuild.
        this.rect.set(rect);
    }

    /**
     * Takes over the bitmap; the page fills its top-left usedW by usedH fraction. Applies from the
     * next rebuild() and is uploaded with the next frame.
     */
    public synchronized void setBitmap(Bitmap bitmap, float usedW, float usedH) {
        // The old bitmap is recycled unless the same one is passed again, so a caller must not
        // keep using a bitmap it has replaced.
        if (this.bitmap != null && this.bitmap != bitmap) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        textureWidth = usedW;
        textureHeight = usedH;
        // Makes the next draw upload the new image even on an unchanged surface.
        bitmapChanged = true;
    }

    /** Lays the page flat over its rectangle again. */
    public synchronized void rebuild() {
        int side = splits + 1;
        for (int row = 0; row <= splits; row++) {
            // fy and fx run from 0 to 1 across the grid; with 4 splits, col 1 gives fx 0.25.
            float fy = (float) row / splits;
            for (int col = 0; col <= splits; col++) {
                float fx = (float) col / splits;
                int i = row * side + col;
                flat[i * 2] = rect.left + (rect.right - rect.left) * fx;
                flat[i * 2 + 1] = rect.top + (rect.bottom - rect.top) * fy;
                // Flipping mirrors only across x: fx 0.25 reads texture x 0.75 * textureWidth.
                // Scaling by textureWidth and textureHeight keeps the unused part of the
                // power-of-two bitmap off the page.
                texCoords.put(i * 2, (flipped ? 1.0f - fx : fx) * textureWidth);
                texCoords.put(i * 2 + 1, fy * textureHeight);
                // A flat page lies at z 0 with full brightness.
                setVertex(i, flat[i * 2], flat[i * 2 + 1], 0.0f, 1.0f);
            }
        }
    }

    /**
     * Curls the page around a cylinder of the given radius whose axis runs through pos. The angle
     * (radians) gives the direction the curl moves in, measured clockwise from the x axis: the page
     * ahead of the axis stays flat, the page behind it is rolled over the cylinder and, past half
     * a turn, lies face down on top.
     */
    public synchronized void curlTo(PointF pos, double angle, double radius) {
        // Unit vector of the curl direction: angle 0 gives (1, 0), angle pi/2 gives (0, -1).
        double dirX = Math.cos(angle);
        double dirY = -Math.sin(angle);
        // Half the circumference: the length of page that fits over half a turn of the cylinder.
        double curlLength = Math.PI * radius;
        for (int i = 0; i < vertexCount; i++) {
            double dx = flat[i * 2] - pos.x;
            double dy = flat[i * 2 + 1] - pos.y;
            // along is the signed distance ahead of the axis in the curl direction, across the
            // distance along the axis; both are turned back into renderer coordinates when the
            // vertex is written.
            double along = dx * dirX + dy * dirY;
            double across = -dx * dirY + dy * dirX;
            double z = 0.0;
            double shade = 1.0;
            // Past pi * r behind the axis the page has gone over the top, so its remaining
            // distance is mirrored ahead of the axis at height 2r. With r 0.1 and along -0.5,
            // curlLength is about 0.314 and the new along about 0.186.
            if (along < -curlLength) {
                // turned over completely
                along = -(curlLength + along);
                z = 2.0 * radius;
            } else if (along < 0.0) {
                // on the cylinder; darker where it faces sideways
                double a = -along / radius;
                // The arc length gives the angle a = -along / r; the point lands r * sin a behind
                // the axis and r * (1 - cos a) up. along = -pi * r / 2 gives a = pi/2, along -r
                // and z r.
                along = -radius * Math.sin(a);
                z = radius * (1.0 - Math.cos(a));
                // The shade is 1 where the surface is level, at the bottom and the top of the
                // cylinder, and falls to 0.6 where it stands upright at a = pi/2.
                shade = 0.6 + 0.4 * Math.abs(Math.cos(a));
            }
            // Rotates (along, across) back into renderer coordinates around pos.
            setVertex(i, (float) (pos.x + along * dirX - across * dirY),
                    (float) (pos.y + along * dirY + across * dirX), (float) z, (float) shade);
        }
    }

    /**
     * Writes by absolute index, so the buffer positions stay at 0 for the GL pointer calls.
     */
    private void setVertex(int i, float x, float y, float z, float shade) {
        vertices.put(i * 3, x);
        vertices.put(i * 3 + 1, y);
        vertices.put(i * 3 + 2, z);
        colors.put(i * 4, shade);
        colors.put(i * 4 + 1, shade);
        colors.put(i * 4 + 2, shade);
        colors.put(i * 4 + 3, 1.0f);
    }

    /**
     * Draws the mesh: the printed side textured, the other side as plain paper. generation
     * counts the renderer's surfaces, so the texture is uploaded again on a new one.
     */
    synchronized void draw(GL10 gl, int generation) {
        // Uploads only when there is a bitmap and it has changed, or when this surface has no
        // texture for it yet.
        if (bitmap != null && (bitmapChanged || textureGeneration != generation)) {
            // A new surface needs a new texture name; on the same surface the existing name is
            // kept and only its image replaced.
            if (textureGeneration != generation) {
                gl.glGenTextures(1, textureId, 0);
                textureGeneration = generation;
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // Uploads level 0 only, which the linear filters set above are enough for.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmapChanged = false;
        }
        // Six indices per cell, as laid out in the constructor.
        int count = splits * splits * 6;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
        gl.glEnable(GL10.GL_CULL_FACE);

        // Without a texture on this surface, the first pass is drawn with the vertex shading
        // alone.
        if (textureGeneration == generation) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        }
        // First pass: unflipped, back faces are culled, so the faces toward the viewer carry the
        // picture; flipped swaps which side does.
        gl.glCullFace(flipped ? GL10.GL_FRONT : GL10.GL_BACK);
        gl.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, indices);
        // Texturing is switched off before the second pass, which draws the opposite faces with
        // the shade colours only.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glCullFace(flipped ? GL10.GL_BACK : GL10.GL_FRONT);
        gl.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, indices);

        // Restores the client and cull state, so the next mesh starts from the same GL state.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
