/*
 * Builds the list rows from ACCESSORY_IDS, and a tap indexes the same array by position, so row
 * order and result code always match. The theme is set before super.onCreate and the locale before
 * the layout is inflated. Each time the screen comes to the front, onResume turns the app's screen
 * lock on and restores the saved orientation; onPause turns the lock off.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.document.BaseActivity;
import app.document.DrawableIds;

import java.util.Locale;

/**
 * アクセサリーの選択画面。SettingActivity から開かれ、選んだアクセサリーのIDを結果コードとして返す
 * (1〜11、90)。戻る・キャンセルでは 0 を返す。
 */
public class AccessoryActivity extends BaseActivity {

	/** 選べるアクセサリーのID。画像は DrawableIds の accessoryNN、名前は AppGlobal.getResultMessage。 */
	private static final Integer[] ACCESSORY_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 90};

	private AppGlobal appGlobal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appGlobal = (AppGlobal) getApplication();
		// Set before super.onCreate so the window is created with the chosen theme.
		setTheme(appGlobal.prefs.themeId);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Reapplies the app's locale only when the default no longer equals it, before the layout
		// is inflated.
		if(!appGlobal.locale.equals(Locale.getDefault())) appGlobal.setLocale(appGlobal.locale);

		setContentView(R.layout.accessory);

		Button back = (Button) findViewById(R.id.accessoryBackButton);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ListView list = (ListView) findViewById(R.id.accessoryList);
		list.setAdapter(new AccessoryAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds this same array, so the position picks the matching ID: the
				// last row returns 90.
				setResult(ACCESSORY_IDS[position]);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(0);
		finish();
	}

	@Override
	protected void onPause() {
		appGlobal.updateScreenLock(this, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		appGlobal.updateScreenLock(this, true);
		// Read from preferences on every resume; unspecified when nothing is saved.
		setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	private class AccessoryAdapter extends ArrayAdapter<Integer> {
		private final LayoutInflater inflater;

		AccessoryAdapter(Context context) {
			super(context, 0, ACCESSORY_IDS);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given.
			View row = convertView != null ? convertView : inflater.inflate(R.layout.accessory_item, parent, false);
			int id = getItem(position);
			ImageView image = (ImageView) row.findViewById(R.id.accessoryImage);
			// ScenarioActivity・BookMarkActivityと同じく accessoryNN の画像を使う
			try {
				// Looks the drawable up by field name: ID 3 reads accessory03, ID 90 reads
				// accessory90. A missing field throws, and the image is cleared so a recycled row
				// does not keep its old picture.
				image.setImageResource(DrawableIds.class.getField(String.format("accessory%02d", id)).getInt(null));
			} catch (Exception e) {
				image.setImageDrawable(null);
			}
			TextView name = (TextView) row.findViewById(R.id.accessoryName);
			name.setText(appGlobal.getResultMessage(id));
			return row;
		}
	}
}
