/*
 * Shows one downloaded file as a bitmap. onCreate builds the path from the DocumentItem passed as
 * "bookItemBean", decodes the file, and either displays it or, when decoding fails, logs, shows a
 * toast and closes at once. The back button and a decode failure both go through closeImage. That
 * method either returns the item to the caller or, when the screen was launched as the top
 * activity, sends the task to the back.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import app.document.BaseActivity;

import java.io.Serializable;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * ダウンロード済みの画像を表示する画面
 */
public class ImageViewActivity extends BaseActivity {

	private AppGlobal app;
	private DocumentItem bookItem;
	private ImageView imageView;
	/**
	 * Set only just before the task moves to the back, so onPause skips the screen-lock update for
	 * that last pause.
	 */
	private boolean leavingTask = false;

	private void closeImage() {
		// Without this flag the activity was started for a result, so the same item goes back
		// under the extra key it arrived with.
		if (!getIntent().getBooleanExtra("isTopActivity", false)) {
			Intent intent = new Intent();
			intent.putExtra("bookItemBean", (Serializable)bookItem);
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
		}
		else {
			leavingTask = true;
			moveTaskToBack(true);
			finish();
			if (getIntent().getBooleanExtra("fromAnotherTask", false)) {
				overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
			}
		}
	}

	@Override
	public void onBackPressed() {
		closeImage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal)getApplication();

		// テーマ設定
		setTheme(app.prefs.themeId);

		super.onCreate(savedInstanceState);

		// Must run before setContentView, which follows a few steps later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		bookItem = (DocumentItem)getIntent().getSerializableExtra("bookItemBean");

		setContentView(R.layout.image_view);
		imageView = (ImageView)findViewById(R.id.image_view);

		// ダウンロード済みのファイルを読み込む
		String path = bookItem.directoryPath + bookItem.fileName + "." + bookItem.extension;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			LogUtil.logErrorWithTag("ImageViewActivity", "decode failed: " + path);
			app.showToast(getString(R.string.msgViewBookError));
			// closeImage calls finish, and the return keeps the null bitmap away from the view.
			closeImage();
			return;
		}
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void onPause() {
		if (!leavingTask) {
			app.updateScreenLock(this, false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.updateScreenLock(this, true);
	}
}
