/*
 * Draws document pages side by side on a SurfaceView and moves a viewport across that horizontal
 * strip of pages. viewBounds holds the strip's offset in view pixels, and the scroll, fling,
 * page-turn and zoom methods each work out a target offset. Every change to viewBounds goes
 * through updateViewport, which recomputes the current page from the view centre, tells the
 * document to refresh and redraws. Animations are Runnables posted to document.handler, and
 * scrollTask and zoomTask keep the pending ones so cancelAnimations can remove them. Most methods
 * read layout values from document, so it must be assigned first.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * PageSurfaceView
 *
 * ページ描画用サーフェイスクラス
 */
public class PageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Supplies the canvas that drawPages locks and posts.
     */
    private SurfaceHolder holder = null;
    protected DocumentController document;

    private Paint paint;

    /**
     * 表示画面のオフセット位置
     */
    private RectF viewBounds = new RectF();
    /**
     * Centring offsets for the current zoom, kept current by updateMargins; clampX and clampY use
     * them as the upper limits of the offset.
     */
    private PointF margin = new PointF();

    /**
     * アニメーション用フラグ
     */
    public boolean animating = false;

    /**
     * アニメーション用ランナブル
     */
    private Runnable scrollTask, zoomTask;


    /**
     * ページ表示時のズームレベル
     */
    public float zoom;

    /**
     * Set by any viewport update at zoom above 1. While it is set and hints are enabled, each
     * update shows the curl animation for the visible part of the page, and it is cleared only by
     * an update at zoom 1.
     */
    private boolean pendingCenter;

    // コンストラクタ
    public PageSurfaceView(Context context) {
        super(context);

        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setFormat(PixelFormat.RGBA_8888);

        // Filtering, anti-aliasing and dithering are off, so scaled page bitmaps are drawn without
        // smoothing.
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(false);
    }

    /**
     * Each frame applies friction of 0.9 before scrolling, so a velocity of 10 drops to 9, then
     * 8.1 and so on, and stops after about 22 frames once both magnitudes are at most 1.
     */
    private void startFling(final float velocityX, final float velocityY) {
        scrollTask = new Runnable() {
            float vX = velocityX, vY = velocityY;
            public void run() {
                if (Math.abs(vX) > 1 || Math.abs(vY) > 1) {
                    // 摩擦をかける
                    vX *= 0.9f;
                    vY *= 0.9f;
                    PointF p = scrollBy(vX, vY, true);
                    // 画面からはみ出したらその時点で停止
                    if (p.x == 0 && p.y == 0) {
                        vX = vY = 0;
                    }
                    // Reposts itself so each friction step runs as a separate handler message.
                    document.handler.post(this);
                } else {
                    scrollTask = null;
                    animating = false;
                    document.setCurling(true);
                }
            }
        };
        animating = true;
        document.handler.post(scrollTask);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtil.logDebugWithTag("MainView", "surfaceonLayout " + left + "  ," + top + changed);
    }

    /**
     * 画面遷移
     */
    public void onSwipe(float velocityx, float velocityy) {
        // At zoom 1 a swipe snaps to a whole page in 4 steps: p - 1 or p + 1 when the strip has
        // been dragged past page p's aligned offset in the swipe direction, otherwise back to p.
        // With no velocity it snaps back in 2 steps only when within an eighth of the view width
        // of p's offset; otherwise it does nothing. At other zooms the velocity becomes a fling.
        int p = getCenterPage();
        if (zoom == 1) {
            if (velocityx > 0) {
                scrollToPage(pageLeft(p, zoom) < viewBounds.left ? p - 1 : p, 4);
            } else if (velocityx < 0) {
                scrollToPage(pageLeft(p, zoom) > viewBounds.left ? p + 1 : p, 4);
            } else {
                // キャンセル時
                if (Math.abs(pageLeft(p, zoom) - viewBounds.left) <
                        document.viewWidth / 8) {
                    scrollToPage(p, 2);
                }
            }
        } else {
            startFling(velocityx, velocityy);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.logDebugWithTag("MainView", "surfaceChanged " + format + "  ," + width + "  ," + height);
        this.drawPages();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * ページ番号からRectFを取得
     */
    public RectF getPageRect(int p) {
        // Pages are laid out one stride apart. With stride 500, zoom 2 and viewBounds.left -1000,
        // page 2 starts at -1000 + 500 * 2 = 0, the view's left edge.
        RectF rect = new RectF();
        rect.left = viewBounds.left + (p - 1) * document.pageStride * zoom;
        rect.top = viewBounds.top;
        rect.right = rect.left + document.pageWidth * zoom;
        rect.bottom = rect.top + document.pageHeight * zoom;
        return rect;
    }

    /**
     * ページ幅に関わるメソッド群
     */

    private float marginX(float zoom) {
        // Centres a page narrower than the view. A view 1080 wide and a page 800 wide at zoom 1
        // gives (1080 - 800) / 2 = 140; a page that fills the view gives 0.
        return (document.pageWidth * zoom < document.viewWidth) ?
                (document.viewWidth - document.pageWidth * zoom) / 2 : 0;
    }

    private float marginY(float zoom) {
        return (document.pageHeight * zoom < document.viewHeight) ?
                (document.viewHeight - document.pageHeight * zoom) / 2 : 0;
    }

    /**
     * Maps the view's horizontal centre into unzoomed strip coordinates, adding half the gap
     * between pages. With left -1000, view width 1000, zoom 1, stride 1000 and a gap of 20: (1500
     * + 10) / 1000 = 1.51, which gives page 2.
     */
    private int getCenterPage() {
        float x = -viewBounds.left + document.viewWidth / 2;
        float w = document.density * document.pageMargin;
        int p = (int) ((x / zoom + w / 2) / document.pageStride) + 1;
        return p;
    }

    /**
     * With autoZoom the offset is kept between margin.x and the point where the end of the whole
     * strip meets the view's right edge. Otherwise it is held within the current page: no further
     * right than its left-aligned offset and no further left than where its right edge meets the
     * view's right edge. For a page narrower than the view, that gives the left-aligned offset.
     */
    private float clampX(float x) {
        if (document.autoZoom) {
            float lowestX = document.viewWidth - (document.pageStride * document.pageCount -
                    document.density * document.pageMargin) * zoom - margin.x;
            if (x < lowestX)
                return lowestX;
            else if (x > margin.x)
                return margin.x;
            else
                return x;
        } else {
            float pageX = pageLeft(document.currentPage, zoom);
            if (x < pageX - (document.pageWidth - 0) * zoom + document.viewWidth)
                x = pageX - (document.pageWidth - 0) * zoom + document.viewWidth;
            if (x > pageX)
                return pageX;
            else
                return x;
        }
    }

    /**
     * Keeps the vertical offset between margin.y and the point where the bottom of the scaled
     * content meets the view's bottom edge.
     */
    private float clampY(float y) {
        float lowestY = document.viewHeight - document.contentHeight * zoom - margin.y;
        if (y < lowestY)
            return lowestY;
        else if (y > margin.y)
            return margin.y;
        else
            return y;
    }

    private float toViewX(float x) {
        return x - viewBounds.left;
    }

    private float toViewY(float y) {
        return y - viewBounds.top;
    }

    /**
     * Swaps in the target zoom and its margins only for the clamp, then restores both so the live
     * view state is left unchanged.
     */
    private float clampXForZoom(float x, float zoom) {
        float z = this.zoom;
        this.zoom = zoom;
        updateMargins();
        x = clampX(x);
        this.zoom = z;
        updateMargins();
        return x;
    }

    private float clampYForZoom(float y, float zoom) {
        float z = this.zoom;
        this.zoom = zoom;
        updateMargins();
        y = clampY(y);
        this.zoom = z;
        updateMargins();
        return y;
    }

    /**
     * Gives the viewBounds.left value that puts page p at the view's left edge, plus the centring
     * margin.
     */
    private float pageLeft(int p, float zoom) {
        return -(p - 1) * document.pageStride * zoom + marginX(zoom);
    }

    private float pageTop(int p, float zoom) {
        return marginY(zoom);
    }

    /**
     * ビューポートの更新
     */
    private void updateViewport(float left, float top, float right, float bottom) {
        // While there is no layout, or it has been cancelled, viewBounds is left unchanged and
        // nothing is drawn. viewBounds is set first because getCenterPage reads it, and
        // currentPage must be updated before drawPages, which draws around it.
        if (document == null || document.pageLayout == null || document.pageLayout.cancelled) {
            return;
        }
        viewBounds.set(left, top, right, bottom);
        document.currentPage = getCenterPage();
        document.refreshCurrentPage();
        drawPages();
        if (zoom > 1)
            pendingCenter = true;
        if (document.hintEnabled && pendingCenter) {
            document.showCurlAnimation(getVisibleRect(document.currentPage));
            if (zoom == 1)
                pendingCenter = false;
        }
    }

    /**
     * ページの移動
     *
     * @return 実際に移動した量
     */
    public PointF scrollBy(float x, float y, boolean allowSavePosition) {
        // With allowSavePosition the new offset is clamped, and the returned delta is the part
        // actually applied. Without it the full delta is applied, even past the edges. The right
        // and bottom bounds cover the whole scaled strip.
        float left = viewBounds.left + x;
        float top = viewBounds.top + y;

        if (allowSavePosition) {
            left = clampX(left);
            top = clampY(top);
        }

        float w = document.pageStride * document.pageCount - document.density * document.pageMargin;
        float h = document.contentHeight * zoom;
        PointF p = new PointF(left - viewBounds.left, top - viewBounds.top);
        updateViewport(left, top, left + w * zoom, top + h);
        return p;
    }

    public void updateMargins() {
        margin.x = marginX(zoom);
        margin.y = marginY(zoom);
    }

    /**
     * アニメーションを中断させるメソッド
     * @return 中断前にアニメーションが設定されていたか
     */
    public boolean cancelAnimations() {
        // Returns true when a scroll or zoom task was still pending.
        boolean a = scrollTask != null || zoomTask != null;
        document.handler.removeCallbacks(scrollTask);
        document.handler.removeCallbacks(zoomTask);
        scrollTask = zoomTask = null;
        animating = false;
        return a;
    }

    /**
     * アニメーション付きスクロールメソッド
     */
    public void scrollToPage(int p, int steps) {
        // A positive step count animates the move; zero or less jumps straight to the page.
        if (steps > 0) {
            smoothScrollToPage(p, steps);
            return;
        }
        // In layout mode 1, a page wider than the view is aligned by its right edge instead. A
        // page 1200 wide at zoom 1 in a view 1000 wide shifts the offset by 200.
        float left = pageLeft(p, zoom);
        // 右から左へ読む場合
        if (document.layoutMode == 1 &&
                document.pageWidth * zoom > document.viewWidth)
            left -= document.pageWidth * zoom - document.viewWidth;
        float top = pageTop(p, zoom);
        float w = document.pageStride * document.pageCount - document.density * document.pageMargin;
        float h = document.contentHeight * zoom;
        updateViewport(left, top, left + w * zoom, top + h);
    }

    /**
     * スクロール操作
     */
    private void smoothScrollToPage(int p, final int steps) {
        // Splits the distance to the page's aligned offset into steps equal parts, with curling
        // off until the move finishes.
        float left = pageLeft(p, zoom) - viewBounds.left;
        // 右から左へ読む場合
        if (document.layoutMode == 1 &&
                document.pageWidth * zoom > document.viewWidth)
            left -= document.pageWidth * zoom - document.viewWidth;
        final float stepX = left / steps;
        final float stepY = (pageTop(p, zoom) - viewBounds.top) / steps;
        final int count = steps;

        document.setCurling(false);
        scrollTask = new Runnable() {
            private int remaining = count;

            public void run() {
                // All steps run inside a single run call, so the whole move happens within one
                // handler message, with a redraw after each step.
                for (int i = remaining; i > 0; i--) {
                    scrollBy(stepX, stepY, false);
                }
                document.setCurling(true);
                scrollTask = null;
                animating = false;
            }
        };

        animating = true;
        document.handler.post(scrollTask);
    }

    /**
     * ページ送り（拡大時は先にページ内をスクロールする）
     */
    public void turnPage(boolean forward, int steps) {
        // The to-values are the distances from the current offset to the current page's left-,
        // top-, right- and bottom-aligned offsets. pageTop is the same for every page, so toTop
        // and toBottom also hold for the next page.
        float toLeft = Math.round(pageLeft(document.currentPage, zoom) - viewBounds.left);
        float toTop = Math.round(pageTop(document.currentPage, zoom) - viewBounds.top);
        float toRight = Math.round(toLeft - (document.pageWidth * zoom - document.viewWidth));
        float toBottom = Math.round(toTop - (document.pageHeight * zoom - document.viewHeight));
        float dx;
        // ページ内でこれ以上スクロールできない場合 true
        boolean atEdge;
        if (document.pageWidth * zoom > document.viewWidth) {
            // Divides the overflow into equal steps. A page 2500 wide in a view 1000 wide
            // overflows by 1500, and floor(2.75) = 2 gives steps of 750, each limited to the
            // remaining distance.
            double stepLength = Math.ceil((document.pageWidth * zoom - document.viewWidth)
                    / Math.floor(document.pageWidth * zoom * 1.1 / document.viewWidth));
            if (forward) {
                if (!(toRight < 0)) {
                    dx = toLeft;
                    atEdge = true;
                } else {
                    dx = -(float) stepLength;
                    if (dx < toRight)
                        dx = toRight;
                    atEdge = false;
                }
            } else if (!(toLeft > 0)) {
                dx = toRight;
                atEdge = true;
            } else {
                dx = (float) stepLength;
                if (dx > toLeft)
                    dx = toLeft;
                atEdge = false;
            }
        } else {
            dx = 0;
            atEdge = true;
        }
        // For the vertical stage, the direction is reversed in layout mode 1.
        if (document.layoutMode == 1)
            forward = !forward;
        float dy;
        // Vertical scrolling is tried only after the page has no horizontal room left in that
        // direction; any vertical move clears atEdge.
        if (atEdge) {
            if (document.pageHeight * zoom > document.viewHeight) {
                double stepLength = Math.ceil((document.pageHeight * zoom - document.viewHeight)
                        / Math.floor(document.pageHeight * zoom * 1.1 / document.viewHeight));
                if (forward) {
                    if (!(toBottom < 0)) {
                        dy = 0;
                    } else {
                        dy = -(float) stepLength;
                        if (dy < toBottom)
                            dy = toBottom;
                        atEdge = false;
                    }
                } else if (!(toTop > 0)) {
                    dy = 0;
                } else {
                    dy = (float) stepLength;
                    if (dy > toTop)
                        dy = toTop;
                    atEdge = false;
                }
            } else {
                dy = 0;
            }
        } else {
            dy = 0;
        }
        // The direction is restored, and the view moves one stride to the neighbouring page, doing
        // nothing at the first or last page. Going back on a page wider than the view lands
        // right-aligned.
        if (atEdge) {
            int direction = document.layoutMode;
            if (direction == 1)
                forward = !forward;
            if (forward) {
                if (document.currentPage >= document.pageCount)
                    return;
                dx = toLeft - document.pageStride * zoom;
            } else {
                if (document.currentPage <= 1)
                    return;
                dx = document.pageWidth * zoom > document.viewWidth
                        ? toRight + document.pageStride * zoom
                        : toLeft + document.pageStride * zoom;
            }
            // A move to a higher page in mode 1, or to a lower page otherwise, lands at the bottom
            // of a page taller than the view; in every other case the new vertical offset is the
            // top.
            if (direction == 1 ? forward : !forward) {
                if (document.pageHeight * zoom > document.viewHeight)
                    toTop = toBottom;
                else
                    toTop = dy;
            }
            // A page change covers more distance, so it takes twice as many steps.
            steps *= 2;
            dy = toTop;
        }
        final float stepX = dx / steps;
        final float stepY = dy / steps;
        final int count = steps;

        document.setCurling(false);
        scrollTask = new Runnable() {
            private int remaining = count;

            public void run() {
                for (int i = remaining; i > 0; i--) {
                    scrollBy(stepX, stepY, false);
                }
                document.setCurling(true);
                scrollTask = null;
                animating = false;
            }
        };

        animating = true;
        document.handler.post(scrollTask);
    }

    /**
     * ズーム関連のメソッド
     */

    public void animateToPage(final int p) {
        // Zooms back to 1 while moving to page p's offset at zoom 1. The targets and starting zoom
        // are captured when the runnable is built.
        final int STEPS = 8;

        zoomTask = new Runnable() {
            int remaining = STEPS;
            float pageX = pageLeft(p, 1);
            float pageY = pageTop(p, 1);
            float oldX = viewBounds.left;
            float oldY = viewBounds.top;
            float stepX = (pageX - oldX) / remaining;
            float stepY = (pageY - oldY) / remaining;
            float zoomStep = (1 - zoom) / remaining;

            public void run() {
                // The first run already decrements remaining, so 7 interpolated frames run before
                // the last frame sets zoom to exactly 1 and clamps the position.
                if (--remaining > 0) {
                    zoom += zoomStep;
                    updateMargins();
                    scrollBy(stepX, stepY, false);
                    document.handler.post(this);
                } else {
                    zoom = 1;
                    updateMargins();
                    scrollToOffset(pageX, pageY, true);
                    zoomTask = null;
                    animating = false;
                    document.setCurling(true);
                    // onPageFlipAction(2) is called 200 ms after the zoom settles.
                    document.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            document.onPageFlipAction(2);
                        }
                    }, 200);
                }
            }
        };
        animating = true;
        document.handler.post(zoomTask);
    }

    /**
     * Keeps the focus point fixed on screen. Going from zoom 1 to 2 with offset 0 and focus 500
     * gives (0 - 500) * 2 + 500 = -500, so the content under x = 500 stays there. The target is
     * clamped for the target zoom, not the current one.
     */
    public void animateZoom(final float targetZoom, float focusX, float focusY, final int steps) {
        final float factor = targetZoom / zoom;
        final float oldX = viewBounds.left;
        final float oldY = viewBounds.top;
        final float targetX = clampXForZoom((oldX - focusX) * factor + focusX, targetZoom);
        final float targetY = clampYForZoom((oldY - focusY) * factor + focusY, targetZoom);
        final float stepX = (targetX - oldX) / steps;
        final float stepY = (targetY - oldY) / steps;
        final float zoomStep = (targetZoom - zoom) / steps;

        zoomTask = new Runnable() {
            int remaining = steps;

            public void run() {
                // Runs steps - 1 interpolated frames, and the last run snaps exactly to the target
                // zoom and offset.
                if (--remaining > 0) {
                    zoom += zoomStep;
                    updateMargins();
                    scrollBy(stepX, stepY, false);
                    document.handler.postDelayed(this, 0);
                } else {
                    zoom = targetZoom;
                    updateMargins();
                    scrollToOffset(targetX, targetY, true);
                    zoomTask = null;
                    animating = false;
                    // A single-step zoom jumps at once and leaves curling as it was.
                    if (steps > 1) {
                        document.setCurling(true);
                    }
                }
            }
        };
        animating = true;
        document.handler.postDelayed(zoomTask, 0);
    }

    /**
     * Moves to an absolute offset, optionally clamped, in place of a relative delta.
     */
    private void scrollToOffset(float x, float y, boolean clamp) {
        if (clamp) {
            x = clampX(x);
            y = clampY(y);
        }
        float w = document.pageStride * document.pageCount - document.density * document.pageMargin;
        float h = document.contentHeight * zoom;
        updateViewport(x, y, x + w * zoom, y + h);
    }

    public void zoomToFitPage(float focusX, float focusY, int steps) {
        float viewAspect = document.viewWidth / document.viewHeight;
        float pageAspect = document.pageWidth / document.pageHeight;
        // r is the smaller aspect ratio divided by the larger, so it is at most 1. View 1000x800
        // (1.25) and page 500x800 (0.625) give r = 0.5, and zoom 1000 / 500 = 2 makes the page
        // fill the view's width.
        float r = viewAspect > pageAspect ? pageAspect / viewAspect : viewAspect / pageAspect;

        // When the aspects are within 10% of each other, fitting would barely change the zoom, so
        // the view zooms to 2 around the focus.
        if (r > 0.9f) {
            animateZoom(2, focusX, focusY, steps);
        } else if (viewAspect > pageAspect) {
            animateZoom(document.viewWidth / document.pageWidth, document.viewWidth / 2, focusY, steps);
        } else {
            animateZoom(document.viewHeight / document.pageHeight, document.viewWidth / 2, focusY, steps);
        }
    }

    /**
     * ページ配置のメソッド
     * @return 指定位置にあるページ番号
     */
    public int getPageAt(float x, float y) {
        // Same mapping as getCenterPage for any x, clamped to 1..pageCount; y is not used.
        int p = (int) (((-viewBounds.left + x) / zoom +
                (document.density * document.pageMargin) / 2) / document.pageStride) + 1;
        return (p < 1) ? 1 : (p > document.pageCount) ? document.pageCount : p;
    }

    /**
     * Returns the visible part of page p in zoomed pixels, relative to the page's top-left corner.
     */
    public RectF getVisibleRect(int p) {
        float left = pageLeft(p, zoom);
        float top = pageTop(p, zoom);
        RectF screen = new RectF(
                toViewX(0),
                toViewY(0),
                toViewX(document.viewWidth),
                toViewY(document.viewHeight));
        // margin.x - left gives (p - 1) * stride * zoom, which is the page's position in strip
        // coordinates and matches the screen rectangle's frame.
        RectF page = new RectF(
                margin.x - left,
                margin.y - top,
                margin.x - left + document.pageWidth * zoom,
                margin.y - top + document.pageHeight * zoom);

        RectF show = new RectF();
        if (show.setIntersect(screen, page)) {
            show.offset(left - margin.x, top - margin.y);
            // Returns null when the overlap truncates to zero area, such as a sliver under one
            // pixel wide.
            return (((int) show.width()) * ((int) show.height()) > 0) ? show : null;
        }
        return null;
    }

    public void refresh() {
        // drawPages returns early without a layout, and the overlay is held back under the same
        // condition.
        drawPages();
        // Skipped while pageLayout is null, as drawPages also checks for it.
        if (document.pageLayout != null && !document.pageLayout.cancelled)
            document.refreshOverlay();
    }

    private void drawPages() {
        if (document == null || document.pageLayout == null || document.pageLayout.cancelled) {
            return;
        }
        RectF s = new RectF(0, 0, document.viewWidth, document.viewHeight);
        // lockCanvas returns null while the surface is unavailable, and in that case nothing is
        // drawn or posted.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(document.backgroundColor);

            // Draws the previous, current and next pages, or only the current one when fitHeight
            // is set. A neighbour outside the document is drawn only if its bitmap exists.
            for (int i = -1; i <= 1; i++) {
                if (document.fitHeight && i != 0) {
                    continue;
                }
                RectF exactPage = getPageRect(document.currentPage + i);
                Bitmap bm = null;
                Bitmap tile = null;
                RectF zoomDest = null;
                int zoomFilter = 0;
                if (i == -1) {
                    bm = document.prevPageBitmap;
                    tile = document.cacheBitmap;
                    zoomDest = document.clipRect;
                    zoomFilter = document.leftPageCoords[0];
                } else if (i == 0) {
                    bm = document.currentPageBitmap;
                    tile = document.currentBitmap;
                    zoomDest = document.currentPageRect;
                    zoomFilter = document.curPageState[0];
                } else if (i == 1) {
                    bm = document.nextPageBitmap;
                    tile = document.nextBitmap;
                    zoomDest = document.nextPageRect;
                    zoomFilter = document.nextPageIds[0];
                }
                if (RectF.intersects(exactPage, s) && bm != null) {
                    // The source covers the whole bitmap, so it is scaled to the page's on-screen
                    // size whatever its resolution.
                    Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                    canvas.drawBitmap(bm, src, exactPage, paint);
                    // The tile bitmap is drawn unscaled at zoomDest's offset within the page, and
                    // only while curling is on.
                    if (zoomDest != null && tile != null && document.curling) {
                        float x = exactPage.left + zoomDest.left;
                        float y = exactPage.top + zoomDest.top;
                        canvas.drawBitmap(tile, x, y, paint);
                    }
                    // Figures are drawn only in figure-editing mode, and only for pages whose
                    // first id value differs from activeIndex.
                    if (zoomFilter != DocumentController.activeIndex && document.figureEditing) {
                        int currentPage = document.currentPage + i;
                        document.drawPagePair(canvas, currentPage, new PointF(
                                exactPage.left,
                                exactPage.top), document.annotationMap);
                    }
                }
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

}
