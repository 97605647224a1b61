/*
 * Runs a search screen: the user types or speaks a query, a background thread sends it to the
 * server's search endpoint, and the JSON reply is parsed into rows shown in a RecyclerView with
 * highlighted snippets and drop-shadowed thumbnails. Enter, the search button, voice input and the
 * sort and scope dialogs all lead to performSearch, which clears the shared results list and calls
 * fetchResults. A Handler then returns the reply to the UI thread for parseResults. The adapter
 * binds rows and hands missing thumbnails to a single loader thread through the synchronized
 * pendingViews queue. The folder button fetches document info and opens the shelf screen, and
 * onActivityResult passes some child results back to the caller.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.document.BaseActivity;
import app.account.DocumentDatabase;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookGlobalSearchActivity extends BaseActivity {

    /*----------------------------------------------------*
        Constants
     *----------------------------------------------------*/
    public static final int REQUEST_VOICE_RECOGINITION = 0x1068;

    /**
     * One parsed search hit; parseResults fills every field from a JSON row, and onBindViewHolder
     * joins id, viewPage, fileType and thumbnailExt into the thumbnail id.
     */
    static class SearchResult {
        public String title = "";
        /**
         * Carries the highlight spans; it stays null until parseResults assigns it.
         */
        public SpannableString snippet;
        /**
         * Private, but the enclosing activity can still call it, so only code in this file creates
         * results.
         */
        private SearchResult() {
            title = "";
            pageCount = 0;
            viewPage = 0;
        }

        public String id = "";
        public int pageCount = 0;
        /**
         * Page whose thumbnail is shown; it is zero-padded to six digits inside the thumbnail id.
         */
        public int viewPage = 0;
        public String editDate = "";
        /**
         * Comes from JSON getString, so a JSON null arrives as the text "null"; the folder button
         * treats that text as no folder.
         */
        public String folderId = "";
        public String fileType = "";
        public String fileExt = "";
        public String thumbnailExt = "";
    }

    private RecyclerView resultView;
    private ResultAdapter adapter;
    /**
     * Shows the status text view when the adapter has no items and hides it otherwise; only
     * onChanged is overridden, which is what notifyDataSetChanged triggers.
     */
    public class EmptyViewObserver extends RecyclerView.AdapterDataObserver {

        private TextView emptyView;

        private RecyclerView recyclerView;

        public EmptyViewObserver(RecyclerView recyclerView, TextView emptyView) {
            this.recyclerView = recyclerView;
            this.emptyView = emptyView;
            // The observer is built in onCreate before setAdapter, so this first call finds no
            // adapter and changes nothing; the first notify sets the real state.
            updateEmptyState();
        }

        @Override
        public void onChanged() {

            updateEmptyState();

        }

        private void updateEmptyState() {
            // Skips work when either view is absent, so a missing status view does no harm.
            if (emptyView != null && recyclerView.getAdapter() != null) {
                boolean emptyViewVisible = recyclerView.getAdapter()
                        .getItemCount() == 0;
                emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Static, so it holds no hidden link to the activity; the activity field is set by onCreate
     * and is used for dialogs and for starting activities.
     */
    static class ResultAdapter extends RecyclerView.Adapter {
        /**
         * The same list object as the activity's results field, so rows added by parseResults show
         * up after notifyDataSetChanged; it is changed only on the UI thread.
         */
        private List items;
        private AppGlobal appGlobal;
        private DocumentDatabase dbHelper;
        private Paint paint;
        /**
         * ImageViews waiting for a thumbnail download, newest first; every access synchronizes on
         * the list itself, because the loader thread reads it too.
         */
        private List pendingViews = new ArrayList();
        /**
         * Shadowed placeholder, built once at the first size requested and then reused for all
         * rows.
         */
        public Bitmap defaultThumb;
        /**
         * Non-null while a loader thread is running, so queueThumbnail starts at most one thread
         * at a time; the thread sets it back to null when the queue is empty.
         */
        private Runnable thumbLoader = null;
        private ProgressDialog loadingDialog;
        /**
         * Set from scaledDensity in onCreate; shadows are density * 3 pixels, for example 9 px at
         * a density of 3.0.
         */
        public float density;

        public  Bitmap placeholder;
        public BookGlobalSearchActivity activity;
        private OnClickListener itemClickListener;
        /**
         * Holds the adapter position of the last tapped row, written just before itemClickListener
         * is called and read through getResultCount.
         */
        private int resultCount;

        ResultAdapter(Context context, List data, DocumentDatabase dhelper) {
            super();
            items = data;
            // The cast requires the application context; onCreate passes getApplicationContext().
            appGlobal = (AppGlobal) context;
            dbHelper = dhelper;
            paint = new Paint();
        }

        /*----------------------------------------------------*
           Create dropshadow thumbnail image
         *----------------------------------------------------*/
        private Bitmap buildShadowedThumb(Bitmap source, int whole_w, int whole_h, int shadow_size) {
            // Fits the source into the box minus a shadow margin on every side, keeping its aspect
            // ratio, then draws a blurred outer shadow, a half-alpha silhouette, a grey border and
            // the image. A null source returns null, so callers fall back to the placeholder.
            if (source == null)
                return null;
            // Example: box 100x140 with shadow 3 leaves 94x134. A 200x100 source is wider than
            // tall, so max_h = 94*100/200 = 47, giving 94x47. A 100x200 source gives max_w =
            // 134*100/200 = 67, giving 67x134. Integer division truncates.
            int max_w = whole_w - shadow_size * 2, max_h = whole_h - shadow_size * 2;
            int w = source.getWidth();
            int h = source.getHeight();
            if (w > h)
                max_h = max_w * h / w;
            else
                max_w = max_h * w / h;
            Rect dstrect = new Rect(0, 0, max_w, max_h);

            // create scaled bitmap
            Bitmap scaled = Bitmap.createScaledBitmap(source, max_w, max_h, true);

            // create mask bitmap
            Bitmap alpha = scaled.extractAlpha();

            // paint shadow
            paint.reset();
            // OUTER blur paints only outside the shape; extractAlpha with this paint returns a
            // larger bitmap, and oPos receives its origin offset relative to scaled.
            paint.setMaskFilter(new BlurMaskFilter(shadow_size, BlurMaskFilter.Blur.OUTER));
            int oPos[] = new int[2];
            Bitmap shadow = scaled.extractAlpha(paint, oPos);

            // Sized to the shadow bitmap so the blur margin fits; ARGB_4444 uses half the memory
            // of ARGB_8888, at lower colour depth.
            Bitmap whole = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(whole);

            // draw image shadow
            paint.reset();
            canvas.drawBitmap(shadow, 0, 0, paint);    // draw blurred shadow
            paint.setAlpha(127);
            // Drawing at -oPos lines the silhouette up with the blur, which was offset by oPos;
            // alpha 127 makes it about half opaque.
            canvas.drawBitmap(alpha, -oPos[0], -oPos[1], paint); // draw image shadow

            // draw image border
            paint.reset();
            paint.setColor(0xff666666);
            // The mask is stretched to two pixels larger than the image, so the image drawn at
            // (1,1) leaves a one-pixel grey edge on each side.
            canvas.drawBitmap(alpha, dstrect, new Rect(0, 0, max_w + 2, max_h + 2), paint); // src(mask) + dstRect(frame) to whole

            // draw image
            paint.reset();
            paint.setDither(true);
            canvas.drawBitmap(scaled, 1, 1, paint);    // draw image

            return whole;
        }

        /*----------------------------------------------------*
           Queue image view for thumbnail loading
         *----------------------------------------------------*/
        private void queueThumbnail(final ImageView v) {

            // add now loading imageview List
            synchronized (pendingViews) {
                // Moves the view to the head of pendingViews, dropping any earlier entry so it is
                // never queued twice; the most recently bound rows load first. The loader thread
                // is started only when none is running.
                if (pendingViews.contains(v))
                    pendingViews.remove(v);
                pendingViews.add(0, v);

                // if image downloading thread is allready runnning, do nothing
                if (thumbLoader != null)
                    return;
            }

            // Created on the calling thread, which is the UI thread during binding, so
            // handleMessage can safely decode the file and set the view's bitmap.
            final Handler invalidater = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // create image view to bitmap
                    ImageView v = (ImageView) msg.obj;
                    // The tag is read again here; an empty tag means the view was rebound to a row
                    // that needs no download, so nothing is drawn.
                    String thumbId = (String) v.getTag();
                    if (!thumbId.equals("")) {
                        Bitmap thumbnail;
                        String thumbPath = localThumbPath(thumbId);
                        File thumb = new File(thumbPath);
                        try {
                            thumbnail = BitmapFactory.decodeStream(new FileInputStream(thumb));
                        } catch (Exception e) {
                            LogUtil.logError(e.getLocalizedMessage());
                            thumbnail = null;
                        }
                        if (thumbnail != null) {
                            // Uses the same size arithmetic as onBindViewHolder, so downloaded and
                            // cached thumbnails come out the same size; it relies on the layout
                            // giving the thumbnail fixed pixel sizes.
                            int width = v.getLayoutParams().width - v.getPaddingLeft() - v.getPaddingRight();
                            int height = v.getLayoutParams().height - v.getPaddingTop() - v.getPaddingBottom();
                            int imgShadow = (int) (density * 3);
                            thumbnail = buildShadowedThumb(thumbnail, width, height, imgShadow);
                            if (thumbnail != null)
                                v.setImageBitmap(thumbnail);
                        }
                    }
                }
            };

            // load thumbnail image in background thread
            thumbLoader = new Runnable() {
                // Peeks at the queue head without removing it while downloading. The empty check
                // and the reset of thumbLoader happen under the same lock that queueThumbnail
                // uses, so a view added at that moment is either seen here or starts a new thread.
                public void run() {
                    while (true) {
                        ImageView thumbView;
                        synchronized (pendingViews) {
                            if (pendingViews.size() == 0) {
                                thumbLoader = null;
                                break;
                            }
                            thumbView = (ImageView) pendingViews.get(0);
                        }
                        // Read outside the lock; the view may be rebound meanwhile, which the tag
                        // comparison below detects.
                        String thumbId = (String) thumbView.getTag();

                        // if images not specified, nothing
                        if (!thumbId.equals("") && isLocalThumbPath(thumbId)) {

                            // split thumbnail infomation
                            String bookId = thumbId.split("_")[0];
                            // Parts are taken by position, so the tag must have the four
                            // underscore-separated parts built in onBindViewHolder.
                            String bookType = thumbId.split("_")[2];

                            // load thumbnail from server
                            String cacheDirName;
                            // PDF thumbnails share one thumbs cache folder; other types use a
                            // per-book data folder. This matches the paths localThumbPath builds.
                            if (bookType.equals("PDF"))
                                cacheDirName = appGlobal.bookCacheDir + "/thumbs/";
                            else
                                cacheDirName = appGlobal.dataPath + "/.data/" + bookId + "/";
                            File cacheDir = new File(cacheDirName);
                            // Creates the folder so the download has somewhere to write; the
                            // boolean result is ignored, and an existing folder is harmless.
                            cacheDir.mkdirs();
                            final String remoteName = remoteThumbUrl(thumbId);
                            String localName = localThumbPath(thumbId);
                            // Success is judged only by whether the local file exists afterwards.
                            appGlobal.downloadFile(remoteName, localName, null);

                            // download success
                            File thumb = new File(localName);
                            if (thumb.exists()) {
                                // Rows are recycled, so if this view was rebound to another result
                                // during the download, no message is sent; the new binding queued
                                // its own request.
                                if (thumbId.equals((String)thumbView.getTag())) {	// for check this view is reused
                                    Message msg = new Message();
                                    msg.obj = thumbView;
                                    invalidater.sendMessage(msg);
                                }
                            }
                        }

                        // if image is already loaded, remove it
                        synchronized (pendingViews) {
                            // Removes the view whether or not the download produced a file, so a
                            // failed thumbnail is tried again only when its row is bound again.
                            if (pendingViews.contains(thumbView))
                                pendingViews.remove(thumbView);
                        }
                    }
                }
            };
            Thread th = new Thread(thumbLoader);
            th.start();
        }

        /**
         * Later calls return the cached bitmap whatever sizes they pass; if placeholder is null
         * the result is null and nothing is cached.
         */
        private Bitmap getDefaultThumb(int width, int height, int shadowWidth) {
            if (defaultThumb == null)
                defaultThumb = buildShadowedThumb(placeholder, width, height, shadowWidth);
            return defaultThumb;
        }

        /**
         * Shows a non-cancelable spinner, then on a worker thread refreshes info for
         * appGlobal.shelfId and looks up bookId. Back on the UI thread, arg1 -1 shows a network
         * error toast and arg1 1 opens the shelf at bookId.
         */
        private void openDocument(final String bookId) {

            // show opening dialog
            if (loadingDialog != null)
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(activity.getString(R.string.msg_opendoc_title));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // read book info from network and open
            final Handler openProcess = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    if (msg.arg1 == -1)
                        appGlobal.showToast(activity.getString(R.string.net_error));
                    else if (msg.arg1 == 1)
                        openFolderFrom(bookId);
                }
            };
            Runnable docinfo = new Runnable() {
                public void run() {

                    // get folder information
                    appGlobal.getDocumentInfo(appGlobal.shelfId);

                    // get document information
                    DocumentItem item = appGlobal.getBookById(bookId);
                    if (item == null) {
                        Message msg = new Message();
                        msg.arg1 = -1;
                        openProcess.sendMessage(msg);
                    } else {

                        // insert document data to database
                        dbHelper.insertFileInfo(item);

                        // end thread
                        Message msg = new Message();
                        msg.arg1 = 1;
                        openProcess.sendMessage(msg);
                    }
                }
            };
            Thread th  = new Thread(docinfo);
            th.start();
        }

        /**
         * Example tid "A1_000012_PDF_jpg" gives bookCacheDir/thumbs/A1_000012.jpg, with the page
         * parsed and padded again to six digits. Non-PDF types give dataPath/.data/A1/cover.png,
         * ignoring page and extension. A non-numeric page part throws NumberFormatException.
         */
        private String localThumbPath(String tid) {
            String bid = tid.split("_")[0];
            Integer pno = Integer.valueOf(tid.split("_")[1]);
            int p = pno.intValue() + 0;
            String bt = tid.split("_")[2];
            String ext = tid.split("_")[3];
            if (bt.equals("PDF"))
                return appGlobal.bookCacheDir + "/thumbs/" + bid + "_" + String.format("%1$06d", p) + "." + ext;
            else
                return appGlobal.dataPath + "/.data/" + bid + "/cover.png";
        }

        /**
         * Resolves both the base folder and the computed path to canonical form and accepts only
         * paths under the base. The trailing separator rejects a sibling with the same prefix,
         * such as /x/thumbs2/a.png against base /x/thumbs/. An IOException counts as not local.
         */
        private boolean isLocalThumbPath(String tid) {
            String base = tid.split("_")[2].equals("PDF") ? appGlobal.bookCacheDir + "/thumbs/" : appGlobal.dataPath + "/.data/";
            try {
                String basePath = new File(base).getCanonicalPath() + File.separator;
                return new File(localThumbPath(tid)).getCanonicalPath().startsWith(basePath);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * PDFs map to bookDataUrl + bid/thumb/<six-digit page>.<ext>, and other types to
         * bid/cover.png; appGlobal.currentBook must be set.
         */
        private String remoteThumbUrl(String tid) {
            String bid = tid.split("_")[0];
            String pno = tid.split("_")[1];
            String bt = tid.split("_")[2];
            String ext = tid.split("_")[3];
            if (bt.equals("PDF"))
                return appGlobal.currentBook.bookDataUrl + bid + "/thumb" + "/"+ pno + "." + ext;
            else
                return appGlobal.currentBook.bookDataUrl + bid + "/cover.png";
        }

        /**
         * Request code 2000 is handled in onActivityResult; id may be null when a result has no
         * folder.
         */
        private void openFolderFrom(String id) {
            Intent intent = new Intent(activity, BookShelfViewActivity.class);
            intent.putExtra("currentFolderID", id);
            intent.putExtra("currentFolderPath", activity.getString(R.string.book_site));
            intent.putExtra("BsJumpFromSearch", true);
            activity.startActivityForResult(intent, 2000);
            activity.overridePendingTransition(R.anim.slidein_bottom, R.anim.slideout_top);
        }

        /*----------------------------------------------------*
           RecyclerView.Adaptor for each list item
         *----------------------------------------------------*/
        public SearchResult getItem(int position) { return (SearchResult)items.get(position);}
        /**
         * Gives the listener the position stored in the row click handler.
         */
        public int getResultCount() { return resultCount; }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclersearchresultrow, parent, false);

            return new ResultViewHolder(row);
        }

        /**
         * Must be set before any row is tapped; onCreate sets it right after setAdapter.
         */
        public void setItemClickListener(OnClickListener listener) {
            itemClickListener = listener;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ResultViewHolder myHolder = (ResultViewHolder)holder;

            final SearchResult result = (SearchResult)items.get(position);
            myHolder.titleView.setText(result.title);
            // Only PDFs show a page count; INVISIBLE keeps the space so other row views do not
            // shift.
            if (result.fileType.equals("PDF")) {
                myHolder.pagesView.setVisibility(View.VISIBLE);
                myHolder.pagesView.setText(result.pageCount+" "+"pages");
            } else {
                myHolder.pagesView.setVisibility(View.INVISIBLE);
            }
            myHolder.dateView.setText(result.editDate);
            myHolder.snippetView.setText(result.snippet);

            // thumbnail image
            int width = myHolder.thumbnail.getLayoutParams().width - myHolder.thumbnail.getPaddingLeft() - myHolder.thumbnail.getPaddingRight();
            int height  = myHolder.thumbnail.getLayoutParams().height - myHolder.thumbnail.getPaddingTop() - myHolder.thumbnail.getPaddingBottom();
            int shadow = (int)(density * 3);

            // Clearing the tag first makes a pending download for this recycled view's old result
            // fail the tag checks in the loader and the handler.
            myHolder.thumbnail.setTag("");
            // Example: id "A1", viewPage 12, PDF, jpg gives "A1_000012_PDF_jpg".
            String thumbId = result.id + "_" + String.format("%1$06d", result.viewPage) + "_" + result.fileType + "_" + result.thumbnailExt;
            Bitmap bitmap = null;

            // create bitmap from thumbnail image
            String thumbPath = localThumbPath(thumbId);
            File thumb = new File(thumbPath);
            boolean localPath = isLocalThumbPath(thumbId);
            // Three cases: inside the base folder with the file present, it is decoded now; inside
            // the base but missing, the view is tagged and queued and shows the placeholder
            // meanwhile; outside the base, only the placeholder is shown.
            if (localPath && thumb.exists()) {
                try {
                    // decodeStream returns null for a file it cannot decode, buildShadowedThumb
                    // then returns null, and the placeholder is used.
                    bitmap = buildShadowedThumb(BitmapFactory.decodeStream(new FileInputStream(thumb)), width, height, shadow);
                } catch (IOException e) {
                    LogUtil.logError(e.getLocalizedMessage());
                    bitmap = null;
                }
            } else if (localPath) {
                myHolder.thumbnail.setTag(thumbId);
                queueThumbnail(myHolder.thumbnail);
            }
            if (bitmap == null)
                bitmap = getDefaultThumb(width, height, shadow);
            myHolder.thumbnail.setImageBitmap(bitmap);

            // set actions
            myHolder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position was captured when the row was bound; notifyDataSetChanged is the
                    // only change notice used, and it rebinds every row.
                    ResultAdapter.this.resultCount = position;
                    itemClickListener.onClick(view);
                }
            });
            myHolder.folderButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fid = result.folderId;
                    // The text "null" from JSON is treated as no folder.
                    if ("null".equals(fid))
                        fid = null;
                    // With a folder id, document info is fetched first; without one, the shelf
                    // opens directly with a null id.
                    if (fid != null)
                        openDocument(fid);
                    else
                        openFolderFrom(null);
                }
            });
        }

        /*----------------------------------------------------*
          RecyclerView.ViewHolder refering row views
         *----------------------------------------------------*/
        static class ResultViewHolder extends RecyclerView.ViewHolder {
            /**
             * Row views looked up once per holder, so binding needs no findViewById calls.
             */
            RelativeLayout container;
            TextView titleView;
            TextView dateView;
            TextView pagesView;
            TextView snippetView;
            ImageView thumbnail;
            Button	folderButton;
            ResultViewHolder(View v) {
                super(v);
                container = (RelativeLayout)v.findViewById(R.id.bsRowContainer);
                thumbnail = (ImageView)v.findViewById(R.id.resultThumbnail);
                titleView = (TextView)v.findViewById(R.id.resultTitle);
                folderButton = (Button)v.findViewById(R.id.resultFolder);
                dateView = (TextView)v.findViewById(R.id.resultDate);
                pagesView = (TextView)v.findViewById(R.id.resultPages);
                snippetView = (TextView)v.findViewById(R.id.resultSnippet);
            }
        }
    }

    /*----------------------------------------------------*
        Global Search Activity variables
     *----------------------------------------------------*/
    private Activity activity;
    private AppGlobal appGlobal;
    private DocumentDatabase dbHelper;
    private EditText searchInput;
    /**
     * The same list object the adapter displays.
     */
    private List results;
    /**
     * Last trimmed query text, before URL encoding.
     */
    private String query = "";
    /**
     * From the launching intent; it becomes the search scope when the home-folder option is chosen
     * and may be null if the extra is absent.
     */
    private String folderId;
    /**
     * Number of rows in the last parsed reply.
     */
    private int resultCount = 0;
    /**
     * True while the speech recognizer covers this screen, so onPause leaves the screen lock
     * alone; onResume clears it.
     */
    private boolean voiceInputActive = false;
    private ProgressDialog progressDialog;
    /**
     * Index of the chosen sort dialog item, sent as the so parameter.
     */
    private int sortOrder = 0;
    /**
     * Empty means search everywhere; it is sent as the id parameter.
     */
    private String searchFolderId = "";

    ResultAdapter getAdapter() { return adapter; }
    DocumentDatabase getDbHelper() { return dbHelper; }
    AppGlobal getAppGlobal() { return appGlobal; }
    Activity getActivity() { return activity; }
    String getQuery() { return query; }

    /*----------------------------------------------------*
        Show sort order options dialog
     *----------------------------------------------------*/
    private void showSortOptions() {
        // The chosen index becomes sortOrder and the button label, then the search runs again,
        // which does nothing if the input is empty.
        final String[] items = {getString(R.string.sort_score), getString(R.string.sort_title), getString(R.string.sort_date)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.sort_options));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int co) {
                Button btn = (Button)findViewById(R.id.btnSortBy);
                btn.setText(items[co]);
                sortOrder = co;
                performSearch();
            }
        });
        dialog.setNegativeButton(getString(R.string.bt_cancel), null);
        dialog.show();
    }

    /*----------------------------------------------------*
        Show folder scope options dialog
     *----------------------------------------------------*/
    private void showFolderOptions() {
        final String[] items = {getString(R.string.scope_alls), getString(R.string.scope_gotohome_folder)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.scope_options));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int co) {
                Button btn = (Button)findViewById(R.id.btnSearchFolder);
                btn.setText(items[co]);
                // Index 0 searches everywhere; index 1 uses the current folder, and "root" is
                // mapped to empty, so scoping to root is the same as searching everything.
                searchFolderId = co == 0 ? "" : folderId;
                if (searchFolderId.equals("root"))
                    searchFolderId = "";
                performSearch();
            }
        });
        dialog.setNegativeButton(getString(R.string.bt_cancel), null);
        dialog.show();
    }

    /*----------------------------------------------------*
        Perform global search
     *----------------------------------------------------*/
    private void performSearch() {
        // Trims and URL-encodes the input and returns early when it is empty, leaving the current
        // results. Otherwise it hides the keyboard, clears the rows and pending thumbnails, and
        // requests results with twoStage 0.
        String enq = "";
        query = searchInput.getText().toString().trim();
        try {
            enq = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if (enq.length() == 0)
            return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // The list is cleared before the notify so the adapter count matches what it shows.
        results.clear();
        adapter.notifyDataSetChanged();
        // Emptying the queue under its lock makes the loader stop after its current item, so old
        // rows' thumbnails are not fetched.
        synchronized (adapter.pendingViews) {
            adapter.pendingViews.clear();
        }
        fetchResults(0, enq);
    }

    /*----------------------------------------------------*
        Fetch search results from server
     *----------------------------------------------------*/

    private void fetchResults(final int twoStage, final String query) {

        // show progessing dialog
        progressDialog = new ProgressDialog(this);
        // Shows a spinner, runs the request on a worker thread, and hands the reply to the UI
        // thread through the Handler below.
        progressDialog.setMessage(getString(R.string.search_now));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable: if the user cancels, the worker sees isShowing false and posts nothing, so
        // the list stays empty.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // download data using REST API
        final Handler callback = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // arg1 1 means no reply; otherwise obj holds the body. The notify runs in both
                // cases so the status view updates.
                if (msg.arg1 == 1)
                    appGlobal.showToast(getString(R.string.net_error));
                else
                    parseResults((String) msg.obj);
                adapter.notifyDataSetChanged();
            }
        };
        Runnable runnable = new Runnable() {
            public void run() {
                String response = null;
                try {
                    // The query arrives already URL-encoded from performSearch and is appended as
                    // is; user name, password and the output of DocumentViewUtils.encryptAes for
                    // the sku are encoded here. A null response is treated as failure.
                    response = appGlobal.requestWithRetry(appGlobal.serverUrl + "json/getSearchResult.php?usr="
                                    + URLEncoder.encode(appGlobal.userName, "utf-8")
                                    + "&psw=" + URLEncoder.encode(appGlobal.password, "utf-8")
                                    + "&gst=" + appGlobal.currentSection
                                    + "&api=" + appGlobal.apiVersion
                                    + "&did=" + appGlobal.getDeviceIdForUrl(appGlobal.serverUrl)
                                    + "&id=" + searchFolderId
                                    + "&tp=" + twoStage + "&so=" + sortOrder
                                    + "&q=" + query + "&sr=0"
                                    + "&row=50" + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(appGlobal.currentBook.sku), "utf-8")
                                    + "&sig=" + appGlobal.prefs.lastSearch,
                            2
                    );
                } catch (UnsupportedEncodingException e) {
                }

                // call back UI thread
                if (progressDialog.isShowing()) {
                    // Posts only while the dialog is still showing, which is how cancelling
                    // discards a reply.
                    if (response == null) {
                        Message msg = new Message();
                        msg.arg1 = 1;
                        callback.sendMessage(msg);
                    } else {
                        // obtainMessage sets what to 0 and obj to the reply; arg1 stays 0, so the
                        // handler parses it.
                        callback.sendMessage(callback.obtainMessage(0, response));
                    }
                }
            }
        };
        Thread th = new Thread(runnable);
        th.start();
    }

    /*----------------------------------------------------*
        Voice input
     *----------------------------------------------------*/
    private void startVoiceInput() {
        // The flag is set before launch, because the recognizer covering the screen triggers
        // onPause. When no recognizer is installed, ActivityNotFoundException resets the flag and
        // shows a toast.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_msg));
            voiceInputActive = true;
            startActivityForResult(intent, REQUEST_VOICE_RECOGINITION);
        } catch(ActivityNotFoundException e) {
            voiceInputActive = false;
            Toast.makeText(getApplicationContext(), getString(R.string.err_voice), Toast.LENGTH_LONG).show();
        }
    }

    /*----------------------------------------------------*
        Parse search results
     *----------------------------------------------------*/
    private void parseResults(String response) {
        // Expects an object with a "result" array. Any exception, such as a missing field or bad
        // JSON, stops parsing silently, and rows added before the failure stay.
        try {
            JSONObject json = new JSONObject(response);
            JSONArray data = json.getJSONArray("result");
            int rows = data.length();
            // Counts the rows in the reply even if parsing later stops partway.
            resultCount = rows;

            // Prepare keyword to extract snippet
            String keyword = searchInput.getText().toString().trim().toUpperCase();
            // Turns the ideographic space U+3000 into an ASCII space, so words separated by
            // full-width spaces are also split.
            keyword = keyword.replace("\u3000", " ");
            // Example: "cat  dog" upper-cases and splits to CAT, "", DOG; the loop drops the empty
            // part, leaving CAT and DOG.
            String keywords[] = keyword.split(" ", 0);
            List<String> keywordList = new ArrayList<String>();
            for (int i = 0; i < keywords.length; i++) {
                if (!keywords[i].equals(""))
                    keywordList.add(keywords[i]);
            }
            // The first word locates the snippet; if no word is left, the whole upper-cased text
            // is used.
            String mainKeyword = searchInput.getText().toString().trim().toUpperCase();
            if (keywordList.size() > 0)
                mainKeyword = keywordList.get(0);

            // Build result table
            SearchResult item;
            for (int n = 0; n < rows; n++) {
                JSONObject doc = data.getJSONObject(n);
                String booid = doc.getString("id");
                String title = doc.getString("title");
                int pages = doc.getInt("pageCount");
                int aspage = doc.getInt("viewPage");
                String date = doc.getString("editDate");
                String folder = doc.getString("folderId");
                String type = doc.getString("fileType");
                String ext = doc.getString("fileExt");
                String thumbext = doc.getString("thumbnailExt");

                // Extract and hilite keyword partial text
                String text = doc.getString("viewText").replace("\n", " ");
                // Both sides are upper-cased, so matching ignores case.
                int ppos = text.toUpperCase().indexOf(mainKeyword);
                SpannableString snippet;
                if (ppos != -1) {
                    // The window starts 10 characters before the match and runs up to 300 past it;
                    // a match at 50 gives 40 to 350, and a match at 4 starts at 0.
                    int startp = ppos - 10;
                    if (startp < 0)
                        startp = 0;
                    int endp = ppos + 300;
                    if (endp > text.length())
                        endp = text.length() - 1;
                    String pText = text.substring(startp, endp);
                    snippet = new SpannableString(pText);
                    // Highlights are found in an upper-cased copy, so indexes line up with the
                    // snippet as long as upper-casing keeps the length.
                    pText = pText.toUpperCase();
                    for(String s : keywordList) {
                        int p = pText.indexOf(s);
                        // Every occurrence of every keyword gets the yellow background; each
                        // search resumes at the end of the previous match.
                        while (p >= 0) {
                            int pe = p + s.length();
                            snippet.setSpan(new BackgroundColorSpan(0xffffff44), p, pe, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            p = pText.indexOf(s, pe);
                        }
                    }
                } else {
                    // With no match, the snippet is the start of the text without highlights,
                    // capped near 300 characters.
                    int len = text.length();
                    if (len > 0) {
                        if (len > 300)
                            len = 300;
                        snippet = new SpannableString(text.substring(0, len - 1));
                    } else {
                        snippet = new SpannableString("");
                    }
                }

                // create result item
                item = new SearchResult();
                item.id = booid;
                item.title = title;
                item.pageCount = pages;
                item.viewPage = aspage;
                item.editDate = date;
                item.folderId = folder;
                item.fileType = type;
                item.fileExt = ext;
                item.thumbnailExt = thumbext;
                item.snippet = snippet;
                // Appends to the shared list; the fetchResults handler notifies the adapter
                // afterwards.
                results.add(item);
            }
        } catch (Exception e) {}
    }

    /*----------------------------------------------------*
        Handle Enter key
     *----------------------------------------------------*/
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Enter released anywhere on this screen runs the search and consumes the event; other
        // keys go on to the default handling.
        if (e.getAction() == KeyEvent.ACTION_UP) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    performSearch();
                    return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /*----------------------------------------------------*
        Acitvity Lifecycles
     *----------------------------------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // One voice candidate is used directly; several open a chooser, and the pick starts the
        // search.
        if (requestCode == REQUEST_VOICE_RECOGINITION && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results.size() == 1) {
                searchInput.setText(results.get(0));
                performSearch();
            } else {
                final CharSequence items[] = (CharSequence[]) results.toArray(new CharSequence[results.size()]);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.select_result))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                searchInput.setText(items[which]);
                                performSearch();
                            }
                        })
                        .show();
            }
        } else if (resultCode == -10000) {
            Intent intent = new Intent();
            intent.putExtra("nextOpen", data.getStringExtra("nextOpen"));
            intent.putExtra("nextPage", data.getIntExtra("nextPage", 1));
            setResult(resultCode, intent);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.stay);
        } else if (requestCode == 2000 && data != null) {
            if (data.getIntExtra("gotoHome", 0) == 1) {
                data.putExtra("gotoHome", 1);
                setResult(RESULT_OK, data);
                finish();
                overridePendingTransition(R.anim.slidein_top, R.anim.slideout_bottom);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing transition uses these animations.
        overridePendingTransition(R.anim.slidein_left, R.anim.slideout_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activity and appGlobal are set before super.onCreate so the theme from prefs is applied
        // before the window is created.
        activity = this;
        appGlobal = (AppGlobal)getApplication();
        setTheme(appGlobal.prefs.themeId);
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.booksearchview);

        //--------------------------------------------------------------
        // Prepare for localdb access
        //--------------------------------------------------------------
        dbHelper = new DocumentDatabase(this, appGlobal.databaseName);

        //--------------------------------------------------------------
        // Get receiving parameters
        //--------------------------------------------------------------
        Intent rcvIntent = getIntent();
        folderId = rcvIntent.getStringExtra("currentFolderID");

        //--------------------------------------------------------------
        // Initialize search view
        //--------------------------------------------------------------

        searchInput = (EditText)findViewById(R.id.searchInput);

        // back button action
        Button backButton = (Button)findViewById(R.id.btMenuBack);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slidein_left, R.anim.slideout_bottom);
            }
        });

        // setup search result lists
        resultView = (RecyclerView)findViewById(R.id.recyclerSearchResult);
        // Lets RecyclerView skip relayout of itself when only the item contents change.
        resultView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultView.setLayoutManager(layoutManager);
        results = new ArrayList();
        // Gets the application context because the constructor casts it to AppGlobal; dialogs and
        // activity starts use the activity field set below.
        adapter = new ResultAdapter(getApplicationContext(), results, dbHelper);
        // Obtain display density
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity includes the user's font scale, so shadow size follows it.
        adapter.density = metrics.scaledDensity;
        // The placeholder is decoded once; the shadowed version is built from it lazily by
        // getDefaultThumb.
        adapter.placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
        adapter.activity = this;
        TextView emptyView = (TextView)findViewById(R.id.searchStatusMessage);
        // Made before setAdapter, so its first update does nothing; the first notify sets the
        // status text visibility.
        EmptyViewObserver emptyObserver = new EmptyViewObserver(resultView, emptyView);
        adapter.registerAdapterDataObserver(emptyObserver);
        resultView.setAdapter(adapter);
        // Row taps reach this listener after the adapter stores the tapped position.
        adapter.setItemClickListener(new DocumentOpenListener(this));

        // search button action
        ImageButton searchButton = (ImageButton)findViewById(R.id.btSearch);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // voice input button action
        ImageButton voiceInput = (ImageButton)findViewById(R.id.btVoiceInput);
        voiceInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceInput();
            }
        });

        // sort options button action
        Button sortBy = (Button)findViewById(R.id.btnSortBy);
        sortBy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortOptions();
            }
        });

        // folder scope button action
        Button searchFolder = (Button)findViewById(R.id.btnSearchFolder);
        searchFolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showFolderOptions();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Keeps the screen lock state while the voice recognizer covers this screen.
        if (!voiceInputActive)
            appGlobal.updateScreenLock(this, false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceInputActive = false;
        // Restores the screen lock and the orientation saved in prefs, with unspecified as the
        // default.
        appGlobal.updateScreenLock(this, true);
        setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }
}
