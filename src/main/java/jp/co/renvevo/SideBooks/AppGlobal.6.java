package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.BookDatabase;
import database.BookRecord;

import util.FileEntry;
import util.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

//######################################################################################
public class AppGlobal extends Application
{
	public String serverUrl;
	public String bookId;
	public String dataPath;
	public String databaseName;
	public String tempPrefix;
	public boolean isTrialMode = false;

	public int currentSection;
	public int shelfId;
	public int historyOnlyMode = 0;
	public BookRecord currentBook;
	public int bookPages;
	public Preferences prefs;
	private Runnable pendingRunnable;
	public boolean isOfflineMode = false;

//######################################################################################
	public int downloadFile(String url, String filePathName, ProgressDialog view)
	{
		final int
			REQUEST_TIMEOUT  = 5000, // リクエストタイムアウト
			SO_TIMEOUT       = 5000, // ソケットタイムアウト
			BUFFER_SIZE      = 10240;// バッファサイズ

		DebugLog.d("TEST", url + "   >  " + filePathName);

		int status = 0; // ダウンロードのステータス 1=完了, 0=失敗, -1=ユーザー・キャンセル, -2=空き容量不足
		long size = getAvailableSpace(filePathName);
		// At least 10485760 bytes (10 MiB) must be free before starting; otherwise -2 is returned
		// without touching the network or the target file.
		if (size < 10485760)
			return -2;

		InputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection connection = null;
		File reservefile = null;

		try
		{
			// The temp file sits in the target's own folder so the later renameTo stays on one
			// filesystem; if it cannot be created, nothing is downloaded and the status stays 0.
			reservefile = File.createTempFile(tempPrefix, null, (new File(filePathName)).getParentFile());
		}
		catch (IOException e) {}

		if (reservefile != null)
		{
			status = 1;

			if (view != null)
				setKeepScreenOn(view.getOwnerActivity(), true);

			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(REQUEST_TIMEOUT);
				connection.setReadTimeout(SO_TIMEOUT);
				connection.connect();

				in = connection.getInputStream();
			    bis = new BufferedInputStream(in, BUFFER_SIZE );
			    // ファイル出力ストリーム生成
			    bos = new BufferedOutputStream(new FileOutputStream(reservefile, false),BUFFER_SIZE );
		        byte[]  buf = new byte[BUFFER_SIZE];  //ダウンロード用バッファ
				boolean done = false; // ユーザー・キャンセル時にtrue
		        int read = 0, readsize = 0; // read : read()の戻り値 readsize:読み込み済みのバイト数

			    // The loop stops after the chunk during which the dialog was dismissed; that chunk
			    // is already written, so a cancel leaves a partial temp file that is deleted
			    // below.
			    while ((!done) && (read = bis.read(buf)) != -1)
			    {
			    	bos.write(buf, 0 , read);
			    	readsize += read;

			    	if (view != null)
			    	{
			    		if (!view.isShowing())  // ユーザー・キャンセル
			    		{
				    		done = true;
			    		}
			    		else if (readsize <= view.getMax())
			    		{
			    			view.setProgress(readsize);
			    		}
			    	}
			    }
				bos.flush();
				bos.close();
			    bis.close();

			    // Only a finished download replaces the target: the old file is deleted first
			    // because renameTo may fail when the destination exists. If the rename still
			    // fails, the target is already gone and the status becomes 0.
			    if (!done) // 正常完了時のみ残すファイルを変更
			    {
			    	(new File(filePathName)).delete();
			    	if (!reservefile.renameTo(new File(filePathName)))
			    	{
			    		reservefile.delete();
			    		status = 0;
			    	}
			    }
			    else
			    {
			    	status = -1;
			    	reservefile.delete();
			    }
			}
			catch (Exception e)
			{
				DebugLog.e(e.getLocalizedMessage());
				if (status != -1)
					status = 0;
			    // Space is checked again after a failure so that a full disk is reported as -2
			    // rather than a generic 0.
			    size = getAvailableSpace(filePathName);

				if (size < 10485760)
					status = -2;
				reservefile.delete();
			}
			finally
			{
				try
				{
					if (connection != null)
						connection.disconnect();

					if (in != null)
					    in.close();
				}
				catch (Exception e)
				{
					DebugLog.e(e.getLocalizedMessage());
				}
			}
			if (view != null)
				setKeepScreenOn(view.getOwnerActivity(), false);
		}

		return status;
	}
	
	/**
	 * Returns the body as text with lines joined by the system line separator (the trailing
	 * newline is dropped), or null on any failure. historyOnlyMode is left as 0 on success, 1 on a
	 * timeout and -1 on other errors, so callers can read why null came back.
	 */
	public String fetchHttpText(String url, int readTimeout)
	{
		final int
			REQUEST_TIMEOUT  = 5000; // リクエストタイムアウト

		HttpURLConnection connection = null;
		InputStream in = null;
		BufferedReader buff = null;
		String result = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			DebugLog.d("AppGlobal", "getHTTPString " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(readTimeout);
			connection.connect();

			in = connection.getInputStream();
		    buff = new BufferedReader(new InputStreamReader(in));

		    String line;
		    int i=0;
	        // The first line is appended without a separator; each later one gets one in front.
	        while ((line = buff.readLine()) != null)
	        {
	            if (i++ > 0)
	            	sb.append(System.lineSeparator());
	            sb.append(line);
	        }
			result = sb.toString();
			historyOnlyMode = 0; // 正常完了
		}
		catch (SocketTimeoutException err)
		{
			historyOnlyMode = 1; // タイムアウト
		}
		catch (Exception e)
		{
			DebugLog.e(e.getLocalizedMessage());
			historyOnlyMode = -1;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.disconnect();

				if (buff != null)
					buff.close();
				if (in != null)
				    in.close();
			}
			catch (Exception e)
			{
				DebugLog.e(e.getLocalizedMessage());
			}
		}

		return result;
	}

//######################################################################################
	public Map findMapWithRetry(String url, int maxRetryCount)
	{
		Map map = null;

		// Makes up to maxRetryCount attempts with no delay between them; zero or a negative count
		// makes none and returns null.
		for (int i = 1; i <= maxRetryCount; i++)
		{
			map = fetchHttpWithStatus(url, 5000);
			if (map != null)
				break; // 成功 → ループ抜ける
		}

		return map;
	}

//######################################################################################
	public synchronized void syncBooksFromJson(String jsonString, String folderId)
	{
		if (jsonString == null)
			return;

		final String key_books = "books";
		final String key_detail = "detail";
		
	    BookDatabase bookDb = new BookDatabase(this, databaseName);
	    jp.TorviVex.SideBooks.DocumentView.DocumentInfo folder = null;

		try
	    {
			JSONObject jsonObj = new JSONObject(jsonString);
		    JSONArray jsonArray = jsonObj.getJSONArray(key_books);

		    folder = bookDb.getDocument(shelfId, folderId);
			folder.detail = jsonObj.getString(key_detail);
			bookDb.updateDocument(folder);

			String fileId;
			int cnt = jsonArray.length();

			jp.TorviVex.SideBooks.DocumentView.DocumentInfo doc = null;
			ArrayList<String> listIdentifier = new ArrayList<String>();
			JSONObject jsonDoc;
			
			// データベースとホルダーの中身を比較用に配列に保存
			Cursor cursor = bookDb.getChildrenCursor(shelfId, folderId);
			boolean result = cursor.moveToFirst();

			while (result)
			{
				doc = new jp.TorviVex.SideBooks.DocumentView.DocumentInfo(cursor);
				listIdentifier.add(doc.docId);
				result = cursor.moveToNext();
			}
			cursor.close();

			SQLiteDatabase db = bookDb.getWritableDatabase();

			db.beginTransaction();
			for (int i = 0; i < cnt; i++)
			{
				jsonDoc = jsonArray.getJSONObject(i);
				fileId = jsonDoc.getString("id");
				// Ids that would resolve outside dataPath/.data (for example "../x") are skipped,
				// since the id is used as a folder name under that path.
				if (!isWithinDataFolder(fileId))
					continue;
				doc = bookDb.getDocument(shelfId, fileId);

				if (doc == null)
				{
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentInfo();
					doc.rowId = -1;
					doc.shelfId = shelfId;
					doc.docId = fileId;
					doc.isLocal = 0;
					doc.isFolder = jsonDoc.getInt("isFolder");
					doc.isSeparator = jsonDoc.getInt("isSeparator");
					doc.lastPage = -1;
					doc.fileVer = jsonDoc.getInt("fileVer");
					doc.coverVer = jsonDoc.getInt("coverVer");
					doc.ratio = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = jsonDoc.getInt("firstIsCover");
					doc.direction = jsonDoc.getInt("direction");
					doc.brightness = 0;
					doc.contrast = 1;
				}

				doc.seqId = jsonDoc.getString("seqID");
				// The order in the server list becomes the display order: item i gets sortOrder i.
				doc.sortOrder = i;
				doc.recommend = (jsonDoc.has("recommend")) ? jsonDoc.getInt("recommend") : 0;
				doc.editDate = (jsonDoc.has("editDate")) ? jsonDoc.getString("editDate") : "";
				doc.title = jsonDoc.getString("title");
				doc.detail = jsonDoc.getString("detail");
				doc.userName = (jsonDoc.has("userName")) ? jsonDoc.getString("userName") : "";
				doc.folderPath = "/";
				doc.parentId = folderId;
				doc.fileName = fileId;
				doc.pkgName = jsonDoc.getString("pkgName");
				doc.clsName = jsonDoc.getString("clsName");
				doc.fileType = jsonDoc.getString("fileType");
				if (jsonDoc.has("sctDestinationCd"))
					doc.sctDestinationCd = jsonDoc.getString("sctDestinationCd");
				doc.extension = jsonDoc.getString("extension");
				// Server "pdf" entries, in any case, are stored with the extension "spdf".
				if (doc.extension.compareToIgnoreCase("pdf") == 0)
					doc.extension = "spdf";
				doc.isNewItem = jsonDoc.getInt("isNewItem");
				doc.isNewLimit = jsonDoc.getString("isNewLimit");
				if (isAllowed(doc))
				{
					doc.hasFigure = jsonDoc.getInt("hasFigure");
					doc.hasSharedFigure = jsonDoc.getInt("hasSharedFigure");
				}
				doc.enableSharedMemo = (jsonDoc.has("enableSharedMemo")) ? jsonDoc.getInt("enableSharedMemo") : 0;

				doc.authority = jsonDoc.getInt("authority");
				doc.size = jsonDoc.getInt("size");
				doc.enablePW = jsonDoc.getInt("enablePW");
				doc.password = jsonDoc.getString("password");
				doc.pages = jsonDoc.getInt("pages");
				// In view setting mode 0 the server's layout values overwrite the local ones on
				// every sync; in other modes only new records take them.
				if (prefs.viewSettingMode == 0)
				{
					doc.firstIsCover = jsonDoc.getInt("firstIsCover");
					doc.direction = jsonDoc.getInt("direction");
					doc.ratio = 40;
					doc.brightness = 0;
					doc.contrast = 1;
				}
				doc.cover = jsonDoc.getString("cover");
				doc.imageExt = jsonDoc.getString("imageExt");
				doc.thumbExt = jsonDoc.getString("thumbExt");
				long fileVer = jsonDoc.getInt("fileVer");
				// A newer file version drops the local copies and marks the book as not
				// downloaded; a newer cover version only deletes the cached cover image.
				if (fileVer > doc.fileVer) {
					clearDocumentFiles(doc, "");
					doc.downloadState = 0;
				}
				doc.fileVer = fileVer;
				long coverVer = jsonDoc.getInt("coverVer");
				if (coverVer > doc.coverVer) {
					String destFilePath = dataPath + "/.data/" + doc.docId + "/thumbs/cover.png";
					File fd = new File(destFilePath);
					fd.delete();
				}
				doc.coverVer = coverVer;
				doc.baseSizeFilpg = jsonDoc.getInt("baseSizeFilpg");

				bookDb.updateDocument(doc);
				// サーバーに存在する本は削除対象から外す
				listIdentifier.remove(jsonDoc.getString("id"));
			}

			// Deletions happen after the transaction is committed, so an exception during the
			// update loop leaves the transaction open and skips the deleting step.
			db.setTransactionSuccessful();
			db.endTransaction();

			int i = 0;
			int max = listIdentifier.size();

			// サーバーから無くなった本を削除
			for (i = 0; i < max; i++)
			{
				String identifier = listIdentifier.get(i);
				doc = bookDb.getDocument(shelfId, identifier);
				if ((doc != null) && (!doc.docId.equals("")))
				{
					clearDocumentFiles(doc, "");
					bookDb.deleteDocument(shelfId, doc, dataPath);
				}
			}

			saveDeviceId(serverUrl, jsonObj.getLong("deviceID"));
		}
		catch(Exception e)
		{
			DebugLog.d("TEST", e.getLocalizedMessage());
		}

		bookDb.close();

		if (folder != null)
			folder.seqId.equals("");
	}

//######################################################################################
	private boolean isWithinDataFolder(String id)
	{
		try
		{
			File base = new File(dataPath + "/.data").getCanonicalFile();
			File target = new File(base, id).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

//######################################################################################
	public synchronized void scanBookFolder(String folderId)
	{
	    BookDatabase bookDb = new BookDatabase(this, databaseName);
	    jp.TorviVex.SideBooks.DocumentView.DocumentInfo folder = bookDb.getDocument(shelfId, folderId);
	    ArrayList<String> listIdentifier = new ArrayList<String>();
		jp.TorviVex.SideBooks.DocumentView.DocumentInfo doc = null;
		
		// データベースとホルダーの中身を比較用に配列に保存
		Cursor cursor = bookDb.getChildrenCursor(shelfId, folderId);
		int cnt = cursor.getCount();
		boolean result = cursor.moveToFirst();

		while (result)
		{
			doc = new jp.TorviVex.SideBooks.DocumentView.DocumentInfo(cursor);
			listIdentifier.add(doc.docId);
			result = cursor.moveToNext();
		}
		cursor.close();

		resolveDocumentPaths(folder);
	    String destFolderPath = folder.folderPath + folder.fileName + "/";
		FileEntry fileDir;

	    if (isOfflineMode)
	    	fileDir = new FileEntry(folder.localPath + folder.fileName + "/", folder.storageRoot, getApplicationContext());
	    else
	    	fileDir = new FileEntry(folder.localPath + folder.fileName + "/", null, getApplicationContext());

		SQLiteDatabase db = bookDb.getWritableDatabase();
		db.beginTransaction();

		boolean insertFlag = false;
		FileEntry[] files = fileDir.listFiles();

		for (FileEntry file: files)
		{
			if (!file.exists())
				continue;

			String name = file.getName();

			if (!file.isDirectory())
			{
				String ext = "";
				String baseName = "";
				int point = name.lastIndexOf(".");
				// A name without a dot, or one whose only dot comes first, keeps an empty
				// extension and is then dropped by getFileType unless "" is accepted there.
				if (point > 0)
				{
					baseName = name.substring(0,point);
					ext = name.substring(point + 1);
				}

				if (getFileType(ext) == null)
					continue;

				if (name.startsWith("."))
					continue;

				// 既存データベースの確認をする
				doc = bookDb.findDocument(shelfId, folderId, destFolderPath, baseName, ext);
				if (doc != null)
				{
					// A change in size is the only thing taken as a change to a local file; a
					// rewrite that keeps the same length keeps the cached data.
					if (doc.size != file.length())
					{
						clearDocumentFiles(doc, "CacheOnly");
						doc.downloadState = 0;
						doc.size = file.length();
					}
				}
				else
				{
					String fileId = generateDocumentId();
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentInfo();
					doc.rowId = -1;
					doc.shelfId = shelfId;
					doc.parentId = folderId;
					doc.docId = fileId;
					doc.isLocal = 1;
					doc.folderPath = destFolderPath;
					doc.fileName = baseName;
					doc.extension = ext;
					doc.isFolder = 0;
					doc.title = baseName;
					doc.fileVer = file.lastModified();
					doc.size = file.length();
					// New entries go after the current last one; getMaxSortOrder is called again
					// for each insert within the same transaction.
					doc.sortOrder = bookDb.getMaxSortOrder(shelfId, folderId) + 1;
					doc.authority = 900;
					doc.pages = 0;
					doc.ratio = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = 1;
					doc.direction = 0;
					doc.brightness = 0;
					doc.contrast = 1;
					doc.imageExt = "png";
					doc.thumbExt = "png";
					doc.downloadState = 0;

					insertFlag = true;
				}
			}
			else
			{
				if (name.startsWith("."))
					continue;

				// サブフォルダは中身がなくても許可
				// 既存データベースの確認をする

				doc = bookDb.findDocument(shelfId, folderId, destFolderPath, name, "");
				if (doc == null)
				{
					String fileId = generateDocumentId();
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentInfo();
					doc.rowId = -1;
					doc.shelfId = shelfId;
					doc.parentId = folderId;
					doc.docId = fileId;
					doc.isLocal = 1;
					doc.folderPath = destFolderPath;
					doc.fileName = name;
					doc.isFolder = 1;
					doc.lastPage = -1;
					doc.title = name;
					doc.sortOrder = bookDb.getMaxSortOrder(shelfId, folderId) + 1;
					doc.authority = 900;
					doc.ratio = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = 1;
					doc.direction = 0;
					doc.brightness = 0;
					doc.contrast = 1;

					insertFlag = true;
				}
			}

			if (doc != null)
			{
				bookDb.updateDocument(doc);
				listIdentifier.remove(doc.docId);
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		int i = 0;
		int max = listIdentifier.size();

		// フォルダから無くなった本を削除
		for (i = 0; i < max; i++)
		{
			String identifier = listIdentifier.get(i);
			doc = bookDb.getDocument(shelfId, identifier);
			if ((doc != null) && (!doc.docId.equals("")))
			{
				clearDocumentFiles(doc, "");
				bookDb.deleteDocument(shelfId, doc, dataPath);
			}
		}
		// The reindex only runs when the folder had no records before this scan and at least one
		// was added.
		if (cnt == 0 && insertFlag)
		{
			reindexDocuments(shelfId, folderId);
		}

		bookDb.close();
	}

//######################################################################################
	public void openUnlockScreen(Activity owner)
	{
        Intent intent = new Intent( getApplicationContext(), AppUnLockActivity.class);
        owner.startActivity(intent);
		owner.overridePendingTransition(R.anim.fadein, R.anim.fadein);
	}
}
