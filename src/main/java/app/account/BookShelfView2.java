/*
 * Shows a list of DocumentItem entries as a zoomable bookshelf grid over a tiled background, with
 * per-item badges, click and long-click callbacks, and drag reordering in edit mode. onSizeChanged
 * records the size and runs refresh: span count from scale, then the background and shelf strip,
 * then a full adapter rebind. ShelfRecyclerView turns a pinch into a temporary zoomFactor that
 * only scales drawing, then folds it into scale and rebinds. The adapter, tiling and span sizing
 * all read the shared scale, viewWidth, zooming and editMode fields. The Context passed in is cast
 * both to BookShelfViewActivity and to BookShelfListener.
 */
package app.account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.renvevo.SideBooks.BookShelfViewActivity;
import jp.co.renvevo.SideBooks.R;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * 本棚を実装するView<br>
 *
 * <ul>
 *  <li> 表紙画像・未・お気に入りなどの各アイコン</li>
 *  <li> 表示の拡大、縮小処理</li>
 *  <li> 表紙をタップすると、文書を開く</li>
 * </ul>
 */
public class BookShelfView2 extends FrameLayout {

  // RecyclerViewの可視サイズ
  private int viewHeight;
  /**
   * Both stay 0 until onSizeChanged runs; loadBackground and updateSpanCount return early while
   * viewWidth is 0 or less.
   */
  private int viewWidth;

  // アイテムテンプレートの基準サイズ
  private final float baseHeight = 120;
  /**
   * Template units, multiplied by scale wherever they become pixels.
   */
  private final float gapSize = 8;
  /**
   * 120 - 8 - 14 - 8 = 90, so createTiledBackground fades its top shadow over 0 to 90*scale and
   * starts the board band at (90 + 8)*scale.
   */
  private final float coverHeight = baseHeight - gapSize - 14 - 8;
  private final float labelHeight = 14;
  /**
   * Unscaled item width; updateSpanCount divides the view width by coverWidth*scale to get the
   * column count.
   */
  private final float coverWidth = 96;

  /**
   * Spans per regular item. The grid's real span count is columns * 6, so a local folder can take
   * a fractional multiple of a column, e.g. zoomScale 1.5 gives 9 spans, capped at the whole row.
   */
  private final int spanCount = 6; // RecyclerViewのスパン数

  // 本棚の表示サイズ変更用のパラメータ
  public float scale;
  /**
   * Pinch limits: onScale clamps scale * zoomFactor into the range minScale to maxScale.
   */
  public float maxScale = 4F;
  public float minScale = 0.7F;

  // matchParentの値定義
  private final int matchParent = FrameLayout.LayoutParams.MATCH_PARENT;

  // 表紙，背板の画像
  private Bitmap background;
  /**
   * One item row of shelf, built by createTiledBackground, which onDraw repeats down the view
   * under each row.
   */
  private Bitmap tiledBackground;
  /**
   * Width the strip was built for, copied from viewWidth in loadBackground.
   */
  private float backgroundWidth;
  /**
   * Built once on first need, then shared by every non-folder item that does not take the locked
   * image.
   */
  private Bitmap defaultIcon; // 表紙画像が見つからないときのアイコン
  /**
   * Built on the first folder request, then returned for every later folder.
   */
  private Bitmap folderIcon; // フォルダのアイコン

  // 現在の本のアイコン
  public Bitmap currentIcon;
  // おすすめアイコン
  public Bitmap flagIcon;
  // 新着アイコン
  public Bitmap starIcon;
  // 共有ブックマークアイコン
  public Bitmap lockIcon;
  // 記録アイコン
  public Bitmap pinIcon;
  // ブックマークアイコン
  public Bitmap badgeIcon;
  // チェック用アイコン
  public Bitmap checkOnIcon;
  /**
   * Shown only in edit mode, chosen by each item's dirty flag.
   */
  public Bitmap checkOffIcon;

  // ドロップシャドウ描画用のPaint
  private Paint paint = new Paint();
  // ズーム中か
  private boolean zooming = false;

  // 最後に読んだ本を強調表示するか
  public boolean showSelection = false;
  // 最後に読んだ本のID
  private String selectedKey;

  // 親アクティビティ
  private final BookShelfViewActivity activity;
  // 親を本棚イベントと関連づけるリスナー
  private BookShelfListener listener;
  // 画面の密度
  private float scaledDensity; // fontSize向け
  /**
   * density caps the title font at 20 dp; scaledDensity caps the check icon and adds a scaled
   * 3-unit gap to the badge floor.
   */
  private float density;
  /**
   * Used by every getIdentifier lookup to find drawables by name.
   */
  private final String packageName;
  
  // 本棚用のRecyclerView
  private ShelfRecyclerView recyclerView;
  // アダプタ
  private ShelfAdapter adapter;
  // レイアウトマネージャ
  private GridLayoutManager layoutManager;
  // アイテム入れ替え処理を担うヘルパー
  private androidx.recyclerview.widget.ItemTouchHelper touchHelper;
  // 選択処理と編集処理をきりかえるフラグ
  public int editMode = 0;

  /**
   * 本棚イベントインターフェース<br>
   */
  public interface BookShelfListener {
    // 本をクリック
    void onItemClick(DocumentItem item);
    // 本を長押し
    void onItemLongClick(DocumentItem item);
    // 本をチェック
    void onItemChecked(DocumentItem item);
    // スケール変更
    void onScaleChanged(float scale);
  }

  /**
   * コンストラクタ<br>
   *
   * @param context 親のContext
   */
  public BookShelfView2(Context context) {
    super(context);

    Context ctx = getContext();
    // The RecyclerView and the layout manager are built on the application context rather than the
    // activity.
    Context applicationContext = ctx.getApplicationContext();

    // 画面の密度をアクティビティから取得
    DisplayMetrics outMetrics = new DisplayMetrics();
    // The cast requires the Context to be a BookShelfViewActivity; its window's display metrics
    // give the densities used for all sizing in bindItem.
    activity = (BookShelfViewActivity)context;
    activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    scaledDensity = outMetrics.scaledDensity;
    density = outMetrics.density;
    // 親の実体をリスナーとして保持する
    listener = (BookShelfListener)context;
    packageName = context.getPackageName();

    // Asks to fill the parent in both directions.
    FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(matchParent, matchParent);
    this.setLayoutParams(lp);

    recyclerView = new ShelfRecyclerView(applicationContext);
    // Change animations are turned off, so notifyItemChanged rebinds a holder in place instead of
    // cross-fading old and new views. onScaleEnd repeats this when it installs a fresh animator.
    androidx.recyclerview.widget.DefaultItemAnimator ia =
            (androidx.recyclerview.widget.DefaultItemAnimator) recyclerView.getItemAnimator();
    // 変更時のアニメーションを無効にする
    ia.setSupportsChangeAnimations(false);

    // Item changes do not resize the RecyclerView itself.
    recyclerView.setHasFixedSize(true);
    // Starts empty; addItem, insertItem and replaceItem fill the list later.
    adapter = new ShelfAdapter(new ArrayList<DocumentItem>());
    recyclerView.setAdapter(adapter);
    // レイアウトマネージャがアイテムのレイアウトを処理する
    layoutManager = new GridLayoutManager(applicationContext, 100);
    // The scrollbar is sized from span positions rather than item counts, which suits rows that
    // hold items of different span widths.
    layoutManager.setUsingSpansToEstimateScrollbarDimensions(true);
    // The 100 spans given above only last until updateSpanCount replaces them with columns * 6
    // once the width is known.
    recyclerView.setLayoutManager(layoutManager);

    // The RecyclerView is the only child and fills this FrameLayout.
    addView(recyclerView);

      // ドラッグ並び替え処理（15 = 上下左右のドラッグを許可）
      touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(
              new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(15,0) {

        // 待避するためのドラッグ中アイテムViewHolder
        private RecyclerView.ViewHolder dragged = null;

        // 対象ホールダをハイライトするためのアニメーション領域
        private ShelfAdapter.ShelfViewHolder highlighted;

        // 移動中のアイテムに重なったアイテムをハイライトする
        private void highlight(ShelfAdapter.ShelfViewHolder holder) {
          // Lifts a folder's cover while an item hovers over it and drops the previous one back.
          // Calling with null only clears the old highlight, and calling again with the current
          // holder does nothing.
          ObjectAnimator fadeInOut;
          // 前回ハイライトしていたViewHolderと一致しなければ
          if (holder != highlighted) {
            // 前回ハイライトしていたViewHolderは解除する
            if (highlighted != null) {
              // Returns the previous cover to its resting offset in 100 ms.
              fadeInOut = ObjectAnimator
                      .ofFloat(highlighted.cover, "translationY", 0f);
              fadeInOut.setDuration(100);
              fadeInOut.start();
            }
            // 今回ハイライトしたいViewHolderをアニメーションする
            if (holder != null) {
              // Raises the cover by half its own y position inside the item, so a cover 40 px
              // below the item top rises 20 px.
              fadeInOut = ObjectAnimator
                      .ofFloat(holder.cover, "translationY",
                              -0.5f * holder.cover.getY());
              fadeInOut.setDuration(100);
              fadeInOut.start();
            }
            // 今回の対象Holderを記録する
            highlighted = holder;
          }
        }

        // ドラッグ先の対象アイテムを見出す
        private View findDropTarget(RecyclerView recyclerView, View focused) {
          // Returns the first child, scanning from the last, whose bounds contain the dragged
          // view's centre. The dragged view itself is skipped, and null means the centre is over
          // empty space.
          View result = null;
          // getX and getY include the drag translation, so the centre follows the finger, while
          // other children are tested by their laid-out bounds.
          float focusedCenterX =
                  focused.getX() + 0.5f * focused.getWidth();
          float focusedCenterY =
                  focused.getY() + 0.5f * focused.getHeight();
          // Bounds are inclusive at the edges, so where two children touch, the later child in
          // draw order wins.
          for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (focused != child) {
              if (focusedCenterX >= child.getLeft() &&
                  focusedCenterX <= child.getRight() &&
                  focusedCenterY >= child.getTop() &&
                  focusedCenterY <= child.getBottom()) {
                // ドラッグ対象の中心がchildの領域に入ってたら
                result = child;
                break;
              }
            }
          }
          return result;
        }

        @Override
          public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                        int actionState) {
          // Drag start (state 2) saves the holder; the return to idle (state 0) reports the final
          // order and clears the highlight.
          super.onSelectedChanged(viewHolder, actionState);

          // 2 = ドラッグ開始
          if (actionState == 2) {
            // Kept so the drop branch can read the dragged item's current adapter position.
            dragged = viewHolder;
          }
          // 0 = ドロップしてアイドル状態に戻った
          if (actionState == 0) {
            // 動かしたアイテムと重なったフォルダをアクティビティに通知する
            DocumentItem nextItem = null;
            // Both stay null unless a folder was highlighted at drop time. The activity then gets
            // either the reordered list alone, or the list plus the moved item and the folder it
            // landed on.
            DocumentItem preItem = null;
            if (highlighted != null) {
              // Positions are read at drop time, after onMove has already shifted the list, so
              // they name the items where they now stand.
              preItem =
                      adapter.items.get(dragged.getAdapterPosition());
              nextItem =
                      adapter.items.get(highlighted.getAdapterPosition());
            }
            // Stored ordering is left to the activity; onMove only changed the adapter's in-memory
            // list.
            activity.onItemsReordered(adapter.items, preItem, nextItem);
            // ハイライトしていたアイテムからハイライト情報を消す
            highlight(null);
            // ドラッグの終了
            dragged = null;
          }

      }

      @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                      RecyclerView.ViewHolder viewHolder, float dX, float dY,
                      int actionState, boolean isCurrentlyActive) {
          // Highlighting runs only between drag start and drop, because dragged is reset to null
          // at drop.
          if (dragged != null) {
            // ドラッグ中は，重なったViewをハイライトする
            View target = findDropTarget(recyclerView, viewHolder.itemView);

            if (target != null) {
              ShelfAdapter.ShelfViewHolder vh =
                      (ShelfAdapter.ShelfViewHolder)
                              recyclerView.getChildViewHolder(target);
              // Only folders get highlighted as drop targets; hovering over a book only reorders.
              DocumentItem destItem = adapter.items.get(vh.getAdapterPosition());
              if (destItem.isFolder == 1) {
                highlight(vh);
              } else {
                // フォルダでなければハイライトは不要
                highlight(null);
              }
            } else {
              highlight(null);
            }
          }
          // The superclass call translates the dragged view by dX and dY; without it the item
          // would not follow the finger.
          super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                  actionState, isCurrentlyActive);
      }


      // With swipe directions set to 0 in the callback, no swipe is started, so nothing is done
      // here.
      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      }

      @Override
      public boolean onMove(RecyclerView recyclerView,
                       RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Called each time the dragged item passes another, so the list moves one step at a time.
        // Dragging position 2 over 5 removes at 2 and inserts at 5, and the items that were at 3
        // to 5 each move one index earlier.
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();

        DocumentItem item =
                (DocumentItem) adapter.items.remove(fromPosition);
        // UI表示上の並び替え
        adapter.items.add(toPosition, item);
        // UI設定上のアイテム並び順
        adapter.notifyItemMoved(fromPosition, toPosition);

        // 実際のソート情報は，ドロップ時に更新する．
        return true;
      }
    });

    // ローカルフォルダは，スパンを増やしてアイテムサイズを調整する
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int i) {
        int result;
        // 基準となるスパン数は6である
        DocumentItem item = adapter.items.get(i);
        // Local folders take ceil(zoomScale * 6) spans, capped at the grid's total. With 3 columns
        // (18 spans) and zoomScale 2.2, ceil(13.2) gives 14 spans.
        if (item.isLocal == 1 &&
            item.isFolder == 1) {
          // ローカルフォルダの場合
          result =
                  Math.min((int)Math.ceil(item.zoomScale * spanCount),
                  layoutManager.getSpanCount());
        } else {
          // Every other item takes exactly one column of 6 spans.
          result = spanCount;
        }
        return result;
      }
    });

  }

  /**
   * リスナーをクリア
   */
  public void clearListener() {
    listener = null;
  }

  /**
   * 本棚View全体をリフレッシュ<br>
   * スケール変更など、アダプタの再初期化などが入る場合
   *
   */
  public void refresh() {
    // The order follows dependencies: the span count from the current scale, then the shelf strip
    // whose height is 120*scale, then a full rebind that recomputes sizes and the last-read item.
    applyScale();
    loadBackground();
    reloadAdapter();
  }

  /**
   * 表示本を全検索選択して更新<br>
   * サイズ変更は伴わない，表示している本を更新する
   */
  public void refreshAllItems() {
    // 表示本の選択を検索する
    adapter.findSelectedKey();
    // 全アイテムの表示を更新する
    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
  }

  /**
   * アダプタだけリロード<br>
   */
  public void reloadAdapter() {
    // 表示本の選択を検索する
    adapter.findSelectedKey();
    // 再生成
    adapter.notifyDataSetChanged();
  }

  /**
   * 本棚トップをスクロール<br>
   * 本棚ViewにRecyclerViewのスクロール操作をわたす
   */
  public void scrollToTop() {
    recyclerView.scrollToPosition(0);
  }

    /**
     * 背景を読み込み<br>
     * カスタム背景画像を読み込んでグラデーション加工を行う
     */
    public void loadBackground() {
        // Viewサイズが設定されていない場合は何もしない
        if (viewWidth <= 0) {
            // Before the first onSizeChanged there is no width to build the strip for.
            return;
        }

        backgroundWidth = viewWidth;
        // 背景画像を準備（デフォルト）
        background = BitmapFactory.decodeStream(getResources()
                .openRawResource(getResources().getIdentifier("bookshelfback1",
                "drawable", packageName)));
        // カスタム背景画像があれば，それに変更する
        if (activity.app.currentBook.customAppBackgroundVersion > 0) {
            // The fixed file name under dataPath is tried only when the current book reports a
            // custom background version above 0.
            File backgroundFile =
                    new File(activity.app.dataPath + "/customAppBackgroundImage.png");
            // 画像が存在するときのみ切り替え
            if (backgroundFile.exists()) {
                try {
                    FileInputStream is =
                            new FileInputStream(backgroundFile);
                    // When the custom file fails to decode, the default background is kept.
                    Bitmap decoded = BitmapFactory.decodeStream(is);
                    if (decoded != null) {
                        background = decoded;
                    }
                    is.close();
                } catch(IOException ignored) {
                    // 読み込みエラーの場合無視する
                }
            }
        }

        // 背景を加工する（タイル状のグラデーション処理を加える）
        this.tiledBackground = createTiledBackground(background);
    }

  /**
   * 指定IDのアイテムを置き換える
   *
   * @param item
   */
  public void replaceItem(DocumentItem item) {
    // Swaps only the list entry whose bookId matches. No adapter notification is sent, so the
    // display changes only on a later rebind.
    adapter.replaceItem(item);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Viewサイズが確定したので，ここで初期化を行う
    viewWidth = w;
    // Every size change rebuilds spans, background and bindings, because all three depend on the
    // width.
    viewHeight = h;

    // スパン数・背景・アイテムの再生成を行う
    refresh();
  }

  /**
   * 本棚にアイテムを追加する
   * @param item
   */
  public void addItem(DocumentItem item) {
    // Appends without notifying the adapter, so the item appears only after a reload such as
    // reloadAdapter.
    adapter.addItem(item);
  }

  /**
   * 指定位置に本を挿入して，その位置までスクロールする
   * @param item
   * @param position
   */
  public void insertItem(DocumentItem item, int position) {
    // No insert notification is sent, so the grid shows the new item only after the adapter is
    // reloaded.
    adapter.insertItemAt(position, item);
    recyclerView.scrollToPosition(position);
  }

  /**
   * すべて選択・すべて解除
   */
  public void setAllChecked(boolean checked) {
    // Sets every item's dirty (checked) flag. It then attaches the drag helper only when editMode
    // is 1 and detaches it otherwise, so dragging follows editMode as it stands at this call.
    for (DocumentItem item: adapter.items) {
      item.dirty = checked;
    }
    // 編集モードのときだけドラッグ並び替えを有効にする
    if (editMode == 1) {
      touchHelper.attachToRecyclerView(recyclerView);
    } else {
      touchHelper.attachToRecyclerView(null);
    }

    // Full rebind, so check badges and click handlers reflect both the new flags and editMode.
    reloadAdapter();
  }

  /**
   * スケール情報を元に本棚表示を更新する
   */
  public void applyScale() {

    // Only the span count is updated here; bound sizes change on the next rebind.
    updateSpanCount(scale);
  }

  /**
   * アダプタが保持している本のリストを一掃<br>
   * （メインアダプタの明示的クリア操作用）
   */
  public void clearItems() {
    // Empties the list without notifying the adapter.
    adapter.clearItems();
  }

  /**
   * カスタム RecyclerView（スケール対策のサーフェース描画）
   */
  private class ShelfRecyclerView extends RecyclerView {
    // スケーリング用パラメータ
    private float zoomFactor = 1.0f;

    // スケーリング開始時のViewの幅
    private int horizontalPadding = 0;

    // スケーリングアニメーション中か
    private boolean scaling = false;

    // スケール終了時の共通処理
    private Runnable settleRunnable = new Runnable() {
      @Override
      public void run() {
        // Waits for item animations before committing the zoom. isRunning with a listener calls it
        // once they finish, that listener posts this runnable again, and resetZoom runs only when
        // nothing is animating.
        if (isAnimating()) {
          // アイテムアニメーション中は完了を待つ
          getItemAnimator().isRunning(dataObserver);
        } else {
          // ズーム結果を確定する
          resetZoom();
        }
      }
    };

    // アイテムアニメーション完了時のリスナー
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener dataObserver =
            new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
      @Override
      public void onAnimationsFinished() {
        // Posts to the current thread's looper instead of calling settleRunnable from inside the
        // animator's callback.
        new Handler().post(settleRunnable);
      }
    };

    // スケーリングハンドラ
    private ScaleGestureDetector scaleDetector;

    /**
     * コンストラクタ<br>
     *
     * @param ctx アプリケーションコンテキスト
     */
    public ShelfRecyclerView(Context ctx) {
      super(ctx);
      // スケーリングのハンドラを記述
      scaleDetector = new ScaleGestureDetector(ctx,
              new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
          // getScaleFactor is the change since the previous event, so multiplying accumulates the
          // whole gesture: 1.1 then 1.2 gives 1.32. During the pinch only onDraw's canvas scale
          // changes, and layout and bindings stay at the old scale.
          float delta = detector.getScaleFactor();
          zoomFactor *= delta;
          // Clamps the effective scale. With scale 1 and minScale 0.7, a pinch to 0.5 sets
          // zoomFactor back to 0.7.
          float draftScale = scale * zoomFactor;
          if (draftScale < minScale) {
            //ズームアウト過ぎ
            zoomFactor = minScale / scale;
          }
          if (draftScale > maxScale) {
            //ズームイン過ぎ
            zoomFactor = maxScale / scale;
          }
          // 本棚View全体の再描画
          invalidate();
          return true;
        }

        // スケーリング開始
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
          // ズーム中フラグを立てる
          zooming = true;
          // ズーム中はアイテムアニメーションを無効にする
          recyclerView.setItemAnimator(null);
          // スクロール位置を先頭にあげる
          scrollToPosition(0);

          // zooming中は，タイトルラベルを描画しない
          for (int i = 0; i < getChildCount(); i++) {
            // Hides titles on the views already on screen, since the canvas scale would stretch
            // their text; bindItem hides them for anything bound while zooming is true.
            View child = getChildAt(i);
            if (child != null) {
              // ViewHolderから本本体を取得
              ShelfAdapter.ShelfViewHolder vh =
                      (ShelfAdapter.ShelfViewHolder) getChildViewHolder(child);

              vh.titleLabel.setVisibility(View.INVISIBLE);
            }
          }

          // 画面表示中以降のアイテムを更新する
          adapter.notifyItemRangeChanged(
                  getChildCount(), layoutManager.getSpanCount());
          // サーフェスの高さを，縮小方向に合わせる
          ViewGroup.LayoutParams lp = getLayoutParams();
          // At the smallest zoomFactor (minScale/scale), the drawn height is exactly viewHeight,
          // e.g. 800 * 1 / 0.7 ≈ 1142 px drawn at 0.7 gives 800, so zooming out still fills the
          // screen.
          lp.height = (int) (viewHeight * scale / minScale);
          setLayoutParams(lp);

          // ズーム開始時の幅を保持する
          horizontalPadding = viewWidth;
          // Keeps the unzoomed width so onScaleEnd can size or pad the view from it.
          return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
          // Blocks touch input in onTouchEvent until resetZoom clears the flag.
          scaling = true;
          // A fresh animator replaces the null set at gesture start, again without change
          // animations.
          recyclerView.setItemAnimator(
                  new androidx.recyclerview.widget.DefaultItemAnimator());
          ((androidx.recyclerview.widget.DefaultItemAnimator)
                   recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
          // The view keeps drawing at zoomFactor until resetZoom, so its layout is widened or
          // padded to match.
          ViewGroup.LayoutParams lp = getLayoutParams();
          // 縮小の場合は，ViewをscaleFactorで割った値に設定する
          if (zoomFactor < 1.0f) {
            // Zooming out widens the view so the shrunken drawing still spans the screen: 1080 /
            // 0.8 = 1350 px, drawn at 0.8 gives 1080. Zooming in instead pads the right by 1080 *
            // (1 - 1/2) = 540 px at 2x, so the 540 px of laid-out content fills 1080 when drawn.
            lp.width = (int)(horizontalPadding / zoomFactor);
            setLayoutParams(lp);
          } else {
            // 拡大の場合は，右パディングをzoomFactorによって広げる
            setPadding(0, 0,
                    (int) (horizontalPadding * (1 - 1 / zoomFactor)), 0);
          }
          // ズーム後のスケールでスパン数を更新する
          updateSpanCount(scale * zoomFactor);

          // 全アイテムの表示を更新する
          refreshAllItems();

          // 処理完了をポストする
          new Handler().post(settleRunnable);
        }
      });
    }

    /**
     * スケーリング完了後の再描画の共通処理<br>
     *
     */
    private void resetZoom() {
      // Undoes the temporary width, height and padding from the gesture before the zoom becomes
      // permanent.
      setPadding(0, 0, 0, 0);
      ViewGroup.LayoutParams lp = getLayoutParams();
      lp.width = matchParent;
      lp.height = matchParent;
      setLayoutParams(lp);

      // Folds the pinch into the stored scale: scale 1.0 with zoomFactor 1.5 becomes scale 1.5 and
      // zoomFactor 1.0, so onDraw stops stretching and items are bound at 1.5.
      scale *= zoomFactor;
      zoomFactor = 1.0f;
      // スケール変更の通知
      listener.onScaleChanged(scale);

      // ズーム中フラグを下ろす
      zooming = false;

      // Runs after zooming is cleared, so the rebind shows titles again; loadBackground then
      // rebuilds the strip for the new 120*scale row height.
      reloadAdapter();

      // 背景のタイリング処理（スケール変更に合わせる）
      loadBackground();

      // タッチ操作の受け付けを再開する
      scaling = false;

    }

    @Override
    public void onDraw(Canvas canvas) {
      // 背景画像をタイルドでスクロールに合わせて表示する
      final float scale = zoomFactor;
      // This local scale is zoomFactor, not the outer scale field, so drawing is stretched only by
      // a pinch in progress and is 1 otherwise.
      canvas.save();
      // The save is not restored in this method, so the zoomFactor scale stays in effect for the
      // children drawn after onDraw, and the items appear zoomed during a pinch.
      canvas.scale(scale, scale);

      // Vertical scroll in pixels; the tiles are shifted by it so each shelf stays under its row
      // of items.
      int sy = computeVerticalScrollOffset();

      int bgWidth = background.getWidth();
      int tiledWidth = tiledBackground.getWidth();

      // The column counts are one less than the tiles needed, because the loops run x from 0 to
      // the count inclusive. For example, 1080 / 512 → ceil 3, minus 1 = 2, which draws tiles at x
      // = 0, 512 and 1024.
      int bgXCount =
              (int) Math.ceil(viewWidth / (bgWidth * scale)) - 1;
      int tiledXCount =
              (int) Math.ceil(viewWidth / (tiledWidth * scale)) - 1;

      int bgHeight = background.getHeight();
      int tiledHeight = tiledBackground.getHeight();

      // Rows are not reduced by 1, so the inclusive loop draws one extra row that covers the
      // partial tile the scroll offset exposes at the bottom.
      int bgYCount =
              (int) Math.ceil(viewHeight / (bgHeight * scale));
      int tiledYCount =
              (int) Math.ceil(viewHeight / (tiledHeight * scale));

      // スクロール量に合わせてタイルの開始位置をずらす
      float bgAdjusted = (bgHeight * scale)
              * (int) ((float) sy / (bgHeight * scale)) - sy;
      // The offset is the tile height times the whole tiles scrolled, minus the scroll. With 120
      // px strips and sy 300 that is 120 * 2 - 300 = -60, so drawing starts 60 px above the top
      // and the rows realign every 120 px.
      float tiledAdjusted = (tiledHeight * scale)
              * (int) ((float) sy / (tiledHeight * scale)) - sy;

      // 背景を描画
      for (int y = 0; y <= bgYCount; y++) {
        for (int x = 0; x <= bgXCount; x++) {
          canvas.drawBitmap(background,
                  x * bgWidth, y * bgHeight + bgAdjusted, null);
        }
      }
      // 棚板部分を描画
      for (int y = 0; y <= tiledYCount; y++) {
        for (int x = 0; x <= tiledXCount; x++) {
          // The shelf strip is drawn after the plain background, so its shadow and board lie over
          // it.
          canvas.drawBitmap(tiledBackground,
                  x * tiledWidth, y * tiledHeight + tiledAdjusted, null);
        }
      }

      // RecyclerView's own onDraw then draws item decorations over both layers.
      super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // スケーリング実行中は，すべてのタッチイベントを捨てる
      // スクロールさせない
      if (scaling) {
        // Returning false while settling refuses the events, so no scroll or click runs while the
        // layout is mid-change.
        return false;
      }
      // Only two-pointer MOVE and POINTER_UP events go to the scale detector, and its result is
      // returned instead of scrolling. All other events, including pointer-down, take the normal
      // RecyclerView path.
      int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
      if (event.getPointerCount() == 2 &&
              (actionMasked == MotionEvent.ACTION_MOVE ||
                      actionMasked == MotionEvent.ACTION_POINTER_UP)) {
        // ピンチイン/ピンチアウトの二本指操作か
        return scaleDetector.onTouchEvent(event);
      }

      return super.onTouchEvent(event);
    }
  }

  /**
   * RecyclerViewのアダプタ
   */
  private class ShelfAdapter
          extends RecyclerView.Adapter {

    /**
     * Live list shared with the drag callback, the span lookup and the activity's
     * onItemsReordered; its order is the display order.
     */
    ArrayList<DocumentItem> items;

    /**
     * アイテムリストのイニシャライズ
     *
     * @param items
     */
    public ShelfAdapter(ArrayList<DocumentItem> items) {
      // Keeps the given list itself, not a copy.
      this.items = items;
    }

    /**
     * 現在の選択情報を更新する
     */
    private void findSelectedKey() {
      // Picks the item with the greatest lastReadDate by string comparison, which orders dates
      // correctly only when they share a fixed-width format. On a tie the later item wins because
      // of <=. A list with no read items leaves selectedKey empty.
      selectedKey = "";
      String maxSelectionDate = "";
      for (int i = 0; i < getItemCount(); i++) {
        DocumentItem item = (DocumentItem) items.get(i);
        if (!item.lastReadDate.equals("") &&
                (maxSelectionDate.equals("") ||
                        maxSelectionDate.compareTo(item.lastReadDate) <= 0)) {
          // 既読で，まだ見つかってないか，見つかった本よりも新しい
          selectedKey = item.bookId;
          maxSelectionDate = item.lastReadDate;
        }
      }

    }

    /**
     * アイテムリストの指定位置にアイテムを挿入する
     * @param item
     */
    public void insertItemAt(int position, DocumentItem item) {
      items.add(position, item);
    }

    /**
     * アイテムを追加
     * @param item
     */
    public void addItem(DocumentItem item) {
      items.add(item);
    }

    /**
     * 指定IDのアイテムを置き換える
     *
     * @param item
     */
    public void replaceItem(DocumentItem item) {
      // Linear scan by bookId. Only the first match is replaced, and no match leaves the list
      // unchanged.
      for (int i = 0; i < getItemCount(); i++) {
        DocumentItem current = (DocumentItem) items.get(i);
        if (item.bookId.equals(current.bookId)) {
          items.set(i,  item);
          break;
        }
      }
    }

    /**
     * アダプタのアイテムリストをクリア
     */
    public void clearItems() {
      this.items.clear();
    }


    /**
     * ViewHolder の中に配置されたビューと、モデルオブジェクトとを関連づける<br>
     *
     * @param vh        バインド対象 ViewHolder
     * @param i         アイテムの位置
     */
    public void bindItem(ShelfViewHolder vh, int i) {

      // Every size is recomputed from scale on each bind. At scale 1.5 the item is 180 px tall,
      // the cover 144 px wide, the margins 27 px horizontal and 19 px vertical, and the content
      // margin 12 px.
      int coverHeight = (int)Math.floor(BookShelfView2.this.scale * 120);
      int coverWidth = (int)Math.floor(BookShelfView2.this.scale * 96);
      int hMargin = (int)Math.floor(BookShelfView2.this.scale * 18);
      int vMargin = (int)Math.floor(BookShelfView2.this.scale * 13);
      int cMargin = (int)Math.floor(BookShelfView2.this.scale * 8);
      // Badge sizes are fractions of the cover width; at 144 px they are 36, 64 and 47 px.
      int smallIconSize = (int)Math.floor(coverWidth * 0.25f);
      int hugeIconSize = (int)Math.floor(coverWidth * 0.45f);
      int icon_size = (int)Math.floor(coverWidth * 0.33f);
      // The check icon stops growing at 36 * scaledDensity, e.g. 108 px at scaledDensity 3.
      if (icon_size > BookShelfView2.this.scaledDensity * 36) {
        // 36dp以上は問答無用で切り上げる
        icon_size = (int)Math.floor(BookShelfView2.this.scaledDensity * 36);
      }
      // The title font is a tenth of the item height, capped at 20 dp: a 180 px item gives 18 px,
      // below the 60 px cap at density 3.
      float label =  coverHeight / 10f;
      float titleFont = Math.min(label, BookShelfView2.this.density * 20);
      Paint paint = new Paint();
      paint.setTextSize(titleFont);
      Paint.FontMetrics fontMetrics = paint.getFontMetrics();
      // Height of one text line in that font, used to reserve space for the title under the cover.
      float titleHeight = fontMetrics.descent -  fontMetrics.ascent;
      float multiplier = 0.9f;
      // Distance of the lower badges above the item bottom: the margin, about 1.9 title lines at
      // 0.9 line spacing, and 3 scaled units. This keeps them above a two-line title.
      int floorHeight = (int)Math.ceil(cMargin +
              (titleHeight + titleHeight * multiplier))+
              (int)(BookShelfView2.this.scaledDensity * 3 *
                      BookShelfView2.this.scale);

      DocumentItem item = (DocumentItem) items.get(i);

      // ビューの高さを設定
      ViewGroup.LayoutParams params = vh.itemView.getLayoutParams();
      // 整数値で設定する
      params.height = coverHeight;
      // Only the height is forced, as a whole pixel count; the width comes from the grid span.
      vh.itemView.setLayoutParams(params);

      ConstraintLayout.LayoutParams lp =
              (ConstraintLayout.LayoutParams) vh.cover.getLayoutParams();
      // The cover box's height is set to coverWidth, making it square unless a local folder widens
      // it below.
      lp.height = coverWidth;
      // Local folders get a cover widened by zoomScale and released from the end constraint so it
      // can span several columns; all other items stay one cover wide, held to both sides.
      if (item.isLocal == 1 &&
              item.isFolder == 1) {
        // localFolderの場合
        lp.bottomMargin = vMargin;
        // スケールに合わせて幅を設定
        lp.width = (int)Math.floor(
                item.zoomScale * coverWidth);
        // -1 is ConstraintLayout's UNSET and 0 its PARENT_ID.
        lp.endToEnd = -1; // 制約なし
      } else {
        lp.bottomMargin = hMargin;
        lp.width = coverWidth;
        lp.endToEnd = 0; // 親に合わせる
      }
      vh.cover.setLayoutParams(lp);

      // アイテムに応じたローカルの画像を準備
      Bitmap frontImage = item.thumbnail;
      // Thumbnails are cached on the item after the first load, so later binds skip disk reads and
      // decoding.
      if (frontImage == null) {
        // 表紙画像がまだ無い場合、ファイルから読み込む
        File frontFile;
        // Local folders read cover_w.png under tag; everything else reads cover.png.
        if (item.isFolder != 0 &&
                item.isLocal != 0) {
          // ローカルフォルダの画像
          frontFile =
                  new File(item.tag + "/thumbs/cover_w.png");
        } else {
          // localFolder以外
          frontFile =
                  new File(item.tag + "/thumbs/cover.png");
        }

        if (frontFile.exists()) {
          try {
            FileInputStream is =
                    new FileInputStream(frontFile);
            // ローカルフォルダの画像はそのまま，それ以外はドロップシャドウを付ける
            if (item.isFolder != 0 &&
                    item.isLocal != 0) {
              // Local folder images are used at their decoded size; other covers are fitted into
              // 270x270 with a 5 px shadow.
              frontImage = BitmapFactory.decodeStream(is);
            } else {
              frontImage =
                      createDropShadow(BitmapFactory.decodeStream(is),
                              270, 270, 5);
            }
          } catch (IOException e) {
            // An IOException deletes the cover file, so later binds skip it and use the default
            // icon; other exceptions are only logged.
            LogUtil.
                    logError(e.getLocalizedMessage());
            frontFile.delete();
            // 次の処理でデフォルトのアイコンを使う
            frontImage = null;
          } catch (Exception e) {
            LogUtil.
                    logError(e.getLocalizedMessage());
            frontImage = null;
          }
        }

        // Covers both a missing file and a failed load, using a built-in icon sized like the
        // shadowed covers.
        if (frontImage == null) {
          // 画像取得・読み込みに失敗したケース
          // デフォルトのアイコン取得
          frontImage =
                  getItemIcon(item, 270, 270, 5);
        }
        // 取得した画像をアイテムに保存する
        item.thumbnail = frontImage;
      }
      vh.cover.setImageBitmap(frontImage);

      // ファイル存在確認
      File file = new File(item.directoryPath +
              item.fileName + "." + item.extension);

      // SCT file and folder types always show opaque. Other items are half transparent only when
      // unfinished (status below totalPage, or totalPage 0), remote, absent on disk and with a
      // size above 0.
      if ("SCT_FILE".equals(item.fileType) ||
              "SCT_FOLDER".equals(item.fileType)) {
        vh.cover.setAlpha(1f);
      } else if (item.status < item.totalPage || item.totalPage == 0) {
        if (item.isLocal == 0 &&
                !file.exists() && item.fileSize > 0) {
          // ダウンロードが完了しておらず、ファイルが存在しない場合は半透明
          vh.cover.setAlpha(0.5f);
        } else {
          vh.cover.setAlpha(1f);
        }
      } else {
        // 普通に表示する
        vh.cover.setAlpha(1f);
      }

      // 横長フロントイメージの場合は下寄せで描画する
      if (frontImage.getWidth() > frontImage.getHeight()) {
        // Landscape images are aligned to the bottom of the cover box; portrait ones are centred.
        vh.cover.setScaleType(ImageView.ScaleType.FIT_END);
      } else {
        vh.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }

      if (zooming) {
        // 拡大縮小中はすべて不可視
        vh.titleLabel.setVisibility(View.INVISIBLE);
      } else {
        vh.titleLabel.setVisibility(View.VISIBLE);
        // Zero-width spaces let the title wrap between any two characters, including in long runs
        // without spaces.
        vh.titleLabel.setText(insertZeroWidthSpaces(item.viewName));
        titleFont = Math.min(label, BookShelfView2.this.density * 20);
        // The size is given in pixels, because titleFont was computed from pixel heights.
        vh.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFont);
        vh.titleLabel.setLineSpacing(0,0.9f);

        lp =
                (ConstraintLayout.LayoutParams) vh.titleLabel.getLayoutParams();
        lp.bottomMargin = cMargin;
        vh.titleLabel.setPadding(5, 0, 5, 0);
        int labelWidth = 0;
        if (item.isLocal == 1 &&
                item.isFolder == 1) {
          // ローカルフォルダはスケールに合わせた幅
          labelWidth =
                  (int)Math.min(
                          Math.floor(item.zoomScale * coverWidth), viewWidth);
          lp.startToStart = 0; // 親に合わせる
          lp.endToEnd = -1; // 制約なし
        } else {
          // すべて最大幅に合わせる
          labelWidth =
                  (int) (BookShelfView2.this.scale * 96);
          lp.endToEnd = 0; // 親に合わせる
        }

        vh.titleLabel.setMaxWidth(labelWidth);
        float vchWidth = vh.titleLabel.getPaint()
                .measureText(vh.titleLabel.getText().toString());
        // Short titles get a label just wider than the text: 80 px of text in a 144 px slot gives
        // 90 px. Longer titles take the full slot and wrap.
        if (vchWidth > labelWidth) {
          lp.width = labelWidth;
        } else {
          lp.width = Math.min((int)Math.ceil(vchWidth) + 10, labelWidth);
        }
        vh.titleLabel.setLayoutParams(lp);
      }

      // The favorite and shared-bookmark badges keep their slot when hidden (INVISIBLE) and are
      // sized on every bind; the pin, star, flag and current badges use GONE and are sized only
      // when shown.
      if (item.hasFigure == 0) {
        vh.favoriteBadge.setVisibility(View.INVISIBLE);
        vh.favoriteBadge.setImageBitmap(null);
      } else {
        vh.favoriteBadge.setVisibility(View.VISIBLE);
        vh.favoriteBadge.setImageBitmap(badgeIcon);
      }
      lp = (ConstraintLayout.LayoutParams) vh.favoriteBadge.getLayoutParams();
      lp.width = smallIconSize;
      lp.height = smallIconSize;
      lp.bottomMargin = floorHeight;
      vh.favoriteBadge.setLayoutParams(lp);

      // The shared badge also requires the app to report the item as readable.
      if (item.hasSharedFigure != 0 &&
              activity.app.canRead(item)) {
        // 共有ブックマークがある場合
        vh.lockBadge.setVisibility(View.VISIBLE);
        vh.lockBadge.setImageBitmap(lockIcon);
      } else {
        vh.lockBadge.setVisibility(View.INVISIBLE);
        vh.lockBadge.setImageBitmap(null);
      }
      lp = (ConstraintLayout.LayoutParams) vh.lockBadge.getLayoutParams();
      lp.width = smallIconSize;
      lp.height = smallIconSize;
      lp.bottomMargin = floorHeight;
      vh.lockBadge.setLayoutParams(lp);

      // 記録の表記
      if (activity.lastBookIds.contains(item.bookId)) {
        vh.pinBadge.setVisibility(View.VISIBLE);
        vh.pinBadge.setImageBitmap(pinIcon);
        lp = (ConstraintLayout.LayoutParams) vh.pinBadge.getLayoutParams();
        lp.width = smallIconSize;
        lp.height = smallIconSize;
        lp.bottomMargin = floorHeight + smallIconSize;
        vh.pinBadge.setLayoutParams(lp);
      } else {
        vh.pinBadge.setVisibility(View.GONE);
        vh.pinBadge.setImageBitmap(null);
      }

      if (item.isNewItem == 0) {
        // 新着フラグなし
        vh.starBadge.setVisibility(View.GONE);
        vh.starBadge.setImageBitmap(null);
      } else {
        // 新着フラグあり
        vh.starBadge.setVisibility(View.VISIBLE);
        vh.starBadge.setImageBitmap(starIcon);
        lp = (ConstraintLayout.LayoutParams) vh.starBadge.getLayoutParams();
        lp.width = smallIconSize;
        lp.height = smallIconSize;
        lp.topMargin = hMargin;
        vh.starBadge.setLayoutParams(lp);
      }

      if (item.recommend == 0) {
        // おすすめフラグなし
        vh.flagBadge.setVisibility(View.GONE);
        vh.flagBadge.setImageBitmap(null);
      } else {
        vh.flagBadge.setVisibility(View.VISIBLE);
        vh.flagBadge.setImageBitmap(flagIcon);
        lp = (ConstraintLayout.LayoutParams) vh.flagBadge.getLayoutParams();
        lp.width = smallIconSize;
        lp.height = smallIconSize;
        // The flag's top margin is one icon more than the star's.
        lp.topMargin = smallIconSize + hMargin;
        vh.flagBadge.setLayoutParams(lp);
      }

      // Marks the book found by findSelectedKey, only when showSelection is on, and never on
      // folders.
      if (showSelection && item.isFolder == 0 &&
              item.bookId.equals(selectedKey)) {
        vh.currentBadge.setVisibility(View.VISIBLE);
        vh.currentBadge.setImageBitmap(currentIcon);
        lp = (ConstraintLayout.LayoutParams) vh.currentBadge.getLayoutParams();
        lp.width = hugeIconSize;
        lp.height = hugeIconSize;
        lp.bottomMargin = cMargin;
        vh.currentBadge.setLayoutParams(lp);
      } else {
        vh.currentBadge.setVisibility(View.GONE);
        vh.currentBadge.setImageBitmap(null);
      }

      // チェックボックス（編集用）
      if (editMode == 1) {
        vh.checkBadge.setVisibility(View.VISIBLE);
        lp = (ConstraintLayout.LayoutParams) vh.checkBadge.getLayoutParams();
        lp.width = icon_size;
        lp.height = icon_size;
        vh.checkBadge.setLayoutParams(lp);

        if (item.dirty) {
          vh.checkBadge.setImageBitmap(checkOnIcon);
        } else {
          vh.checkBadge.setImageBitmap(checkOffIcon);
        }
      }else {
        vh.checkBadge.setVisibility(View.GONE);
        vh.checkBadge.setImageBitmap(null);

      }

      // Handlers are replaced on every bind, so they follow the current editMode and capture this
      // bind's item; edit mode also clears the long-press handler.
      if (editMode == 1) {
        // 編集モードは選択して，リストのソート操作するモードの時
        // アイテム選択の編集イベントを設定する
        vh.selectButton.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // Toggles the check, rebinds this one position to swap the icon, then reports
                    // to the host.
                    item.dirty = !item.dirty;
                    ShelfAdapter.this.notifyItemChanged(vh.getAdapterPosition());
                    // 親に選択・解除イベントを委譲する
                    listener.onItemChecked(item);
                  }
                });
        vh.selectButton.setOnLongClickListener(null);
      } else {
        // 参照モードはクリックで本を開くモードとする．
        vh.selectButton.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    listener.onItemClick(item);
                  }
                });
        vh.selectButton.setOnLongClickListener(
                new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            listener.onItemLongClick(item);
            return true;
          }
        });
      }
    }

    /**
     * 本棚(ReclclerView)のアイテムViewHolder作成
     */
    public class ShelfViewHolder extends RecyclerView.ViewHolder {
      // 表紙本画像
      public ImageView cover;
      // タイトル部
      public TextView titleLabel;
      // ブックマークの存在
      public ImageView favoriteBadge;
      // 共有ブックマークの存在
      public ImageView lockBadge;
      // 記録の存在
      public ImageView pinBadge;

      public ImageView starBadge;
      public ImageView flagBadge;
      public ImageView currentBadge;
      public ImageView checkBadge;
      // タップを受け付けるView
      public ImageView selectButton;

      /**
       * 初期化<br>
       *
       * @param view 要素Viewインスタンス
       */
      public ShelfViewHolder(View view) {
        // Looks up every child once, so bindItem does not search the view tree on each bind.
        super(view);
        cover = (ImageView) view.findViewById(R.id.cover);
        // The tap target is the view with id text_area.
        selectButton = (ImageView) view.findViewById(R.id.text_area);
        // 本にかぶさるバッジ
        favoriteBadge = (ImageView) view.findViewById(R.id.favoriteBadge);
        lockBadge = (ImageView) view.findViewById(R.id.lockBadge);
        pinBadge = (ImageView) view.findViewById(R.id.pinBadge);
        flagBadge = (ImageView) view.findViewById(R.id.flagBadge);
        starBadge = (ImageView) view.findViewById(R.id.starBadge);
        currentBadge = (ImageView) view.findViewById(R.id.currentBadge);
        checkBadge = (ImageView) view.findViewById(R.id.checkBadge);
        // 本の下部に表示される部分
        titleLabel = (TextView) view.findViewById(R.id.text_label);

      }
    }

    @Override
    public ShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The view is inflated with attachToRoot false, because the RecyclerView attaches it itself;
      // all items use this one layout.
      View v;
      // itemテンプレートからViewを生成する
      v = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.book_shelf_item, parent, false);

      ShelfViewHolder vh = new ShelfViewHolder(v);
      return vh;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Holders always come from onCreateViewHolder, so the cast holds.
      bindItem((ShelfViewHolder) holder, position);
    }

  }

  /**
   * 指定スケールで1行に並ぶアイテム数を求め，スパン数を更新する
   */
  private void updateSpanCount(float scale) {
    if (viewWidth <= 0) {
      return;
    }
    // With width 1080 and scale 1.5, an item is 144 px and 1026 / 144 gives 7 columns, i.e. 42
    // spans. The 0.95 factor keeps a margin, so a column that would only just fit is dropped.
    int widthOfItem = (int) Math.floor(coverWidth  * scale);
    int colDigitOfItem = (int) ((viewWidth * 0.95f) / widthOfItem);
    int currentSpanCount = layoutManager.getSpanCount();

    if (currentSpanCount != colDigitOfItem * spanCount) {
      // # of columns in ReyclerView's grid
      layoutManager.setSpanCount(colDigitOfItem * spanCount);
    }
  }

  /**
   * アイテムの種類に応じたデフォルトのアイコンを返す
   *
   * @param item DocumentItem ドキュメント情報
   * @return 表示アイテム
   */
  private Bitmap getItemIcon(DocumentItem item,
                             int newWidth, int newHeight, int square) {
    // A locked local document gets a freshly built lock image on each call; other documents share
    // defaultIcon.
    if (item.isFolder == 0) {
      if (item.enablePW != 0 &&
              item.isLocal != 0) {
        // 画像のロックを生成して返す
        return createDropShadow(BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("file_locked",
                        "drawable", packageName)), newWidth, newHeight, square);
      } else {
        if (defaultIcon == null) {
          // 最初だけ準備する
          defaultIcon = createDropShadow(
                  BitmapFactory.decodeResource(
                          getResources(),
                          getResources().getIdentifier("file_default",
                                  "drawable", packageName)), newWidth, newHeight, square);
        }
        return defaultIcon;
      }
    }

    // The first folder request builds folderIcon, shadowed for remote or plain for local, and
    // every later folder request returns that same bitmap.
    if (item.isFolder == 1) {
      if (folderIcon == null) {
        // 最初だけリソースを準備する
          if (item.isLocal == 0) {
            // リモートフォルダはドロップシャドウ付きのフォルダ画像
            folderIcon =
                    createDropShadow(BitmapFactory.decodeResource(getResources(),
                            getResources().getIdentifier("folder180px",
                                    "drawable", packageName)), newWidth, newHeight, square);
          } else {
            // ローカルフォルダはローカルフォルダ画像
            folderIcon = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("folderlocal180px",
                            "drawable", packageName));
          }
      }
      return folderIcon;
    }else {
      // Any isFolder value other than 0 or 1 gets null.
      return null;
    }
  }

  /**
   * ドロップシャドウを追加したBitmapを返す
   *
   * @param src          元の画像
   * @param dstWidth     幅 (shadowWidthを含む)
   * @param dstHeight    高さ (shadowWidthを含む)
   * @param shadowWidth  影幅
   * @return ドロップシャドウ付きのBitmap
   */
  private Bitmap createDropShadow(Bitmap src,
                                  int dstWidth, int dstHeight, int shadowWidth) {
    if (src == null) {
      return null;   // error
    }
    // Fits src inside the target minus the shadow, keeping its aspect ratio. A 600x400 image at
    // 270/5 becomes 265 by 400 * 265 / 600 = 176, inside a 270x181 result.
    int newWidth = dstWidth - shadowWidth;
    int newHeight = dstHeight - shadowWidth;
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();

    // 指定サイズ内に縮小する
    if (srcWidth > srcHeight) {
      newHeight = srcHeight * newWidth / srcWidth;
    } else {
      newWidth = srcWidth * newHeight / srcHeight;
    }
    Bitmap scaledBitmap = null;
    try {
      // Each allocation logs and returns null on OutOfMemoryError, so callers see the same null as
      // for a missing source.
      scaledBitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    } catch (OutOfMemoryError err) {
      LogUtil.
              logErrorWithTag("OutOfMemoryError",
                      "bookShelfVisual:createDropShadow createScaledBitmap");
      return null;
    }

    Bitmap shadow = null;
    try {
      // The image's alpha channel becomes the shadow's shape.
      shadow = scaledBitmap.extractAlpha();
    } catch (OutOfMemoryError err) {
      LogUtil.
              logErrorWithTag("OutOfMemoryError",
                      "bookShelfVisual:createDropShadow extractAlpha");
      return null;
    }

    Bitmap result = null;
    try {
      result = Bitmap.createBitmap(newWidth + shadowWidth, newHeight + shadowWidth,
              Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError err) {
      LogUtil.
              logErrorWithTag("OutOfMemoryError",
                      "bookShelfVisual:createDropShadow createBitmap");
      return null;
    }

    // Create a Canvas
    Canvas cv = new Canvas(result);
    // The shared paint is reset first, so no state from an earlier call carries over.
    paint.reset();

    // draw drop shadow
    paint.setAlpha(100);
    // The shadow is drawn at alpha 100 of 255, shifted right by shadowWidth. The image is then
    // shifted down by the same amount, so the shadow shows along the right and top edges.
    cv.drawBitmap(shadow, shadowWidth, 0, paint);

    // draw scaled image
    paint.reset();
    cv.drawBitmap(scaledBitmap, 0, shadowWidth, paint);

    return result;
  }

  /**
   * 本棚の棚板部分のBitmapを作成する<br>
   *
   * @param src bitmap 元のBitmap
   */
  private Bitmap createTiledBackground(Bitmap src) {
    // Builds one item row of shelf, 120*scale tall and view-wide, in three bands. A shadow fades
    // down over the cover area, a darkened board of squeezed background fills 98*scale to
    // 112*scale, and a band of rotated background fills the last 8*scale; at scale 1 the bands are
    // 0–98, 98–112 and 112–120 px.
    int canvasHeight;
    int canvasWidth;
    Bitmap tiledBitmap;
    Canvas tiledCanvas;
    Paint myPaint;
    Bitmap tiledBg;
    Shader bgShader;

    // 背板を回転させて処理する
    Bitmap rotatedBg = rotateBitmap(src, 90f);

    // 上・中央・下を作って並べる
    canvasHeight = (int)(this.baseHeight * this.scale);

    canvasWidth = (int)(backgroundWidth);

    tiledBitmap = Bitmap
            .createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
    // Starts transparent, so the plain background shows through wherever the top shadow has faded
    // out.
    tiledBitmap.eraseColor(Color.TRANSPARENT);
    tiledCanvas = new Canvas(tiledBitmap);
    myPaint = new Paint();
    myPaint.setAntiAlias(false);
    myPaint.setFilterBitmap(false);

    // 1. ApplyGradient at the top of canvas
    tiledCanvas.save();
    tiledCanvas.clipRect(0f, 0f,
            canvasWidth, (coverHeight + gapSize) * this.scale);

    // Dark at the top, fully clear by 90*scale; CLAMP keeps the rest clear down to the 98*scale
    // clip.
    int[] topColors = {0xB2000000, 0x00000000};
    Shader topShader =
            new LinearGradient(0f, 0f, 0,
                    (float) coverHeight * this.scale, topColors, null,
                    Shader.TileMode.CLAMP);
    myPaint.setShader(topShader);
    tiledCanvas.drawPaint(myPaint);
    tiledCanvas.restore();

    // リセット
    myPaint.setShader(null);

    // 2. Draw one tiled background at the center of canvas
    tiledCanvas.save();
    // The rotated background is squeezed to a sixth of its height, and that image is repeated as
    // the board's texture.
    tiledBg =  Bitmap.createBitmap(rotatedBg.getWidth(),
            rotatedBg.getHeight() / 6, Bitmap.Config.ARGB_8888);
    Canvas bgCanvas = new Canvas(tiledBg);
    bgCanvas.drawBitmap(
            rotatedBg,
            new Rect(0, 0, rotatedBg.getWidth(), rotatedBg.getHeight()),
            new Rect(0, 0, tiledBg.getWidth(), tiledBg.getHeight()),
            myPaint);

    bgShader = new BitmapShader(tiledBg,
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    myPaint.setShader(bgShader);
    // The clip stays set for the gradient drawn next, so the darkening lands on the board band
    // only.
    tiledCanvas.clipRect(0f,
            (coverHeight + gapSize) * this.scale,
            canvasWidth,
            (float) (baseHeight - gapSize) * this.scale);
    tiledCanvas.drawPaint(myPaint);

    // Darkens the board, more at its top edge than at its bottom.
    int[] bottomGrad = {0x80000000, 0x4C000000};
    Shader bottomShader =
            new LinearGradient(0f,
                    (coverHeight + gapSize) * this.scale,
                    0f, (float)(baseHeight - gapSize) * this.scale, bottomGrad, null,
                    Shader.TileMode.CLAMP);
    myPaint.setShader(bottomShader);
    tiledCanvas.drawPaint(myPaint);
    tiledCanvas.restore();

    // 3. bottom clipSpace
    tiledCanvas.save();
    // The lowest band uses the rotated background at its own size, repeated across the width.
    bgShader = new BitmapShader(rotatedBg,
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    myPaint.setShader(bgShader);
    tiledCanvas.clipRect(0f,
            (float) (baseHeight - gapSize) * this.scale,
            canvasWidth,
            (float) baseHeight  * this.scale);
    tiledCanvas.drawPaint(myPaint);
    tiledCanvas.restore();

    return tiledBitmap;
  }

  /**
   * Bitmapを回転させるヘルパーメソッド
   * @param source

   * @param angle
   * @return
   */
  private Bitmap rotateBitmap(Bitmap source, float angle) {
    // Rotates by angle degrees with filtering; 90 swaps width and height, so a 400x800 image
    // becomes 800x400.
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
            source.getHeight(), matrix, true);
  }


  /**
   * タイトル文字列中の文字間にゼロ幅スペースを挿入するヘルパーメソッド
   *
   * @param input 元の文字列
   *
   * @return ゼロ幅スペースが挿入された文字列
   */
  private String insertZeroWidthSpaces(String input) {
    // Null or empty input is returned as is.
    String result = input;
    if (input != null && !input.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      // Works on code points, so a surrogate pair such as an emoji is never split; "ab" becomes a,
      // U+200B, b.
      int[] codePoints = input.codePoints().toArray();
      for (int i = 0; i < codePoints.length; i++) {
        int cp = codePoints[i];
        sb.appendCodePoint(cp);
        // 最後の文字の後ろには追加しない
        if (i < codePoints.length - 1) {
          sb.append('\u200B');
        }
      }
      result = sb.toString();
    }
    return result;
  }
}
