/*
 * Holds the app's preference defaults as public fields and wraps one private SharedPreferences
 * file, prefConfig, with typed get, put and remove helpers; the put and remove helpers commit
 * synchronously. The constructor sets default values and three guest account records, counts
 * account rows in the document database to decide the doublePage flag on first setup, stamps
 * prefConfigVersion 1 when no version is stored, and then runs migrateConfig. migrateConfig moves
 * stored settings forward step by step to version 5: it converts drawing keys, rewrites a stored
 * ID as long and moves memo image files, and it raises the version only when the storage step did
 * not fail.
 */
package app.document;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Environment;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import jp.co.renvevo.SideBooks.AppGlobal;

/**
 * All fields are public and mutable, so callers read and change them directly; persisted values go
 * through the key-based helpers instead.
 */
public class AppPreferences implements Serializable {
	/** SharedPreferencesを格納する変数。 */
	public SharedPreferences prefs;

	/**
	 * Theme resource ID; the constructor sets it to the platform Material theme.
	 */
	public int themeId;

	/**
	 * Item limit; the constructor sets it to 1000 and then compares it against fixed values to
	 * choose the page and screen flags.
	 */
	public int maxItems;

	public String startUrl;

	/** 店頭URL。 */
	public String shopUrl = null;

	public String encodedData = null;

	public int layoutMode = 0;

	/**	PrefsName */
	public String prefsName = "ReserveBackShelf";

	public boolean firstLaunch = false;

	public boolean wideMode = false;

	/** 開店告知情報 */
	public String openingInfoUrl = "";

	/**
	 * The constructor presets each of the three account records with a server URL, the user name
	 * GUEST and guestFlag 1.
	 */
	public AccountRecord standrackConfig = new AccountRecord();

	public AccountRecord standrackEnConfig = new AccountRecord();

	public AccountRecord fallbackConfig = new AccountRecord();

	public boolean shelfVisible = true;
	public boolean memoVisible = true;

	public boolean soundEnabled = true;

	public boolean animationEnabled = true;

	/**
	 * The field initializer gives 1, but the constructor body runs afterwards and sets 2, so every
	 * constructed instance starts at 2.
	 */
	public int pageStyle = 1;

	/**
	 * Holds an ActivityInfo screen-orientation constant; the constructor sets it to portrait.
	 */
	public int orientation;

	public boolean autoSync = true;

	/**
	 * The initializer gives 0, but the constructor overwrites it with 1.
	 */
	public int pageIndex = 0;

	public String baseUrl = "";

	public int defaultPage = 1;

	/**
	 * The context must be the AppGlobal application object, or the cast throws ClassCastException;
	 * it supplies the database name and the font-size level.
	 */
	public AppPreferences(Context context) {
		AppGlobal appGlobal = (AppGlobal)context;

		// Every typed helper reads and writes this one file, so all keys used below share a single
		// namespace.
		this.prefs = context.getSharedPreferences("prefConfig", Context.MODE_PRIVATE);
		this.themeId = android.R.style.Theme_Material;

		this.maxItems = 1000;

		this.firstLaunch = true;

		this.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		this.pageStyle = 2;

		this.baseUrl = "http://info.example/";

		this.pageIndex = 1;

	    this.standrackConfig.serverUrl = "https://rack.example/";
	    this.standrackConfig.userName = "GUEST";
	    this.standrackConfig.guestFlag = 1;

	    this.standrackEnConfig.serverUrl = "https://rack-en.example/";
	    this.standrackEnConfig.userName = "GUEST";
	    this.standrackEnConfig.guestFlag = 1;

	    this.fallbackConfig.serverUrl = "https://extra.example/";
	    this.fallbackConfig.userName = "GUEST";
	    this.fallbackConfig.guestFlag = 1;

		this.shopUrl = "https://store.example/";
		this.encodedData = "Gr_xtSqp2sFXziPkmeB-XQk-DQP26kpF6SonCPXCjJWk4Z45CWZsLh-4AMAX3AsJXH794F3Nr0zqjzmI3PSckFG36AQpP-9MVZxAP9XALKVxxbTR85vyuS6TzINVfC73k73eiBFy4AZwvADdCldxC90EEHe-T43CW9eiizoyQxM2EUrD11I_9GspTjTfoqbAQTLMwNfJVoHL3o7LT_axxQi_HzMIzlYbI1eVG6MGo5i8aWcb5P5NK8bpTePcpvYW0ci2kt3a6S0cq_yzwFyS6GCPha2OktdNWmFQMp1V0MzOVWVwE8mnCCjmKvPUQ5udov823xfvMlqeekxFu4VcvyeftTDgqrMmr_f27nM72n4VXkuTSH4QEkca0Sxm3iP1ZuY_Ra8_SJHxHoNr5XnnRv80dFKAYpGWJNvfmyf8hUYR0bSFxE-6LZb9p34wXg_tDtYSihZ6Z5-7D7Of6L0cyyCyjY-JcYL9tE_IK85bndGey-uj86a-_r7gep5aUugxBmW6zAfcJWSRZ-lxXdoLOQ==";

		this.layoutMode = 1;

		this.openingInfoUrl = "https://info.example/json/opening_info.json";

		// 見開き設定
		DocumentDatabase database = new DocumentDatabase(context, appGlobal.databaseName);
		// Only the row count of this cursor is used, and the cursor is closed straight away,
		// before any preference write.
		Cursor yoursCursor = database.getAccountCursor(0);
		int count = yoursCursor.getCount();

		yoursCursor.close();

		// doublePage is written only when the cursor returns no rows; otherwise the stored value
		// is left as it is.
		if ( count == 0 )
		{
			// A font-size level below 2 gives single pages, and 2 or higher gives double pages;
			// for example, level 1 writes false and level 3 writes true.
			if ( appGlobal.fontSizeLevel < 2 )
			{
				this.putBoolean("doublePage", false);
			}
			else
			{
				this.putBoolean("doublePage", true);
			}

			// These item counts force doublePage on whatever the font size, overriding the value
			// written just above.
			if ( this.maxItems == 2030 || this.maxItems == 2035 || this.maxItems == 2040 || this.maxItems == 2045 )
			{
				this.putBoolean("doublePage", true);
			}
		}

		// Counts 2040 and 2045 set both wideMode and largeScreen, while 2020 below sets only
		// largeScreen.
		if ( this.maxItems == 2040 || this.maxItems == 2045 )
		{
			this.wideMode = true;
			this.largeScreen = true;
		}

		if ( this.maxItems == 2020 )
		{
			this.largeScreen = true;
		}

		// データベースClose。
		database.close();

		// コンフィグバージョンチェック行う。
		int verCfg;
		// Default 0 marks a store with no version yet. It is stamped 1, so migrateConfig, which
		// reads with default 1, starts from the first conversion step.
		verCfg = this.getInt("prefConfigVersion", 0);
		if ( verCfg == 0 )
		{
			this.putInt("prefConfigVersion", 1);
		}

		// Runs on every construction, and returns at once when version 5 is already stored.
		this.migrateConfig(context);
	}

	/**
	 * {@code srcDir} 内のファイルを {@code destDir} へ移動する。
	 * ディレクトリは必要に応じて作成し、再帰的に処理する。
	 * 移動先に同名のファイルがある場合は移動元のファイルを削除する。
	 * 最後に移動元ディレクトリを削除する。
	 *
	 * @param srcDir
	 *          移動元ディレクトリ
	 * @param destDir
	 *          移動先ディレクトリ
	 */
	private void moveDirectory(File srcDir, File destDir) {
		File destFile;

		// mkdirs also creates missing parents, so the recursive call below can target nested paths
		// that do not exist yet.
		if ( !destDir.exists() ) {
			destDir.mkdirs();
		}

		File[] files = srcDir.listFiles();
		// listFiles returns null when srcDir is not a readable directory; in that case nothing is
		// moved and srcDir is kept.
		if ( files == null ) {
			return;
		}
		for ( File file : files ) {
			destFile = new File(destDir, file.getName());

			if ( file.isDirectory() ) {
				// 再帰的に移動
				moveDirectory(file, destFile);
			}
			else
			{
				// An existing destination file wins: the source copy is deleted rather than
				// overwriting it, so a.png present on both sides keeps the destination's a.png.
				if ( ! destFile.exists() )
				{
					// The result of renameTo is ignored, so a file that cannot be renamed stays in
					// the source tree.
					file.renameTo(destFile);
				}
				else
				{
					file.delete();
				}
			}
		}

		// File.delete removes only an empty directory, so srcDir remains if any entry in it was
		// not moved or deleted.
		srcDir.delete();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	/**
	 * ＜概要＞
	 * Preferences に指定されたキーの設定値を削除する<br>
	 * <p>
	 *＜処理概要＞
	 * 指定されたキーの設定値があれば、それを削除する<br>
	 * <p>
	 * @param key 設定値の格納された Preferences のキー
	 */
	public void remove2(String key) {
		// commit writes synchronously before returning, so the key is already gone for the next
		// read.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public Boolean getBoolean(String key, boolean defaultValue) {
		// The primitive result is boxed into a Boolean; the default applies only when the key is
		// absent.
		return prefs.getBoolean(key, defaultValue);
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public int getInt(String key, int defaultValue) {
		// SharedPreferences throws ClassCastException when the key holds a value of another type;
		// the version-3 step of migrateConfig relies on this for localLastScenarioID.
		return prefs.getInt(key, defaultValue);
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public Long getLong(String key, Long defaultValue) {
		// The Long default is unboxed for the platform call, so passing null throws
		// NullPointerException.
		return prefs.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/**
	 * 設定のコンバート
	 */
	public void migrateConfig(Context context) {
		int verCfg;
		int figColor;
		int figAlpha;
		int figWidth;
		int i;
		int[] imap = new int[8];

		// 外部ストレージが使えない場合はバージョンを更新しない
		boolean success = true;

		// Default 1 matches the stamp the constructor writes when nothing is stored.
		verCfg = this.getInt("prefConfigVersion", 1);

		// Version 5 is the current layout. Any lower value runs every later step in turn; for
		// example, version 3 runs the version-4 step and then the version-5 step.
		if ( verCfg == 5 )
		{
			return;
		}

		// コンフィグバージョンにより変換を行う。
		if ( verCfg < 2 )
		{
			if ( this.getInt("prefConfigVersion", 1) <= 1 )
			{
				// 描画色
				figColor = this.getInt("figColor", 0);
				figAlpha = this.getInt("figAlpha", 0);
				figWidth = this.getInt("figWidth", 0);

				// The single stored colour, alpha and width are copied into four indexed slots, 0
				// to 3; for example, figColor 5 becomes figColor0 to figColor3, each holding 5.
				for( i = 0 ; i <= 3 ; i++ )
				{
					this.putInt(String.format("figColor%d", i), figColor);
					this.putInt(String.format("figIsTransparent%d", i), figAlpha);
					this.putInt(String.format("figWidth%d", i), figWidth);
				}

				// An old single key is removed only when its value is nonzero; a zero or absent
				// value leaves the key as it was.
				if ( figColor != 0 )
				{
					this.remove2("figColor");
				}
				if ( figAlpha != 0 )
				{
					this.remove2("figAlpha");
				}
				if ( figWidth != 0 )
				{
					this.remove2("figWidth");
				}
			}
		}

		if ( verCfg < 3 )
		{
			Long lngLastId;

			try
			{
				// A value stored as int is read and rewritten as long. If the key already holds a
				// long, getInt throws ClassCastException, and the catch rewrites the long
				// unchanged.
				lngLastId = (long)this.getInt("localLastScenarioID", 0);
				this.putLong("localLastScenarioID", lngLastId);
			}
			catch (ClassCastException e)
			{
				lngLastId = this.getLong("localLastScenarioID", 0L);
				this.putLong("localLastScenarioID", lngLastId);
			}
		}

		if ( verCfg < 4 )
		{
			// Maps an old colour index from 0 to 7 to a new one; for example, old 2 becomes 3 and
			// old 6 becomes 5. Stored colours must lie in 0 to 7 for the lookups below.
			int[] figColorMap = new int[] { 0, 8, 3, 7, 9, 10, 5, 11 };

			// 描画色と機能の設定copy。
			this.putInt("figCtlType", this.getInt("figType", 1));
			this.putInt("figAlpha", 0);

			for( i = 0 ; i <= 3 ; i++ )
			{
				// The per-slot transparency keys written by the version-2 step are dropped here.
				this.remove2(String.format(Locale.US, "figIsTransparent%d", i));
			}

			// Colours 0 and 1 are read before they are overwritten, so slots 4 and 5 receive the
			// same converted values; for example, an old figColor0 of 1 makes both figColor0 and
			// figColor4 equal 8.
			imap[0] = this.getInt("figColor0", 0);
			imap[1] = this.getInt("figColor1", 0);

			this.putInt("figColor0", figColorMap[imap[0]]);
			this.putInt("figColor1", figColorMap[imap[1]]);
			this.putInt("figColor2", figColorMap[this.getInt("figColor2", 0)]);
			this.putInt("figColor3", figColorMap[this.getInt("figColor3", 0)]);
			this.putInt("figColor4", figColorMap[imap[0]]);
			// Slot 4 takes slot 0's width and slot 5 takes slot 1's, so the new slots start as
			// copies of the first two.
			this.putInt("figWidth4", this.getInt("figWidth0", 0));

			this.putInt("figColor5", figColorMap[imap[1]]);
			this.putInt("figWidth5", this.getInt("figWidth1", 0));
		}

		if ( verCfg < 5 )
		{
			String mv_src_path = null;
			File appFileRoot = null;
			// When external storage is mounted, the app's external files directory is the root;
			// otherwise the internal files directory is used.
			boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState());

			if (mounted)
			{
				appFileRoot = context.getExternalFilesDir(null);
				// getExternalFilesDir can return null even when storage is mounted. In that case
				// success stays false, the move is skipped and the version is not raised.
				if (appFileRoot == null)
				{
					success = false;
				}
				else
				{
					mv_src_path = appFileRoot.getPath();
				}
			}
			else {
				mv_src_path = context.getFilesDir().getPath();
			}

			if (success)
			{
				// Source and destination share one root: images move from root/.memoImages into
				// root/local/.memoImages.
				String mv_dst_path = mv_src_path;	// 移動先

				// メモ画像のディレクトリを移動
				mv_src_path += "/.memoImages";
				mv_dst_path += "/local/.memoImages";

				File srcDirectory = new File(mv_src_path);
				File dstDirectory = new File(mv_dst_path);

				// When the old directory is absent there is nothing to move, and the step still
				// counts as a success.
				if ( srcDirectory.exists() && srcDirectory.isDirectory() )
				{
					moveDirectory(srcDirectory, dstDirectory);
				}
			}
		}

		if ( success )
		{
			this.putInt("prefConfigVersion", 5);
		}
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public void putBoolean(String key, boolean value) {
		// Each put commits synchronously, so a run of calls such as those in migrateConfig writes
		// the file once per call.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public void putLong(String key, Long value) {
		// putLong unboxes the value, so null throws NullPointerException.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	// -------------------------------------------------------------------------------------------
	// メソッド：設定関連
	// -------------------------------------------------------------------------------------------
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public int columnCount = 1;
	public boolean pageTurnEnabled = false;
	public boolean zoomEnabled = false;

	public boolean tabEnabled = false;

	public String lastSearch = "";

	/**
	 * Although it is declared after the constructor, the initializer runs before the constructor
	 * body, so the constructor's true assignments are kept.
	 */
	public boolean largeScreen = false;

	/** Screens with a title bar of their own hide the action bar when this is set. */
	public boolean hideActionBar = false;

	/** Base of the app links that push notifications open; UriParams accepts its host. */
	public String endpoint = "https://open.docportal.example/";
}
