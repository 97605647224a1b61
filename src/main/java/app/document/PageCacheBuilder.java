/*
 * Builds a document's on-disk cache under the directory named by item.tag: a link file check,
 * index.xml, per-page text files for PDFs, and per-page PNG thumbnails. startGenerate runs these
 * steps in order on a new thread and reports through public fields that other threads can poll.
 * progress climbs toward 100, with 30 for text and 70 for thumbnails on PDFs, or 100 for
 * thumbnails otherwise. status is 1 while running, 0 on success, -1 on failure, and 2 once
 * cancelled or after repeated failures. Pages already on disk are counted rather than rebuilt, so
 * a new run resumes where an earlier one stopped.
 */
package app.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;
import jp.co.renvevo.SideBooks.AppGlobal;

public class PageCacheBuilder {
    /**
     * Read by the page loops before each page, so setting it from another thread stops a run
     * between pages.
     */
    public boolean cancelled;
    private AppGlobal app;
    /**
     * Only the constructor resets this, so failures add up across every startGenerate call on this
     * builder.
     */
    public int retryCount;
    public int status;
    public float progress;

    public PageCacheBuilder(Context context) {
        this.retryCount = 0;
        this.app = ((AppGlobal)context);
    }

    /**
     * Returns 1 if linkannot.txt exists, and 2 otherwise, creating the directory in that case; the
     * file itself is not written here.
     */
    private int ensureLinkFile(DocumentItem item) {
        String path = item.tag + "/linkannot.txt";
        int result = new File(path).exists() ? 1 : 2;
        if(result == 2) {
            String dir = item.tag;
            new File(dir).mkdirs();
        }

        return result;
    }

    /**
     * Same 1/2 result as the link check, but a missing index is also written by the renderer once
     * the directory exists.
     */
    private int ensureIndexFile(DocumentItem item, PageRenderer pageRenderer) {
        String path = item.tag + "/index.xml";
        int result = new File(path).exists() ? 1 : 2;
        if(result == 2) {
            String dir = item.tag;
            new File(dir).mkdirs();
            pageRenderer.writeIndexFile();
        }

        return result;
    }

    private boolean writeTextPages(DocumentItem item, PageRenderer renderer) {
        boolean complete = false;
        File textDir = new File(item.tag + "/text");
        textDir.mkdirs();
        // A folder that already holds at least totalPage entries counts as done and adds the
        // step's whole 30 at once.
        if(textDir.listFiles().length >= item.totalPage) {
            this.progress = this.progress + 30f;
            return true;
        }

        int count = 0;
        for(int pageNo = 1; pageNo <= item.totalPage && !this.cancelled; ++pageNo) {
            // Names are six-digit zero-padded page numbers, for example page 7 becomes 000007.txt,
            // so the files sort in page order.
            String path = item.tag + "/text/" + String.format("%1$06d", pageNo) + ".txt";
            File textFile = new File(path);
            if(!textFile.exists()) {
                String text = renderer.getPageText(pageNo);
                // A page with no text is skipped without counting, so count falls short of
                // totalPage and the step reports failure.
                if(text == null) {
                    continue;
                }

                try {
                    FileOutputStream out = new FileOutputStream(textFile);
                    out.write(text.getBytes());
                    out.close();
                    ++count;
                    // Each page adds an equal share of 30, for example 3 per page in a 10-page
                    // document.
                    this.progress = this.progress + 30f / ((float)item.totalPage);
                }
                catch(Exception e) {
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
            else {
                ++count;
                this.progress = this.progress + 30f / ((float)item.totalPage);
            }
        }

        if(count == item.totalPage) {
            complete = true;
        }

        return complete;
    }

    private boolean writeThumbnails(DocumentItem item, PageRenderer pageRenderer) {
        boolean complete = false;
        String fileType = this.app.getFileType(item.extension);
        float share = fileType.equals("pdf") ? 70f : 100f;
        File thumbDir = new File(item.tag + "/thumbs");
        thumbDir.mkdirs();
        // This step needs one more entry than the page count before it is skipped.
        if(thumbDir.listFiles().length >= item.totalPage + 1) {
            this.progress = this.progress + share;
            return true;
        }

        Matrix matrix = new Matrix();
        // Every rendered page is scaled by half in each dimension, with filtering, before it is
        // saved.
        matrix.postScale(0.5f, 0.5f);
        int count = 0;
        for(int pageNo = 1; pageNo <= item.totalPage && !this.cancelled; ++pageNo) {
            String path = item.tag + "/thumbs/" + String.format("%1$06d", pageNo) + "." + item.thumbExtension;
            File thumbFile = new File(path);
            if(!thumbFile.exists()) {
                Bitmap bitmap = pageRenderer.renderPage(pageNo, 400f, 400f, null, true);
                if(bitmap != null) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // A page that fails to render is not counted, and a failed write deletes the
                // partial file so the next run tries that page again.
                if(bitmap != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(thumbFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        ++count;
                        this.progress = this.progress + share / ((float)item.totalPage);
                    }
                    catch(Exception e) {
                        LogUtil.logError(e.getLocalizedMessage());
                        thumbFile.delete();
                    }

                    bitmap.recycle();
                    continue;
                }
            }
            else {
                ++count;
                this.progress = this.progress + share / ((float)item.totalPage);
            }
        }

        if(count == item.totalPage) {
            complete = true;
        }

        return complete;
    }

    public void startGenerate(DocumentItem document, Handler handler, PageRenderer renderer) {
        // Resetting before the thread starts lets pollers see status 1 and zero progress at once.
        this.progress = 0f;
        this.cancelled = false;
        this.status = 1;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The handler learns through arg1 codes 120 and 130 which cache files had to be
                // created.
                if(ensureLinkFile(document) == 2) {
                    Message linkMessage = new Message();
                    linkMessage.arg1 = 120;
                    handler.sendMessage(linkMessage);
                }

                if(ensureIndexFile(document, renderer) == 2) {
                    Message indexMessage = new Message();
                    indexMessage.arg1 = 130;
                    handler.sendMessage(indexMessage);
                }

                boolean succeeded = true;
                // Text pages are only built for documents whose file type is pdf.
                if(!cancelled && app.getFileType(document.extension).equals("pdf")) {
                    succeeded = writeTextPages(document, renderer);
                }

                if(!cancelled) {
                    // The and-assignment keeps a failed text step failing the run even when every
                    // thumbnail completes.
                    succeeded &= writeThumbnails(document, renderer);
                }

                // Cancellation overrides success or failure and leaves retryCount unchanged.
                if(cancelled) {
                    status = 2;
                    return;
                }

                status = succeeded ? 0 : -1;
                if(status != -1) {
                    return;
                }

                // Give up after the third failed run.
                ++retryCount;
                // For example, a builder whose runs fail, succeed, fail, and fail ends with status
                // 2, because successes never lower the count.
                if(retryCount >= 3) {
                    status = 2;
                }
            }
        };
        // The method returns at once, and callers follow the run through status and progress.
        new Thread(runnable).start();
    }
}
