/*
 * Renders the registered meshes each frame and keeps the page rectangle in step with the surface
 * size and the margins. onSurfaceChanged sets an orthographic projection over viewRect.
 * onDrawFrame first lets the view step its animation, then reports a changed page size in pixels
 * once, then clears the screen and draws every mesh in the order it was added. The renderer's
 * fields are shared between the GL thread and callers of the synchronized methods, so they are
 * read and written under the renderer's lock.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws CurlView's page meshes with OpenGL ES 1.0. Its coordinates put the view's centre at the
 * origin, with y running from -1 at the bottom to 1 at the top and x from -w/h to w/h.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

    /** Called on the GL thread: each frame before drawing, and when the page rectangle changed. */
    public interface CurlListener {
        void onPageSizeChanged(int width, int height);

        void updateAnimation();
    }

    /** The page on screen; a single-page view has no other. */
    private static final int PAGE_RIGHT = 2;

    /**
     * Receives updateAnimation each frame, onPageSizeChanged after a page change, and render
     * requests.
     */
    private final CurlView view;
    /**
     * Drawn in list order; addCurlMesh refuses duplicates, so a mesh is never drawn twice in a
     * frame.
     */
    private final ArrayList<CurlMesh> meshes = new ArrayList<CurlMesh>();
    /**
     * Fractions of the view: a left margin of 0.1 leaves a tenth of the view width free.
     */
    private final RectF margins = new RectF();
    /**
     * The whole view in renderer units, top above bottom; set in onSurfaceChanged.
     */
    private final RectF viewRect = new RectF();
    private final RectF pageRect = new RectF();
    private int viewportWidth;
    private int viewportHeight;
    private boolean pageRectChanged = false;
    private boolean pagePositioned = false;    // setCurlPosition has been called
    private int backgroundColor = Color.BLACK;
    /**
     * Raised for every new surface; meshes compare it with the generation they uploaded to, to
     * find stale textures.
     */
    private int generation = 0;

    public CurlRenderer(CurlView view) {
        this.view = view;
    }

    /** The page rectangle in this renderer's coordinates for page 2, the page on screen. */
    public RectF getPageRect(int page) {
        // Any other page number gives null.
        return page == PAGE_RIGHT ? pageRect : null;
    }

    public synchronized void addCurlMesh(CurlMesh mesh) {
        if (!meshes.contains(mesh)) {
            meshes.add(mesh);
        }
    }

    public synchronized void removeCurlMesh(CurlMesh mesh) {
        meshes.remove(mesh);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Margins around the page as fractions of the view's width and height. */
    public synchronized void setCurlPosition(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        pagePositioned = true;
        // If the surface size is not known yet, onSurfaceChanged recomputes the rectangle anyway.
        updatePageRect();
        view.requestRender();
    }

    /** Turns a point in view pixels into this renderer's coordinates, in place. */
    public synchronized void translate(PointF point) {
        // Pixel y grows downward, renderer y upward: with height 800, 200 px becomes 1 - 2 * 200 /
        // 800 = 0.5, and x 0 px becomes viewRect.left.
        point.x = viewRect.left + (viewRect.right - viewRect.left) * point.x / viewportWidth;
        point.y = viewRect.top - (viewRect.top - viewRect.bottom) * point.y / viewportHeight;
    }

    /** A touch point, like translate: from view pixels into this renderer's coordinates. */
    public void updateTouchPoint(PointF point) {
        translate(point);
    }

    private void updatePageRect() {
        // Height is top minus bottom, since top holds the larger value.
        float width = viewRect.right - viewRect.left;
        float height = viewRect.top - viewRect.bottom;
        // With a view from -0.75 to 0.75 and 1 to -1 and margins of 0.1 all round: left -0.75 +
        // 0.15 = -0.6, top 1 - 0.2 = 0.8.
        RectF rect = new RectF(viewRect.left + width * margins.left,
                viewRect.top - height * margins.top,
                viewRect.right - width * margins.right,
                viewRect.bottom + height * margins.bottom);
        // Only a real change sets the flag, so the same size is not reported twice.
        if (!rect.equals(pageRect)) {
            pageRect.set(rect);
            pageRectChanged = true;
        }
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Textures of an earlier surface are gone; meshes upload theirs again.
        ++generation;
        gl.glDisable(GL10.GL_DITHER);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // Of two meshes at the same depth, the one added later is drawn over the other.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
        // 1200 by 800 pixels gives a ratio of 1.5: x spans -1.5 to 1.5, y 1 to -1.
        float ratio = (float) width / height;
        viewRect.set(-ratio, 1.0f, ratio, -1.0f);
        updatePageRect();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // A curled page rises towards the viewer by at most twice its curl radius.
        gl.glOrthof(viewRect.left, viewRect.right, viewRect.bottom, viewRect.top, -10.0f, 10.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        view.updateAnimation();
        int width = 0;
        int height = 0;
        boolean changed;
        synchronized (this) {
            // Reported only once the controller has placed the page, and so has its bitmaps.
            changed = pageRectChanged && pagePositioned;
            if (changed) {
                pageRectChanged = false;
                // Back to pixels: a page 2.4 units wide in a 3.0-unit view on 1200 px reports 960.
                width = Math.round((pageRect.right - pageRect.left) / (viewRect.right - viewRect.left) * viewportWidth);
                height = Math.round((pageRect.top - pageRect.bottom) / (viewRect.top - viewRect.bottom) * viewportHeight);
            }
        }
        // Called outside the lock, so other threads' calls to the synchronized methods are not
        // held up while the view handles the new size.
        if (changed) {
            view.onPageSizeChanged(width, height);
        }
        synchronized (this) {
            // Each 0 to 255 colour channel is scaled to 0 to 1 for GL.
            gl.glClearColor(Color.red(backgroundColor) / 255.0f, Color.green(backgroundColor) / 255.0f,
                    Color.blue(backgroundColor) / 255.0f, Color.alpha(backgroundColor) / 255.0f);
            // Depth is cleared too, because meshes are depth tested.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            // Reset every frame; meshes carry their final coordinates in their vertices.
            gl.glLoadIdentity();
            for (CurlMesh mesh : meshes) {
                mesh.draw(gl, generation);
            }
        }
    }
}
