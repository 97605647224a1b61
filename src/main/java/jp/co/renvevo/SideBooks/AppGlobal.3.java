package jp.co.renvevo.SideBooks;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import androidx.documentfile.provider.DocumentFile;
import app.document.MediaStoreHelper;
import app.document.StorageFile;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;
import org.json.JSONObject;

/*
	アプリケーション共通クラス
 */
public class AppGlobal extends Application {

	/*
	  メインスレッドへのハンドラ
	 */
	private Handler handler = new Handler();
	private Runnable pendingRunnable;

	public int cacheVersion;			//キャッシュディレクトリのバージョン
	public boolean cacheEnabled = false;		//キャッシュ有効化
	public String dataPath; 	//アプリ内領域
	public String localHomePath;  //ローカル記憶域
	public boolean isOfflineMode = false; //オフラインモード
	public String bookCacheDir;	//キャッシュ用ディレクトリ
	public String bookId;			//書籍ID
	public int shelfId;				//本棚ID

	public PageRenderer currentDocument = null;
	public int historyOnlyMode = 0;
	public boolean isRunning = false;
	public boolean figuresFetched = false;
	
	public Locale locale;


	/*
		指定したFileをupload
	 */
	public String uploadFile( String serverURL, String filePath ) {

		File uploadFile = new File(filePath);
		// A missing file returns null, the same result as a failed upload.
		if(!uploadFile.exists()) {
			return null;
		}
		String result = null;
		HttpURLConnection con = null;
		InputStream is = null;

		String BOUNDARY = "product_boundary"; // マルチパートの境界文字列

		try {
			con = (HttpURLConnection)new URL(serverURL).openConnection();
			con.setUseCaches(false); // キャッシュ無効
			con.setDoOutput(true);
			con.setRequestMethod("POST");

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(con.getOutputStream()); // データのopen

			// バウンダリ
			out.writeBytes("--" + BOUNDARY + "\r\n");
			// アップロードするファイルのパラメータ設定 (name属性値(userfile)とファイル名を指定)
			out.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" + uploadFile.getName() + "\"\r\n");
			// The blank line separates the part headers from the raw file bytes.
			out.writeBytes("\r\n");

			FileInputStream bis = new FileInputStream(uploadFile);
			byte[] test = new byte[4096];
			int i = -1;
			while ((i = bis.read(test)) != -1) {
				out.write(test, 0, i);
			}
			bis.close();

			// フォームデータ終わり
			out.writeBytes("\r\n");

			// The closing boundary ends with "--", which ends the multipart body; only one part,
			// named "userfile", is sent.
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();
			is = con.getInputStream();
			StringBuffer sb = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = in.readLine()) != null){
				sb.append(line);
			}
			result = sb.toString();
		} catch (Exception e) {
			LogUtil.logError(e.getLocalizedMessage());
		} finally {
			try {
				if(con != null) con.disconnect();
				if(is != null) is.close();
			} catch (Exception e) {
				LogUtil.logError(e.getLocalizedMessage());
			}
		}
		return result;
	}

	/*
		POSTでパラメータを送信する
	 */
	public String postText( String serverURL, String params ) {
			String result = null;
			URL url;
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			try {
				url = new URL ( serverURL );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setDoOutput(true);
				PrintStream ps = new PrintStream(urlConnection.getOutputStream());
				ps.print(params);
				ps.close();

				is = urlConnection.getInputStream();
				StringBuffer sb = new StringBuffer();
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			} catch ( Exception e ) {
				LogUtil.logError(e.getLocalizedMessage());
			} finally {
				try {
					if (urlConnection != null) urlConnection.disconnect();
					if (is != null) is.close();
				} catch (Exception e) {
					LogUtil.logError(e.getLocalizedMessage());
				}
			}
			return result;
	}

	/*
		リトライ付きのPOST
	 */
	public String postWithRetry( String serverURL, String params, int maxRetry ) {
		String result = null;
		int tryCount = 1;
		// The request is tried at most maxRetry times with no delay between tries; if maxRetry is
		// below 1 no request is sent and null is returned.
		while( tryCount <= maxRetry ) {
			result = postText(serverURL, params);
			// postText returns null on any failure, including the 5 second connect or read
			// timeout, so null is the only signal that a retry is needed.
			if(result != null) return result;
			tryCount++;
		}
		return result;
	}

	/*
		メインスレッドで実行する
	 */
	public void postToMain(Runnable runnable) {
		handler.post(runnable);
	}

	/*
		カバー画像の読み込み
	 */
	public void loadCover(DocumentItem item){
		loadCoverFile(item,"cover.png|cover_w.png");
	}

	/*
		1回分のファイルをダウンロード
	 */
	public String downloadFile(String urlStr,ProgressDialog progressDialog){
		return downloadUrl(urlStr, progressDialog, null);
	}


	/*
		キャッシュフォルダの整理
	 */
	public void cleanCacheFolder(){
		File file = new File( bookCacheDir + "/thumbs/");
		if (file.exists()) {
			File[] files = file.listFiles();
			// Pruning only starts once the thumbs folder holds 300 or more entries, counting
			// hidden files and subdirectories, even though only plain visible files are deleted.
			if (files.length >= 300) {
				LogUtil.logDebugWithTag("AppGlobal", "cleanCacheFolder:deleteFile=" + 50);
				Comparator<File> cmp = new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						if(file1.lastModified() < file2.lastModified()) {
							return -1;
						}else if(file1.lastModified() == file2.lastModified()) {
							return 0;
						}else {
							return 1;
						}
					}
				};
				List<File> fList = new ArrayList<File>();
				for(int i=0; i < files.length; i++) {
					if(files[i].isFile() &&  !files[i].isHidden()) {
						fList.add(files[i]);
					}
				}
				Collections.sort(fList, cmp);
				// Sorting is oldest first by lastModified, so this deletes at most the 50 oldest
				// visible files (indexes 0 to 49); with 320 entries about 270 remain.
				for(int i=0; i < fList.size() && i <= 49; i++){
					fList.get(i).delete();
				}
			}
		}
	}

	public void onSourceChanged(String parentSource) {
	}

	/*
		JSONのテキストファイルからURLを取り出してダウンロード
	 */
	public int downloadFromJson(String jsonStr,DocumentItem data, ProgressDialog progressDialog ) {
		String downloadUrl = null;
		int fileSize = 0;
		int returnCode;
		if(jsonStr == null){
			LogUtil.logDebugWithTag("AppGlobal", "JSON read is NULL");
			return 0;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// data.version is added as a query parameter so that each version gets its own URL.
			downloadUrl = jsonObject.getString("url") + "?v=" + data.version;
			fileSize = jsonObject.getInt("size");
		} catch (Exception e) {
			LogUtil.logDebugWithTag("AppGlobal", "JSON initialize failure");
			fileSize = 0;
		}
		// A download needs both a URL and a positive "size" from the JSON; otherwise the result is
		// 0. The dialog maximum comes from data.fileSize, not from the JSON size.
		if(downloadUrl != null && fileSize > 0 ){
			progressDialog.setMax((int)data.fileSize);
			returnCode = downloadToFile(downloadUrl,data.pathSeparator + data.fileName + "." + data.extension,progressDialog);
		} else {
			returnCode = 0;
		}
		return returnCode;
	}

	/*
		書籍IDがあれば外部から書籍情報を取得し、共有メモの設定を反映する
	 */
	public boolean ensureLocalCopy(DocumentItem data){
		// Returns false only when a lookup was possible (online, with a book id, not a folder,
		// shortcut or link) and no book was found; every other case returns true.
		if(data == null) return true;
		if(data.isFolder == 1) return true;
		if("SCT_FILE".equals(data.fileType) || "SCT_FOLDER".equals(data.fileType)) return true;
		if("link-app".equals(data.extension) || "link-url".equals(data.extension)) return true;

		if(data.bookId==null || data.bookId.isEmpty()) return true;
		if(!isNetworkAvailable(getApplicationContext())) return true;

		DocumentItem externalData = findBook(data.bookId,true);
		if(externalData == null){
			return false;
		} else {
			data.enableSharedMemo = externalData.enableSharedMemo;
		}
		return true;
	}

	/*
		アセットのZIPを指定ディレクトリに展開する
	 */
	public int extractAssetZip(String filename,String extractTo){
		// Extraction refuses to start with less than 10485760 bytes (10 MiB) free at the target
		// and returns -2; any other failure returns -1, and success returns 0.
		if(getAvailableSpace(extractTo) < 10485760L) return -2;
		try {
			InputStream is = getResources().getAssets().open(filename,AssetManager.ACCESS_STREAMING);

			ZipInputStream zipfile = new ZipInputStream(is);
			ZipEntry zipentry = zipfile.getNextEntry();
			while (zipentry != null) {
				String entryName = zipentry.getName();
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(new File(extractTo + "/" + entryName), false), 10240);
				byte[] buffer = new byte[10240];
				int len = 0;
				while ((len = zipfile.read(buffer, 0, buffer.length)) > -1) {
					outputStream.write(buffer, 0, len);
				}
				LogUtil.logDebugWithTag("TEST", "extractZipFiles:" + entryName);
				outputStream.close();
				zipfile.closeEntry();
				zipentry = zipfile.getNextEntry();
			}
			zipfile.close();
		} catch (Exception e) {
			LogUtil.logError(e.getLocalizedMessage());
			// Space is checked again after a failure so that a write that ran out of room part way
			// through still reports -2 rather than the generic -1.
			if(getAvailableSpace(extractTo) < 10485760L) return -2;
			return -1;
		}
		return 0;
	}
	
	/*
	 	ファイル更新時にMediaStoreを更新
	*/
	public void updateMediaStore(File file, String typeStr, boolean isMultiple){
		if(isOfflineMode) return;
		if (!file.exists()) return;
		
		String targetPath = null;
		String excludePath_1 = null;
		String excludePath_2 = null;
		try { 
			targetPath = file.getCanonicalPath();
			excludePath_1 = getFilesDir().getCanonicalPath();
			excludePath_2 = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (Exception e) { 
		}

		if(targetPath == null) return;
		// Files under the app's internal files directory are never reported to MediaStore.
		if(targetPath.startsWith(excludePath_1)) return;
		// On emulated storage a path under the ".../legacy" sibling of the external storage root
		// is rewritten to the real root, so the prefix checks below and the MediaStore entry see
		// the same path.
		if(Environment.isExternalStorageEmulated()){
			String parentPath = new File(excludePath_2).getParent();
			String emulaterPath = parentPath + "/legacy";
			if(targetPath.startsWith(emulaterPath + "/")){
				targetPath = targetPath.replaceFirst(emulaterPath, excludePath_2);
			}
		}
		// App-specific external files are skipped as well, both before and after the legacy
		// rewrite.
		if(targetPath.startsWith(getExternalFilesDir(null).getPath())) return;
		if(targetPath.startsWith(getFilesDir().getPath())) return;

		MediaStoreHelper helper = new MediaStoreHelper(getApplicationContext());
		if (typeStr.equalsIgnoreCase("insert")) {
			if (isMultiple) {
				helper.insertDir(targetPath);
			} else{
				helper.scanFile2(targetPath);
			}
		}
		else if (typeStr.equalsIgnoreCase("delete")) {
			if (isMultiple) {
				helper.deleteDir(targetPath);
			} else {
				helper.deleteFile(targetPath);
			}
		}
		else if (typeStr.equalsIgnoreCase("scan")) {	//再帰的にフォルダをスキャン
			if (isMultiple) {
				LogUtil.startBenchmark();
				helper.scanFileTree(file);
				LogUtil.logBenchmark("MediaScan:" + targetPath);
			}
		} else if (typeStr.equalsIgnoreCase("dump") && isMultiple){
			helper.dumpContents(targetPath);
		}
	}
	/*
		指定したURLからファイルダウンロード
	 */
	public String downloadUrl(String urlStr,ProgressDialog progressDialog,String fileName){

		URL url;
		HttpURLConnection urlConnection = null;
		String extension = null;
		String bookId = null;

		try {
			url = new URL ( urlStr );
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(1 * 60000);
			urlConnection.connect();

			String contentType;
			// The name and extension are taken from the response only when the caller passes no
			// fileName; a given fileName is used unchanged.
			if(fileName == null){
				contentType = urlConnection.getContentType();
				if(contentType != null){
					if(contentType.equals("application/pdf")) extension = "pdf";
					if(contentType.equals("application/zip")) extension = "zip";
					if(contentType.equals("application/x-cbz")) extension = "cbz";
					if(contentType.equals("application/x-rar-compressed")) extension = "rar";
					if(contentType.equals("application/x-cbr")) extension = "cbr";
				}
				fileName = urlConnection.getHeaderField("Content-Disposition");
				if(fileName == null || fileName.indexOf("=") == -1){
					fileName = url.getFile();
				} else {
					// Only the text after the first "=" is kept, so a header such as attachment;
					// filename=a.pdf gives "a.pdf".
					String[] contentDispositions = fileName.split("=");
					fileName = contentDispositions[1];
				}
				// The name is URL-decoded, then any query is cut off, then only the last path
				// segment is kept. For example "/x/%E6.pdf?v=2" becomes "<decoded>.pdf".
				fileName = URLDecoder.decode(fileName,"utf-8");
				if(fileName.indexOf("?") >= 0) fileName = fileName.substring(0,fileName.indexOf("?"));
				if(fileName.indexOf("/") >= 0) fileName = fileName.substring(fileName.lastIndexOf("/")+1);
				if(fileName.indexOf(".") >= 0){
					// An extension from a known Content-Type takes priority; otherwise everything
					// after the first dot is used, so "a.b.pdf" gives the extension "b.pdf".
					if(extension == null) extension = fileName.substring(fileName.indexOf(".")+1);
					fileName = fileName.substring(0,fileName.indexOf("."));
				}
				if(fileName.equals("")) fileName = "downloadFile";
	
				//拡張子が不正
				if(extension==null || getFileType(extension) == null){
					fileName = null;
				} else {
					fileName = fileName + "." + extension;
				}
			}

			StorageFile outFile;
			if(isOfflineMode==true) {
				DocumentFile storedFolder = DocumentFile.h(getApplicationContext(), Uri.parse(localHomePath));
				outFile = new StorageFile((String)null, storedFolder.k().toString(), getApplicationContext());
			} else {
				outFile = new StorageFile(localHomePath,null,getApplicationContext());
			}

			if(fileName != null){
				if (progressDialog != null){
					int length = urlConnection.getContentLength();
					// A server that sends no Content-Length makes the dialog indeterminate instead
					// of showing a maximum of -1.
					if (length < 0){
						progressDialog.setIndeterminate(true);
					}else {
						progressDialog.setMax(length);
					}
				}
				// The name is made unique inside the target folder so an existing file is not
				// overwritten.
				fileName = outFile.uniqueName(fileName);
				InputStream is = urlConnection.getInputStream();
				int    resultType = outFile.writeStream(fileName,is,progressDialog,true);
				// A writeStream result of 1 registers the file and returns its book id, -1 returns
				// an empty string, and any other result or an exception returns null.
				if(resultType == 1){
					bookId = insertBookFromFile("root","/",outFile.getChild(fileName));
				} else if(resultType == -1){
					bookId = "";
				}
			}
		} catch ( Exception e ) {
			bookId = null;
		} finally {
			if (urlConnection != null) {
			  urlConnection.disconnect();
			}
		}
		return bookId;
	}


	public void resolveDocumentPaths(DocumentItem book) {
		if(book == null) return;

		if(book.isLocal==1){
			//ストレージ
			if(isOfflineMode){
				String filePath = book.folderPath + book.fileName ;
				if(book.isFolder==0) {
					filePath = filePath + "." + book.extension;
				}
				try {
					// URLEncoder encodes spaces as "+", so they are changed to "%20" to make a
					// valid URI path after the tree URI.
					filePath = URLEncoder.encode(filePath, "UTF-8");
					filePath = filePath.replace("+", "%20");
					book.searchKey = DocumentFile.h(this, Uri.parse(localHomePath)).k().toString() + filePath;
					book.pathSeparator = StorageFile.resolvePath(Uri.parse(localHomePath), getApplicationContext());
				} catch (Exception e) {
					book.searchKey = null;
					book.pathSeparator = null;
				}
				// If resolving the path fails, pathSeparator becomes an empty string rather than
				// null.
				if(book.pathSeparator == null){
					book.pathSeparator = "";
				} else {
					// An empty folderPath means the root, so only "/" is added; otherwise
					// folderPath is expected to supply its own separators.
					if (!book.folderPath.equals("")) {
						book.pathSeparator = book.pathSeparator + book.folderPath;
					} else {
						book.pathSeparator = book.pathSeparator + "/";
					}
				}
			} else {
				if (!book.folderPath.equals("")) {
					book.pathSeparator = localHomePath + book.folderPath ;
				} else {
					book.pathSeparator = localHomePath + "/";
				}
			}
		}else{
			//アプリ内領域
			book.pathSeparator	= dataPath + "/.files/";
		}

		//アプリ内領域
		book.tag	  = dataPath + "/.data/" + book.bookId;
		book.label		  = bookCacheDir;
	}
}
