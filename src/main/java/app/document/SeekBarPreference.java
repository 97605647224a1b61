/*
 * Preference whose row carries an extra seek bar, value text and check box. onCreateView inflates
 * that layout beside the summary, onBindView fills it from the fields, and the listener callbacks
 * keep progress in step with the UI. A user drag is converted to the minValue to maxValue range,
 * rounded to stepSize, offered to callChangeListener and, if accepted, stored with persistInt.
 * Toggling the check box flips checked, which disables the seek bar on the next bind.
 */
package app.document;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * ＜概要＞
 * シークバーの表示をカスタマイズするプリファレンス。
 *
 */
public class SeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener
{
	/** 最大値。デフォルトは100。 */
	public int maxValue		= 100;
	/** 最小値。デフォルトは0。 */
	public int minValue		= 0;

	/**
	 * Any value other than 1 makes onProgressChanged round user moves to a multiple of this step.
	 */
	public int stepSize		= 1;

	/** サマリーに表示される値の単位。 */
	public String valueLabel = "";

	public String titleText = "";
	public String checkboxText = "";

	/**
	 * Value in the preference's own range, not the SeekBar's zero-based position; for example,
	 * minValue 10 and progress 30 put the bar at position 20.
	 */
	private int progress;
	/**
	 * When true, the seek bar is disabled at bind time.
	 */
	public boolean checked = false;
	/**
	 * Controls only the check box: when false, the box is hidden and gets no listener.
	 */
	public boolean visible = true;

	// -------------------------------------------------------------------------------------------
	// メソッド：オブジェクト生成関連
	// -------------------------------------------------------------------------------------------
	/**
	 *＜概要＞
	 * コンストラクタ。
	 * <p>
	 * @param context コンテキスト。
	 * @param attrs XMLファイルで指定された属性。
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：オブジェクト設定関連
	// -------------------------------------------------------------------------------------------
	/**
	 * ＜概要＞
	 * オブジェクトにXMLで定義された属性を設定する為の補助メソッド。
	 * <p>
	 *＜処理概要＞
	 * 現在は何も設定しない。
	 * <p>
	 * @param attrs XMLファイルで指定された属性。
	 */
	private void readAttributes(AttributeSet attrs) {
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：フレームワーク呼出関連
	// -------------------------------------------------------------------------------------------
	/**
	 * ＜概要＞
	 * 自画面をビューに適用する際に呼ばれる。
	 * <p>
	 *＜処理概要＞
	 * ここでは、シークバーと進捗を表示するテキストを設定する。
	 * <p>
	 * @param view 本画面を適用するビュー。プリファレンス画面内の1ブロックに該当する。
	 */
	@Override
	public void onBindView(View view)
	{
      super.onBindView(view);

      SeekBar seekBar = (SeekBar)view.findViewById(2131231310);
      TextView titleText = (TextView)view.findViewById(2131231313);
      TextView summaryText = (TextView)view.findViewById(2131231312);
      CheckBox checkBox = (CheckBox)view.findViewById(2131231311);

      // The listener is cleared before setChecked runs below, so restoring the state does not fire
      // onCheckedChanged.
      checkBox.setOnCheckedChangeListener(null);

      // The bar range is shifted to start at 0; for example, min 10 and max 50 give a bar maximum
      // of 40, and progress 30 gives position 20.
      seekBar.setMax(maxValue - minValue);
      seekBar.setProgress(progress - minValue);
      seekBar.setEnabled(!checked);

      if(titleText != null){
      	titleText.setText(this.titleText);
      }

      if(summaryText != null){
      	summaryText.setText(this.valueLabel);
      }

      checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
      checkBox.setText(checkboxText);
      checkBox.setChecked(checked);

      TextView seekBarValue = (TextView)view.findViewById(2131231314);

      if(seekBarValue != null){
        // Shows the real value, not the bar position.
        seekBarValue.setText(String.valueOf(progress));
        seekBarValue.setMinimumWidth(30);
      }

		seekBar.setMax(this.maxValue - this.minValue);
		seekBar.setOnSeekBarChangeListener(this);
		// A programmatic setProgress reports fromUser as false, so onProgressChanged ignores it
		// even though the listener is already attached.
		seekBar.setProgress(this.progress - this.minValue);
		seekBar.setEnabled(true ^ this.checked);

		if (titleText != null) {
			titleText.setText(this.titleText);
		}

		if (summaryText != null) {
			summaryText.setText(this.valueLabel);
		}

		checkBox.setVisibility(this.visible ? View.VISIBLE : View.GONE);
		checkBox.setText(this.checkboxText);
		checkBox.setChecked(this.checked);
		// The check-box listener is attached last, and only when the box is shown.
		if (this.visible) {
			checkBox.setOnCheckedChangeListener(this);
		}
	}

   /**
    * ＜概要＞
    * チェックボックスの選択状態が変更されたイベント。
    * <p>
    *＜処理概要＞
    * 変更が拒否された場合は選択状態を元に戻す。
    * <p>
    * @param unused チェックボックス。
    * @param isChecked 選択状態。
    */
   @Override
   public void onCheckedChanged(CompoundButton unused, boolean isChecked) {
       // callChangeListener receives the unchanged progress, not the new checked state. A
       // rejection flips the field back, while acceptance calls notifyChanged, which rebinds the
       // row and re-enables or disables the bar.
       this.checked = isChecked;
       if (!callChangeListener(this.progress)) {
           this.checked = !this.checked;
       } else {
           notifyChanged();
       }
   }

	/**
	 * ＜概要＞
	 * 自画面のビューを生成する際に呼ばれる。
	 * <p>
	 *＜処理概要＞
	 * サマリーの親ビューにシークバーのレイアウトを追加する。
	 * <p>
	 * @param parent 親ビュー。
	 * @return 生成したビュー。
	 */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		// The seek-bar layout is inflated into the summary's parent, so it sits below the standard
		// title and summary. If the summary or its parent is missing, nothing is added.
		View summaryView = view.findViewById(android.R.id.summary);
		if (summaryView != null) {
			ViewParent summaryParent = summaryView.getParent();
			if (summaryParent instanceof ViewGroup) {
				((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(2131427425, (ViewGroup) summaryParent);
			}
		}
		return view;
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：フレームワーク呼出関連
	// -------------------------------------------------------------------------------------------
	/**
	 * ＜概要＞
	 * 自画面に表示される値に対して、設定値を生成する際に呼ばれる。
	 * <p>
	 * ＜引数＞
	 * この配列には、 XML ファイルで使用されている「android：defaultValue」の
	 * 値が与えられる。
	 *<p>
	 * ＜インデックス＞
	 * 値のインデックス。
	 * <p>
	 * 値が無い場合は50を返す。
	 * @return 表示上の進捗。
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 50);
	}

	/**
	 * ＜概要＞
	 * シークバーの値が変更されたイベント。
	 * <p>
	 *＜処理概要＞
	 * 　1. シークバーの値から表示上の値を求めて値として設定する。
	 * 　2. 表示上の値を描画する TextView を取得する。
	 * 　3. prefs に表示上の値を書き込む。
	 * <p>
	 * @param seekBar シークバーのクラス。
	 * @param progress 進捗。
	 * @param fromUser この値がユーザーのインタラクションの結果かどうか
	 * （例えばユーザが UI をドラッグした等）
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		final int current;

		// Programmatic changes, including those onBindView makes, end here.
		if ( !fromUser )
		{
			return;
		}

		// Converts the bar position back to a value; for example, min 10 and position 25 give 35.
		current = minValue + progress;

		if ( current > maxValue )
		{
			progress = maxValue;
		}
		else if ( current < minValue )
		{
			progress = minValue;
		}
		else if ( stepSize != 1 && current % stepSize != 0 )
		{
			// The remainder test uses multiples of stepSize counted from 0, not from minValue. For
			// example, step 5 and current 23: 23 / 5 = 4.6 rounds to 5, and 5 × 5 = 25; if 25
			// exceeds maxValue, one step is taken off, giving 20.
			progress = Math.round((float)current / stepSize);
			progress = progress * stepSize;				// 丸め処理
			if ( progress > maxValue )
			{
				progress -= stepSize;
			}
		}
		else
		{
			progress = current;
		}

		// The listener sees the rounded value; on rejection, neither the field nor the stored
		// value changes.
		if ( !callChangeListener(progress) )
		{
			// changeイベントをキャンセルされた場合は元に戻す
			seekBar.setProgress(this.progress - minValue);
			return;
		}

		this.progress = progress;

		// 表示上の値を描画する TextView を取得する。
		TextView textView2 = (TextView)((View)seekBar.getParent()).findViewById(2131231314);

		if (textView2 != null) {
			textView2.setText(String.valueOf(progress));
		}

		// Every accepted drag step is persisted, not only the final one; onStopTrackingTouch then
		// notifies listeners once.
		persistInt(progress);
	}

	/**
	 * ＜概要＞
	 * 初期化時に呼び出される。restoreValueで、デフォルト値か保存値か判断する。
	 * <p>
	 *＜処理概要＞
	 * 復元する場合は保存した値を表示上の値に設定する。
	 * それ以外は defaultValue を設定して保存する。
	 * <p>
	 * @param restoreValue   値を復元するか否か
	 * @param defaultValue   設定済み値
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// The field's current value, 0 unless it was set earlier, is the fallback when nothing
			// was stored.
			this.progress = getPersistedInt(this.progress);
			return;
		}
		// A default that is not an Integer, including null, yields 0, which is then stored.
		this.progress = defaultValue instanceof Integer ? ((Integer)defaultValue).intValue() : 0;
		persistInt(this.progress);
	}

	/**
	 * ＜概要＞
	 * シークバーのタッチ開始イベント。
	 * <p>
	 * @param seekBar シークバー。
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// 処理なし
	}

	/**
	 * ＜概要＞
	 * シークバーのタッチ終了イベント。
	 * <p>
	 *＜処理概要＞
	 * コールバック通知。
	 * <p>
	 * @param seekBar シークバー。
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Triggers a rebind once dragging ends, so the row redraws from the stored fields.
		notifyChanged();
	}

}
