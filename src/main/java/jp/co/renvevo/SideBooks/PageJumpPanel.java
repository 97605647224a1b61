/*
 * Slides a panel up over the document controller and shows the plain text of the current page, or
 * of a two-page spread, in a read-only field whose text can be selected. show() adds the panel to
 * documentView, sizes and animates it, then calls loadText() to fill the field and wire the two
 * selection buttons. close() slides the panel back down, removes it from the controller and tells
 * the activity the panel closed. documentView and book are read here but never assigned, so both
 * must be set before show().
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.document.PageTextReader;

import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class PageJumpPanel extends RelativeLayout {
    /**
     * Host the panel is added to and removed from; loadText() reads its current page and page
     * mode, and show() reads its height.
     */
    public DocumentController documentView;
    private DocumentViewActivity activity;
    private AppGlobal appGlobal;
    /**
     * Book whose page text is read; loadText() also uses its cover flag and page count to decide
     * whether a second page is appended.
     */
    protected DocumentItem book;
    private View rootView;
    private Button selectAllButton;
    private Button clearSelectionButton;
    private ScrollView scrollView;
    private EditText textEdit;
    private View panel;
    /**
     * Set in show() and used as the slide distance for both opening and closing, so the panel
     * moves exactly its own height.
     */
    private float panelHeight;
    private int orientation;

    protected PageJumpPanel(Context context) {
        super(context);
        this.activity = (DocumentViewActivity) context;
        AppGlobal appGlobal = (AppGlobal) this.activity.getApplication();
        this.appGlobal = appGlobal;
        // With this panel passed as the root, the layout's children are attached to it and the
        // panel itself is returned, so rootView is the whole overlay.
        View inflate = LayoutInflater.from(context).inflate(2131427429, this);
        this.rootView = inflate;
        this.panel = inflate.findViewById(2131230834);
        this.selectAllButton = (Button) this.rootView.findViewById(2131231315);
        this.clearSelectionButton = (Button) this.rootView.findViewById(2131231036);
        this.scrollView = (ScrollView) this.rootView.findViewById(2131231297);
        this.textEdit = (EditText) this.rootView.findViewById(2131231252);
    }

    private void clearSelection() {
        // A zero-length range at offset 0 collapses any selection to a caret at the start.
        this.textEdit.setSelection(0, 0);
    }

    private void loadText() {
        String str;
        PageTextReader pageTextReader = new PageTextReader();
        DocumentController bookPager = this.documentView;
        int clampPage = bookPager.clampPage(bookPager.currentPage);
        if (this.documentView.pagesPerScreen == 1) {
            str = pageTextReader.readPageText(this.book, clampPage);
        } else if (clampPage != 1 || this.book.firstIsCover == 0) {
            DocumentItem documentItem = this.book;
            if (clampPage != documentItem.totalPage) {
                str = pageTextReader.readPageText(this.book, clampPage) + "\n" + pageTextReader.readPageText(this.book, clampPage + 1);
            } else {
                str = pageTextReader.readPageText(this.book, clampPage);
            }
        } else {
            str = pageTextReader.readPageText(this.book, clampPage);
        }
        // Used only to test for emptiness: text made only of whitespace and newlines counts as
        // empty, while the untrimmed str is what gets displayed.
        String trimmed = str.trim().replace("\n", "");
        if (trimmed.equals("")) {
            // For empty text a resource message is shown instead, and both buttons and text
            // selection are turned off so the message can't be selected.
            str = getResources().getString(2131558671);
            this.selectAllButton.setEnabled(false);
            this.clearSelectionButton.setEnabled(false);
            this.textEdit.setTextIsSelectable(false);
        }
        this.textEdit.setText(str);
        // A null key listener stops typing into the field; selection still works when the text is
        // not empty.
        this.textEdit.setKeyListener(null);
        if (!trimmed.equals("")) {
            this.textEdit.requestFocus();
            selectAll();
        }
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageJumpPanel.this.selectAll();
            }
        });
        this.clearSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageJumpPanel.this.clearSelection();
            }
        });
    }

    // Selects the whole text, from its end back to the start
    private void selectAll() {
        clearSelection();
        EditText editText = this.textEdit;
        editText.setSelection(editText.getText().length(), 0);
    }

    protected void close(boolean animate) {
        // A new close starts only once the current animation has ended, so taps during a slide are
        // ignored. onDetachedFromWindow() sets panel to null, which makes later calls do nothing.
        if (this.panel != null && this.panel.getAnimation().hasEnded()) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.panelHeight);
            translateAnimation.setFillAfter(true);
            // 200 ms when animated; 30 ms makes the close almost instant.
            translateAnimation.setDuration(animate ? 200 : 30);
            translateAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is removed 30 ms after the slide ends, while the activity is
                    // notified at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PageJumpPanel.this.documentView.removeView(PageJumpPanel.this);
                        }
                    }, 30);
                    PageJumpPanel.this.activity.onShowTextClosed();
                }
            });
            this.panel.startAnimation(translateAnimation);
        }
    }

    public void show() {
        this.documentView.addView(this);
        this.rootView.setClickable(true);
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageJumpPanel.this.close(true);
            }
        });
        // Half the controller height by default, or 60% when currentPage2 is at most 1 and
        // orientation equals 2. With viewHeight 1000 that gives 500 or 600 pixels.
        this.panelHeight = this.documentView.viewHeight / 2.0f;
        this.orientation = getResources().getConfiguration().orientation;
        DocumentController bookPager = this.documentView;
        if (bookPager.currentPage2 <= 1 && this.orientation == 2) {
            this.panelHeight = bookPager.viewHeight * 0.6f;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.panel.getLayoutParams();
        layoutParams.height = (int) this.panelHeight;
        this.panel.setLayoutParams(layoutParams);
        // Starts shifted down by its own height and ends in place. Fill-after keeps the final
        // position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, this.panelHeight, 0.0f);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PageJumpPanel.this.scrollView.fullScroll(33);
            }
        });
        this.panel.startAnimation(translateAnimation);
        // Sets a flag on the controller; nothing in this class clears it.
        this.documentView.hasSelection = true;
        loadText();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.logDebugWithTag("ShowText", "onDetachedFromWindow");
        // Nulling panel turns any later close() into a no-op.
        this.panel = null;
        super.onDetachedFromWindow();
    }
}
