package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.AppPreferences;
import support.ContextInstaller;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.FigureItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import org.json.JSONObject;

/**
 * ｱﾌﾟﾘｹｰｼｮﾝｸﾗｽ
 */
public class AppGlobal extends Application {    
	public String dataPath;
	public String textValue;
	public AppPreferences prefs;
	public AccountRecord currentBook;
	public String databaseName;
	public String serverUrl;
	public int shelfId;
	public String tempPrefix;
	public String accountKey;
	public String userName;
	public String password;
	public String currentHomeSeqId;
	public String currentHomeFolderName;
	public int currentSection;
	public boolean currentLoggedIn;
	public int cacheVersion;
    /** API ﾊﾞｰｼﾞｮﾝ */
	public int apiVersion = 9;
    /** ﾊﾝﾄﾞﾗｰ(UI非同期処理ﾓｼﾞｭｰﾙ) */
	private Handler handler = new Handler();
	/** 自動更新設定 */
	public boolean autoSync = true;
	/** ﾛｸﾞｲﾝ中の本棚番号 (失敗時は -1) */
	public int currentPageIndex = -1;
	/** ドキュメントキャッシュを利用するフラグ */
	public boolean cacheEnabled = false;
	/** 許可されたSKU一覧 */
	public List allowedSkuList = new ArrayList();

	/** 履歴からのみアクセス */
	public int historyOnlyMode = 0;
	
	/** ﾊﾞｰｼﾞｮﾝ情報 */
	public String versionInfo = "SB 2.91.0" + " / Android " + Build.VERSION.RELEASE;

    private WeakReference<Activity> activityRef = null;
    
    private boolean hasActivityRef = false;
    
    public boolean isFirstRun = false;

    private boolean customBackgroundChanged = false;
	
	/**
	 * 書籍の図形座標ﾘｽﾄを取得
	 */
	public List getFigurePoints(String parent, int page) {
		List l = new ArrayList();
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Cursor c = db.getFigureCursor(shelfId, parent, 1, page);
		if (c != null) {    			
			boolean next = c.moveToFirst();
			while (next) {    				
				FigureItem fi = new FigureItem();
				fi.figType = c.getInt(c.getColumnIndex("figType"));
				fi.parse(c.getString(c.getColumnIndex("aryPoint")));
				// 座標ﾀｲﾌﾟならﾘｽﾄに追加
				if (fi.figType == 3) {
					l.add(fi.pointList);
				}
				next = c.moveToNext();
			}
			c.close();
		}
		db.close();
		return l;
	}

    /**
     * 通知の許可を求めるダイアログを表示
     */
    public void showPushPermissionDialog() {
        if (!isFirstRun || customBackgroundChanged) {
            return;
        }
        if (!hasActivityRef) {
            return;
        }
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if (notificationManagerCompat.areNotificationsEnabled()) {
            isFirstRun = false;
            PushTokenManager.markPromptShown(this);
            return;
        }
        boolean shouldExplainPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS")
                || prefs.getBoolean("pushNotificationPermissionRequested", false);
        boolean canRequestPermission = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && !shouldExplainPermission;
        customBackgroundChanged = true;
        isFirstRun = false;
        final boolean canRequest = canRequestPermission;
        final Activity dialogActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.push_notification_permission_dialog_title);
        builder.setMessage(canRequest ?
                R.string.push_notification_permission_dialog_message_ask :
                R.string.push_notification_permission_dialog_message_settings);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.push_notification_permission_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushTokenManager.markPromptShown(AppGlobal.this);
                        AppGlobal.setCustomBackgroundChanged(AppGlobal.this, false);
                        if (canRequest) {
                            AppGlobal.requestPushPermission(AppGlobal.this, dialogActivity);
                        } else {
                            AppGlobal.openNotificationSettings(AppGlobal.this, dialogActivity);
                        }
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {
            LogUtil.logDebugWithTag("Push",
                    "通知の許可を説明するダイアログを表示できませんでした：" + e.getLocalizedMessage());
            customBackgroundChanged = false;
            isFirstRun = true;
            PushTokenManager.resetPromptShown();
        }
    }

    /**
     * 存在しない可能性があるDocumentItemを更新
     */
    public DocumentItem updateDocumentFromJson(String jsonData, DocumentItem documentItem) {
    	if (jsonData == null) {
    		return null;
    	}
		final DocumentDatabase db = new DocumentDatabase(this, databaseName);
    	DocumentItem item = documentItem;
    	try {
			JSONObject obj = new JSONObject(jsonData);
			final String fileName = obj.getString("id");
	    	item = db.getFileInfo(shelfId, fileName);
	    	if (item == null) {
	    		// DBに無いエントリーを追加
				item = new DocumentItem();
				item.rowId = -1L;
				item.sectionId = shelfId;
				item.bookId = fileName;
				item.isLocal = 0;
				item.isFolder = obj.getInt("isFolder");
				// ﾌｧｲﾙ属性
				item.itemCount = -1;
				item.version = obj.getInt("fileVer");
				item.coverVersion = obj.getInt("coverVer");
				item.docMargin = 40.0F;
				// ﾌﾞｯｸ固有のﾊﾟﾗﾒｰﾀ
				if (prefs.getBoolean("doublePage", true)) {
					item.doublePage = 1;
				} else {
					item.doublePage = 0;
				}
				item.firstIsCover = obj.getInt("firstIsCover");
				item.direction = obj.getInt("direction");
				item.freeScroll = 0;
				item.curlMode = 1;
	    	}
			item.seqId = obj.getString("seqID");
			item.recommend = obj.has("recommend") ? obj.getInt("recommend") : 0;
			item.editDate = obj.has("editDate") ? obj.getString("editDate") : "";
			item.viewName = obj.getString("title");
			item.detail = obj.getString("detail");
			item.userName = obj.has("userName") ? obj.getString("userName") : "";
			item.folderPath = "/";
			item.fileName = fileName;
			item.linkPkgName = obj.getString("pkgName");
			item.linkClsName = obj.getString("clsName");
			item.fileType = obj.getString("fileType");
			if (obj.has("sctDestinationCd")) {
				item.sctDestinationCd = obj.getString("sctDestinationCd");
			}
			// PDFの変換ﾀｲﾌﾟを判別
			String extension = obj.getString("extension");
			if (extension.compareToIgnoreCase("pdf") == 0) {
				extension = "spdf";        			
			}
			item.extension = extension;
			item.isNewItem = obj.getInt("isNewItem");
			item.isNewLimit = obj.getString("isNewLimit");
			item.enableSharedMemo = obj.has("enableSharedMemo") ? obj.getInt("enableSharedMemo") : 0;
			item.authority = obj.getInt("authority");
			item.fileSize = obj.getInt("size");
			item.enablePW = obj.getInt("enablePW");
			item.password = obj.getString("password");
			item.totalPage = obj.getInt("pages");
			// 向き設定が0の場合はﾌﾞｯｸ固有のﾊﾟﾗﾒｰﾀを再設定
			if (prefs.orientation == 0) {
				item.firstIsCover = obj.getInt("firstIsCover");
				item.direction = obj.getInt("direction");
				item.docMargin = 40.0F;
				item.freeScroll = 0;
				item.curlMode = 1;
			}
			item.imageIcon = obj.getString("cover");
			item.imageExtension = obj.getString("imageExt");
			item.thumbExtension = obj.getString("thumbExt");
			// ﾌｧｲﾙが更新されていたらキャッシュファイルのｸﾘｱ
			long newVersion = obj.getInt("fileVer");
			if (newVersion > item.version) {
				clearDocumentCache(item, "");
				item.lastReadPage = 0;
			}
			item.version = newVersion;
			// ｶﾊﾞｰが更新されていたらｷｬｯｼｭ画像を削除
			long coverVersion = obj.getInt("coverVer");
			if (coverVersion > item.coverVersion) {
				File coverFile = new File(dataPath + "/.data/" + item.bookId + "/thumbs/cover.png");
				if (isInsideDirectory(new File(dataPath + "/.data/"), coverFile)) {
					coverFile.delete();
				}
			}
			item.coverVersion = coverVersion;
			item.baseSizeFilpg = obj.getInt("baseSizeFilpg");
			// ﾃﾞｰﾀﾍﾞｰｽに保存
			item.rowId = (int) db.saveFileInfo(item);			
			// DeviceID を更新
			saveDeviceId(serverUrl, obj.getLong("deviceID"));
		} catch (Exception e) {
			LogUtil.logDebugWithTag("TEST", e.getLocalizedMessage());
		}
		db.close();
		return item;
    }

    private static boolean isInsideDirectory(File base, File target) {
    	try {
    		String basePath = base.getCanonicalPath();
    		if (!basePath.endsWith(File.separator)) {
    			basePath = basePath + File.separator;
    		}
    		return target.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }


	
	/**
	 * Toast表示
	 * @param text 表示する文字列
	 */
	public void showToast(final String text) {
		handler.post(new Runnable() {  
			@Override
            public void run() {
				if (AppGlobal.getToast(AppGlobal.this) == null) {
					AppGlobal.setToast(AppGlobal.this, Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT));
				} else {
					AppGlobal.getToast(AppGlobal.this).setText(text);
				}
		     	if (prefs.maxItems == 1000 || prefs.maxItems == 1010 || prefs.maxItems == 1001) {
					AppGlobal.getToast(AppGlobal.this).setGravity(Gravity.CENTER, 0, 0);
				}
				AppGlobal.getToast(AppGlobal.this).show();
			}  
	    });
	}
	
	@Override     
	protected void attachBaseContext(Context base) {         
		super.attachBaseContext(base);         
		ContextInstaller.install(this);
	}

	/**
	 * ﾌｧｲﾙ順をｲﾝﾃﾞｯｸｽ再整列
	 * @param shelfId 本棚番号
	 * @param parent 親ItemのｼｰｹﾝｽIDｽﾄﾘﾝｸﾞ
	 */
	public void reindexDocuments(final int shelfId, String parent) {
		final DocumentDatabase db = new DocumentDatabase(this, databaseName);
		// 指定したｼｰｹﾝｽIDの親を持つｱｲﾃﾑ
		Map rowMap = new HashMap();
		rowMap.clear();
		Cursor c = db.getFolderCursor(shelfId, parent);
		boolean next = c.moveToFirst();
		while (next) {
			DocumentItem item = new DocumentItem(c);
			rowMap.put(item.bookId, item);
			next = c.moveToNext();
		}
		c.close();
		List tempList = new ArrayList(rowMap.values());
		Collections.sort(tempList, new DocumentItem.ItemNameComparator());
		for (int i = 0; i < tempList.size(); i++) {
			DocumentItem item = (DocumentItem) tempList.get(i);
			item.sortIndex = i; 
			db.updateSortIndex(item);
		}
		db.close();
	}

	/**
	 * 指定したｻｰﾊﾞｰURLに対応するﾕﾆｰｸIDを取得
	 * @param serverUrl ｻｰﾊﾞｰURL
	 * @return ﾕﾆｰｸID
	 */
	public long getDeviceIdForUrl(String serverUrl) {
		String host = serverUrl.replaceFirst("(http://|https://)", "");
		long deviceID = prefs.getLong("devID:" + host, 0L);
		return deviceID;
	}

	/**
	 * アカウント情報の取得
	 * @param shelfId 本棚番号
	 * @return 結果のMap (ｱｶｳﾝﾄが無ければnull)
	 */
	public Map getDocumentInfo(int shelfId) {
		Map map = null;
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		AccountRecord accountItem = db.getAccount(shelfId);
		if (accountItem != null) {
			map = fetchAccountInfo(accountItem);
		}
		db.close();
		return(map);
	}

	/**
	 * ﾍﾟｰｼﾞ単位の図形情報を取得
	 * @return Map(key:ﾍﾟｰｼﾞ番号,value:図形のList{@link FigureItem})
	 */
	public Map getFiguresByPage(String parent, int fileType) {
		Map figs = new ConcurrentHashMap();
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Cursor c = db.getFigureCursor(shelfId, parent, 1, fileType);
		if (c != null) {    			
			boolean next = c.moveToFirst();
			while (next) {    				
				FigureItem fi = new FigureItem();
				fi.timestamp = c.getLong(c.getColumnIndex("_id"));
				fi.filePage = c.getInt(c.getColumnIndex("page"));
				fi.figType = c.getInt(c.getColumnIndex("figType"));
				fi.color = c.getInt(c.getColumnIndex("figColor"));
				fi.width = c.getInt(c.getColumnIndex("figWidth"));
				fi.parse(c.getString(c.getColumnIndex("aryPoint")));
				fi.sequence = c.getInt(c.getColumnIndex("figSeqServer"));
				fi.regOrder = c.getInt(c.getColumnIndex("regOrderServer"));
				fi.regType = c.getInt(c.getColumnIndex("regType"));
				fi.shared = c.getInt(c.getColumnIndex("isShared"));
				fi.editable = c.getInt(c.getColumnIndex("isEditable"));
				if (!figs.containsKey(fi.filePage)) {
					figs.put(fi.filePage, new ArrayList());
				}
				((List)figs.get(fi.filePage)).add(fi);
				next = c.moveToNext();
			}
			c.close();
		}
		db.close();
		return(figs);		
	}

	/**
	 * ｱｶｳﾝﾄ更新  
	 * @param accountItem AccountRecordｱｶｳﾝﾄ
	 * @return 結果のMap (STATUS, SUB, MESSAGE, SectionID)。通信できず履歴も使えない場合はnull
	 */
	public Map fetchAccountInfo(AccountRecord accountItem) {
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Map resMap = new ConcurrentHashMap();
		resMap.put("STATUS", "0");
		resMap.put("MESSAGE", "");
		resMap.put("SectionID", "-1");
		    
		// 特定のﾎｽﾄは http:// を https:// に置き換え
	    if (accountItem.serverUrl.startsWith("http://")) {
	        if ((prefs.maxItems == 1000 || prefs.maxItems == 1001 || prefs.maxItems == 1010) && (accountItem.serverUrl.indexOf(".reader-service.example") >= 0 || accountItem.serverUrl.indexOf(".hosted-app.example") >= 0)) {
	    		accountItem.serverUrl = "https://" + accountItem.serverUrl.substring(7);
	    	}
	    }
	    
	    // 指定したSKUがこのアプリに含まれるSKUでないか、SKUが一致しない場合
	    if (!accountItem.sku.equals("")) {
	    	if (!allowedSkuList.contains(accountItem.sku) && !accountItem.sku.equals(prefs.prefsName)) {
				resMap.put("STATUS", "4");
				resMap.put("MESSAGE", getString(R.string.msg_not_allowed_sku));
	    		return(resMap);
	    	}
	    }

		int oldShelfId = db.findAccountId(accountItem.serverUrl, accountItem.userName);
		db.close();       
	    
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String res = null;
	    if (ni != null && ni.isConnected()) {
	    	try {
				res = requestWithRetry(accountItem.serverUrl + 
						"json/getAccountInfo.php?usr=" + URLEncoder.encode(accountItem.userName, "utf-8") + 
						"&psw=" + URLEncoder.encode(accountItem.userPass, "utf-8") + 
						(accountItem.raFlag ? "&ra" : "") +
						(accountItem.niFlag ? "&ni" : "") +
						"&gst=" + accountItem.guestFlag +
	 		    		"&api=" + apiVersion +
    					"&did=" + getDeviceIdForUrl(accountItem.serverUrl) + 
	    				"&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(accountItem.sku), "utf-8") + 
	    	    		"&sig=" + prefs.lastSearch +
						"&isManualLogin=" +	(accountItem.manualLogin ? "1" : "0") +
	    	    		"&versionInfo=" + URLEncoder.encode(versionInfo, "utf-8"),
	    	    		2);
	    	} catch (UnsupportedEncodingException e) {		    	
	    	} 
	    }
	    
		if (res == null) {
			// ｻｰﾊﾞｰｴﾗｰ
		    if (oldShelfId == -1) {
		    	return(null);
		    } else if (accountItem.needOnline == 1) {
		    	return(null);
		    } else if (historyOnlyMode == 1) {
		    	return(null);
		    }
		    // 既にこのｱｶｳﾝﾄの本棚が存在している場合に呼び出し側に渡す情報
	 	    // 旧情報でログインしたように見せかける
			db = new DocumentDatabase(this, databaseName);
	  	    accountItem = db.getAccount(oldShelfId);
	  	    db.close();
	    	resMap.put("STATUS", String.valueOf(accountItem.lastStatus));
			resMap.put("SectionID", String.valueOf(oldShelfId));
			resMap.put("MESSAGE", "usedHistory");
	  	    return(resMap);
		} else if (res.equals("failed")) {
			resMap.put("STATUS", "1");
			return(resMap);
		}
		
		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.has("STATUS") ? jsonObj.getInt("STATUS") : 0;
			int sub = jsonObj.has("SUB") ? jsonObj.getInt("SUB") : 0;

			// STATUS が 1～4 または 8 の場合はここで戻る
			if ((status != 0 && status < 5) || status == 8) {
				resMap.put("STATUS", String.valueOf(status));
				resMap.put("SUB", String.valueOf(sub));
				resMap.put("MESSAGE", jsonObj.getString("MESSAGE"));
				return(resMap);
			}
		
			int prevCustoBgSeq = accountItem.customBackgroundVersion;
			
			// 本棚に登録
			db = new DocumentDatabase(this, databaseName);
			AccountRecord oldAccount = null;
			if (oldShelfId >= 0) {
				oldAccount = db.getAccount(oldShelfId);
			} else {
				oldAccount = new AccountRecord();
			}
			oldAccount.serverUrl = accountItem.serverUrl;
			oldAccount.guestFlag = accountItem.guestFlag;
			oldAccount.userName = accountItem.userName;
			oldAccount.userPass = accountItem.userPass;
			oldAccount.sku = accountItem.sku;
			oldAccount.userSeqId = jsonObj.has("usrSeqID") ? jsonObj.getInt("usrSeqID") : 0;
			oldAccount.viewName = jsonObj.getString("viewName");
			oldAccount.subject = jsonObj.getString("subject");
			oldAccount.homeSeqId = jsonObj.getString("homeSeqID");
			oldAccount.homeFolderName = jsonObj.getString("homeFolderName");
			oldAccount.googleAnalyticsId = jsonObj.getString("googleAnalyticsID");
			oldAccount.globalSearchEnabled = jsonObj.getInt("globalSearchEnabled");
			oldAccount.tapItemActionDefault = jsonObj.getInt("tapItemActionDefault");
			oldAccount.tapItemActionSelectable = jsonObj.getInt("tapItemActionSelectable");
			oldAccount.summaryUrl = jsonObj.has("summaryURL") ? jsonObj.getString("summaryURL") : "";
			oldAccount.agreementUrl = jsonObj.has("agreementURL") ? jsonObj.getString("agreementURL") : "";
			oldAccount.agreementVersion = jsonObj.has("agreementVersion") ? jsonObj.getInt("agreementVersion") : 0;
			oldAccount.bookDataUrl = jsonObj.has("bookDataURL") ? jsonObj.getString("bookDataURL") : "";
			oldAccount.tempFlag = accountItem.tempFlag != 0 ? 1 : 0;
			oldAccount.lastStatus = jsonObj.has("STATUS") ? jsonObj.getInt("STATUS") : 0;
			oldAccount.enableMeeting = jsonObj.has("enableMeeting") ? jsonObj.getInt("enableMeeting") : 0;
			oldAccount.customBackgroundVersion = jsonObj.has("customAppBackgroundVer") ? jsonObj.getInt("customAppBackgroundVer") : 0;
			oldAccount.documentCpEnable = jsonObj.getInt("documentCPEnable");
			oldAccount.offlineViewableDays = jsonObj.getInt("offlineViewableDays");
			if (jsonObj.has("forceLogoutTime")) {
				int forceLogout = jsonObj.getInt("forceLogoutTime") != 0 ? 1 : 0;
				oldAccount.needOnline = jsonObj.has("needOnline") && jsonObj.getInt("needOnline") != 0 ? 1 : forceLogout;
			}
			if (jsonObj.has("reserveServer")) {
				oldAccount.reserveServer = jsonObj.getString("reserveServer");
				oldAccount.reserveUser = jsonObj.getString("reserveUser");
				oldAccount.reservePass = jsonObj.getString("reservePass");
			}
			
			if (prefs.wideMode) {
				if (prefs.maxItems == 3000) {
					// 3000 の場合は設定側の値を使用
					prefs.putString("singleBookAppBookID", prefs.startUrl);
				} else {
					// それ以外はサーバーから取得した値を保存
					prefs.putString("singleBookAppBookID", jsonObj.getString("singleBookAppBookID"));
					prefs.putInt("singleBookAppInitPage", jsonObj.getInt("singleBookAppInitPage"));
					prefs.putInt("singleBookAppTopPage", jsonObj.getInt("singleBookAppTopPage"));
				}
			}
			
			// 会員ｱｶｳﾝﾄの場合に、IDとﾊﾟｽﾜｰﾄﾞを取得
			if (oldAccount.guestFlag == 0) {
				oldAccount.associationUser = jsonObj.has("zengikaiUser") ? jsonObj.getString("zengikaiUser") : "";
				oldAccount.associationPassword = jsonObj.has("zengikaiPassword") ? jsonObj.getString("zengikaiPassword") : "";
				oldAccount.supportUser = jsonObj.has("supportUser") ? jsonObj.getString("supportUser") : "";
				oldAccount.supportPassword = jsonObj.has("supportPassword") ? jsonObj.getString("supportPassword") : "";
				oldAccount.canReadNewspaper = jsonObj.has("canReadMainichi") ? jsonObj.getInt("canReadMainichi") : 0; 
				oldAccount.withoutServerUpload = jsonObj.has("withoutServerUpload") ? jsonObj.getInt("withoutServerUpload") : 0; 
			} else {
				oldAccount.userName = "GUEST";
				oldAccount.userPass = "";
			}
			prefs.putInt("serverAPIVersion", jsonObj.getInt("serverAPIVersion"));
			final boolean isFirst = true;
			
			// 本棚ｱｲﾃﾑを保存
			oldShelfId = db.saveAccount(oldAccount, isFirst);
			oldAccount.rowId = oldShelfId;
			oldAccount.formattedRowId = String.format("%1$06d", oldShelfId);
		
			// ｶｽﾀﾑﾍﾟｰｼﾞ背景の更新
			updateCustomBackground(oldAccount, prevCustoBgSeq, jsonObj.has("customAppBackgroundUrl") ? jsonObj.getString("customAppBackgroundUrl") : "");
			
			// ﾌﾞｯｸﾏｰｸの同期
			if (jsonObj.has("bmEditDate")) {
				Calendar c = DocumentViewUtils.parseCalendar(jsonObj.getString("bmEditDate"), DocumentViewUtils.tokyoZone, null);
				syncBookmarks(db, oldAccount, c);
			}

			currentBook = oldAccount;
			serverUrl = oldAccount.serverUrl;
			shelfId = oldAccount.rowId;
			currentPageIndex = status == 0 ? shelfId : -1;
			tempPrefix = oldAccount.formattedRowId;
			
			accountKey = oldAccount.viewName;
			userName = oldAccount.userName;
			password = oldAccount.userPass;
			currentHomeSeqId = oldAccount.homeSeqId;
			currentHomeFolderName = oldAccount.homeFolderName;
			currentSection = oldAccount.guestFlag;
			currentLoggedIn = oldAccount.tempFlag != 0 ? isFirst : false;
			cacheVersion = oldAccount.documentCpEnable;
			db.touchAccount(oldAccount);
		
			// DeviceID
			if (jsonObj.has("deviceID")) {
				saveDeviceId(oldAccount.serverUrl, jsonObj.getLong("deviceID"));
			}
			db.close();
			if (status == 0 && !oldAccount.isLoginRequired() && oldAccount.tempFlag == 0) {
				PushTokenManager.scheduleSync(
						this,
						PushTokenManager.PushRegistration.fromServerRecord(oldAccount, versionInfo));
			}
			resMap.put("STATUS", String.valueOf(status));
			resMap.put("SectionID", String.valueOf(oldShelfId));
			resMap.put("MESSAGE", jsonObj.has("MESSAGE") ? jsonObj.getString("MESSAGE") : "");
			
		} catch (Exception e) {
	    	resMap.put("STATUS", "1");
		}
		return(resMap);
	}

    public String requestWithRetry(String url, int maxRetries) {
        int attempt = 1;
        String response = null;

        while (attempt <= maxRetries) {
            response = fetchHttpText(url, 5000);
            if (response != null) {
                break;
            }
            attempt++;
        }

        return response;
    }
}
