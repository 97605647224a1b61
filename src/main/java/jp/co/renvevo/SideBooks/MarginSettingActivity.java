/*
 * Edits one DocumentItem in one of two modes and shows only the panel for that mode. Setup copies
 * the item's values into seek bars or spinners through bindMargin and bindChoice. Nothing is
 * written back until OK, when applySettings turns the widgets back into item fields, so cancel
 * leaves the item's fields unchanged. onCreate and applySettings branch on settingMode the same
 * way, so each touches only the widgets that were bound; the other mode's widgets stay null.
 */
package jp.co.renvevo.SideBooks;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.document.BaseActivity;

import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

/**
 * 1冊の本の設定画面。SettingActivity から "bookItemBean"、"settingMode"、"fromDocumentView" を受け取る。
 * settingMode 1 はページを切り出す余白(上下左右)、2 はその本のビューア設定(読む向き、余白、見開き、表紙、
 * めくり方、指でのスクロール)を編集する。OKで RESULT_OK と編集した本を "bookItemBean" で返し、
 * キャンセル・戻るでは RESULT_CANCELED を返す。
 */
public class MarginSettingActivity extends BaseActivity {

	/** 余白のスライダーの最大値(ページ幅・高さに対する%) */
	private static final int MAX_MARGIN_PERCENT = 40;

	private AppGlobal appGlobal;
	private DocumentItem bookItem;
	/**
	 * In both onCreate and applySettings, 1 selects the margin seek bars and any other value
	 * selects the viewer spinners.
	 */
	private int settingMode;
	private boolean fromDocumentView;

	private SeekBar marginLeft, marginTop, marginRight, marginBottom;
	private Spinner readDirection, canvasMargin, displayMode, displayCover, curlMode, fingerScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appGlobal = (AppGlobal) getApplication();
		setTheme(appGlobal.prefs.themeId);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Reapplies the app's stored locale when the default has drifted, before any strings are
		// loaded for the title and spinners.
		if(!appGlobal.locale.equals(Locale.getDefault())) appGlobal.setLocale(appGlobal.locale);

		Intent prev = getIntent();
		bookItem = (DocumentItem) prev.getSerializableExtra("bookItemBean");
		settingMode = prev.getIntExtra("settingMode", 1);
		fromDocumentView = prev.getBooleanExtra("fromDocumentView", false);

		// When opened from the document view, fullscreen is set before the layout is inflated;
		// onResume checks it again against the status bar preference.
		if(fromDocumentView) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.margin_setting);

		TextView title = (TextView) findViewById(R.id.marginSettingTitle);
		title.setText(settingMode == 2 ? R.string.settings_pdfviewer : R.string.menu_index_edit);

		findViewById(R.id.marginPanel).setVisibility(settingMode == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.viewerPanel).setVisibility(settingMode == 2 ? View.VISIBLE : View.GONE);

		if(settingMode == 1){
			// 余白は切り出し範囲(marginX,marginY)-(marginW,marginH)の外側を%で表す
			marginLeft = bindMargin(R.id.marginLeftBar, R.id.marginLeftValue, bookItem.marginX);
			marginTop = bindMargin(R.id.marginTopBar, R.id.marginTopValue, bookItem.marginY);
			// Right and bottom are stored as the far edge of the crop, so they are shown as the
			// fraction left over: marginW 0.9 shows as 10 %.
			marginRight = bindMargin(R.id.marginRightBar, R.id.marginRightValue, 1.0f - bookItem.marginW);
			marginBottom = bindMargin(R.id.marginBottomBar, R.id.marginBottomValue, 1.0f - bookItem.marginH);
		}else{
			// 項目の並びはSettingActivityのPDF設定と同じ
			readDirection = bindChoice(R.id.readDirectionSpinner, bookItem.direction == 1 ? 1 : 0,
					R.string.settings_readDirection_left_right, R.string.settings_readDirection_right_left);
			// Maps the stored margin to a spinner index: 4.0 gives 1, 0 gives 2, and any other
			// value gives 0.
			int marginIndex = bookItem.docMargin == 4.0f ? 1 : 0;
			marginIndex = bookItem.docMargin == 0f ? 2 : marginIndex;
			canvasMargin = bindChoice(R.id.canvasMarginSpinner, marginIndex,
					R.string.settings_canvas_margin_normal, R.string.settings_canvas_margin_wide, R.string.settings_canvas_margin_narrow);
			// The spread option is listed first, so a nonzero doublePage selects index 0;
			// applySettings reverses this mapping.
			displayMode = bindChoice(R.id.displayModeSpinner, bookItem.doublePage != 0 ? 0 : 1,
					R.string.settings_display_mode_spread, R.string.settings_display_mode_page);
			displayCover = bindChoice(R.id.displayCoverSpinner, bookItem.firstIsCover != 0 ? 0 : 1,
					R.string.settings_display_cover_yes, R.string.settings_display_cover_no);
			curlMode = bindChoice(R.id.curlModeSpinner, bookItem.curlMode != 0 ? 1 : 0,
					R.string.settings_curl_mode_slide, R.string.settings_curl_mode_curl);
			fingerScroll = bindChoice(R.id.fingerScrollSpinner, bookItem.freeScroll != 0 ? 1 : 0,
					R.string.settings_by_finger_scroll_off, R.string.settings_by_finger_scroll_on);
		}

		Button cancel = (Button) findViewById(R.id.marginCancelButton);
		// Cancel uses the back path and returns RESULT_CANCELED without writing to the item.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button ok = (Button) findViewById(R.id.marginOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fields are written into bookItem before it is put into the result intent, so
				// the caller receives the edited values.
				applySettings();
				Intent intent = new Intent();
				intent.putExtra("bookItemBean", bookItem);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	// 画面の値を本に書き戻す
	private void applySettings() {
		if(settingMode == 1){
			// Progress is a whole percent, so 7 becomes 0.07; right and bottom become far-edge
			// positions, so 10 gives marginW 0.9.
			bookItem.marginX = marginLeft.getProgress() / 100.0f;
			bookItem.marginY = marginTop.getProgress() / 100.0f;
			bookItem.marginW = 1.0f - marginRight.getProgress() / 100.0f;
			bookItem.marginH = 1.0f - marginBottom.getProgress() / 100.0f;
		}else{
			// The spinner position is stored directly, matching onCreate, where direction 1
			// selected position 1.
			bookItem.direction = readDirection.getSelectedItemPosition();
			int marginIndex = canvasMargin.getSelectedItemPosition();
			// Index 0 stores 40.0, so a margin other than 4.0 or 0 that was read in onCreate comes
			// back as 40.0 after OK.
			bookItem.docMargin = marginIndex == 1 ? 4.0f : (marginIndex == 2 ? 0.0f : 40.0f);
			bookItem.doublePage = displayMode.getSelectedItemPosition() == 0 ? 1 : 0;
			bookItem.firstIsCover = displayCover.getSelectedItemPosition() == 0 ? 1 : 0;
			bookItem.curlMode = curlMode.getSelectedItemPosition() == 1 ? 1 : 0;
			bookItem.freeScroll = fingerScroll.getSelectedItemPosition() == 1 ? 1 : 0;
		}
	}

	private SeekBar bindMargin(int barId, int valueId, float margin) {
		SeekBar bar = (SeekBar) findViewById(barId);
		final TextView value = (TextView) findViewById(valueId);
		// The maximum is set before the progress, so a stored margin above 40 % is clamped to 40
		// on screen and saved as 40 if OK is pressed.
		bar.setMax(MAX_MARGIN_PERCENT);
		bar.setProgress(Math.round(margin * 100));
		// The label shows the clamped progress rather than the stored value, and the listener
		// below keeps it in step while dragging.
		value.setText(bar.getProgress() + " %");
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				value.setText(progress + " %");
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		return bar;
	}

	// 選択肢はSettingActivityのPDF設定と同じ文字列
	private Spinner bindChoice(int spinnerId, int index, int... entryIds) {
		CharSequence[] entries = new CharSequence[entryIds.length];
		// Entries are resolved in the order of the ids given, so the index passed in must follow
		// that order.
		for(int i = 0; i < entryIds.length; i++) entries[i] = getText(entryIds[i]);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(spinnerId);
		spinner.setAdapter(adapter);
		spinner.setSelection(index);
		return spinner;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		// Paired with onResume: the screen lock is updated with false on pause and true on resume.
		appGlobal.updateScreenLock(this, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		appGlobal.updateScreenLock(this, true);
		// The orientation is read from the shared preferences on every resume, with unspecified as
		// the default.
		setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// Fullscreen is cleared when the status bar preference is on or when the screen was not
		// opened from the document view; otherwise it is kept.
		if(appGlobal.prefs.getBoolean("StatusbarVisible", false) || !fromDocumentView) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
