package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.AppPreferences;
import app.document.StorageFile;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class AppGlobal extends Application {

	public int apiVersion = 9;
	public String versionInfo = "SB 2.91.0 / Android " + android.os.Build.VERSION.RELEASE;

	private Handler handler = new Handler();

	public boolean autoSync = true;
	public int currentPageIndex = -1;

	public String directoryId;
	public String currentHomeSeqId;

	public boolean externalStorageReady = false;
	public boolean isOfflineMode = false;
	public boolean isTrialMode = false;

	public ArrayList items = new ArrayList();

	//--- 表示系の共有データ ---
	public AccountRecord currentBook;
	public PageRenderer currentDocument = null;

	public AppPreferences prefs;

	public String serverUrl;
	public String userName;
	public String password;
	public String localHomePath;	//Documentフォルダ
	public String dataPath;		//データフォルダ
	public String bookCacheDir;	//書籍キャッシュフォルダ
	public String accountKey;
	public String databaseName;	//データベース名
	public int shelfId;		//書庫ID
	public int currentSection;
	public int fontSizeLevel;

	public boolean isRunning = false;

//-- Private Fields ---------------------------------------------------------------------------------------------------------------------------------------------------------

	private Runnable pendingRunnable;

//-- Functions ---------------------------------------------------------------------------------------------------------------------------------------------------------

	private void openNotificationSettings(Activity activity) {
		Intent intent;
		if(Build.VERSION.SDK_INT >= 26) {
			intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
		} else {
			intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		}
		try {
			activity.startActivity(intent);
		} catch(Exception e) {
			LogUtil.d("Push",
					"\u901a\u77e5\u306e\u8a2d\u5b9a\u753b\u9762\u3092\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f\uff1a"
					+ e.getLocalizedMessage());
		}
	}

	/** Copies a file; overwriteMode 1 replaces an existing target, 2 copies under a free name */
	public String copyFile(String sourcePath, String destPath, int overwriteMode) {
		File source = new File(sourcePath);
		File dest = new File(destPath);
		String resultPath = destPath;
		if(!source.exists()) return null;
		if(dest.exists()) {
			if(overwriteMode == 1) {
				if(!dest.delete()) return null;
			} else if(overwriteMode == 2) {
				StorageFile folder = new StorageFile(dest.getParentFile(), getApplicationContext());
				String name = folder.uniqueName(dest.getName());
				resultPath = dest.getParent() + "/" + name;
				dest = new File(resultPath);
			} else {
				return null;
			}
		}

		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			FileChannel inChannel = input.getChannel();
			FileChannel outChannel = output.getChannel();
			long size = inChannel.size();
			long transferred;
			for(long position = 0L; position < size; position += transferred) {
				transferred = inChannel.transferTo(position, size, outChannel);
				if(transferred == 0L) {
					throw new IOException();
				}
			}
			inChannel.close();
			outChannel.close();
		} catch(Exception e) {
			LogUtil.e(e.getLocalizedMessage());
			return null;
		} finally {
			try { input.close(); } catch(Exception e) {}
			try { output.close(); } catch(Exception e) {}
		}
		return resultPath;
	}

	/** Opens a link in the browser (openMode 1) or in a dialog with a WebView */
	public void openLink(Activity activity, String url, int openMode, int linkMode) {
		if(url == null || openUrlInBrowser(activity, url)) return;

		if(openMode == 1) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
			} catch(ActivityNotFoundException e) {
				showToast(getString(2131558596));
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = LayoutInflater.from(activity).inflate(2131427436, new RelativeLayout(activity), false);
		final WebView webView = (WebView)view.findViewById(2131231460);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final View progress = view.findViewById(2131231186);
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
				webView.getSettings().setSupportMultipleWindows(false);
				webView.getSettings().setTextZoom(100);
				webView.loadUrl(url);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView page, String pageUrl) {
				super.onPageFinished(page, pageUrl);
				progress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageStarted(WebView page, String pageUrl, Bitmap favicon) {
				super.onPageStarted(page, pageUrl, favicon);
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView page, int errorCode, String description, String failingUrl) {
				progress.setVisibility(View.INVISIBLE);
				showToast(description);
			}

			@Override
			public void onReceivedSslError(WebView page, SslErrorHandler sslHandler, SslError error) {
				showToast("SSL Certificate is not from a trusted authority.");
				sslHandler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView page, String pageUrl) {
				if(page.getHitTestResult() == null) {
					return false;
				}
				// links tapped by the user go to the browser
				if(page.getHitTestResult().getType() > 0 && linkMode == 1) {
					openLink(activity, pageUrl, 1, 1);
					return true;
				}
				return false;
			}
		});
		builder.setView(view);
		builder.setPositiveButton(2131558508, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				openLink(activity, webView.getUrl(), 1, 1);
			}
		});
		builder.setNegativeButton(2131558472, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				webView.stopLoading();
				activity.unregisterForContextMenu(webView);
			}
		});
		builder.show();
	}

	public void loadDocument(Activity activity, String pathKey, int pageNumber, int defaultColumnCount, boolean isForceRead) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(getString(R.string.MSG_INDIRECT_DOWNLOAD));
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.show();

		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				DocumentItem document = (DocumentItem)message.obj;
				if(document != null) {
					document.lastReadPage = pageNumber;
					switch(getBookUpdateLevel(document)) {
					case 1:
						document.selected = Boolean.TRUE;
						break;
					case 2:
						if(prefs.columnCount != 1) {
							if(dialog.isShowing()) dialog.dismiss();

							document.selected = Boolean.FALSE;
							downloadPdf(activity, document, defaultColumnCount);

							return;
						}
						document.selected = Boolean.TRUE;
						break;
					case 3:
						document.selected = Boolean.FALSE;
						break;
					}
					AppGlobal.launchDocument(AppGlobal.this, activity, document, defaultColumnCount);
					if(dialog.isShowing()) dialog.dismiss();
				} else {
					if(dialog.isShowing()) dialog.dismiss();
					showToast(getString(R.string.MSG_BOOK_NOT_FOUND));
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				DocumentItem document = findBook(pathKey, isForceRead);

				Message m = Message.obtain();
				m.obj = document;
				handler.sendMessage(m);
			}
		}).start();
	}

	public String createUuid() {
		return UUID.randomUUID().toString();
	}

	/** PDF *****************************************************/
	public void downloadPdf(Activity activity, DocumentItem document, int defaultColumnCount) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(getString(R.string.MSG_DOWNLOADING));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setOwnerActivity(activity);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131558468),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.cancel();
				}
			});
		dialog.show();

		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if(dialog.isShowing()) dialog.dismiss();

				File file = new File(document.pathSeparator + document.fileName + "." + document.extension);

				if(file.exists()) {
					document.fileSize = file.length();
					resolveDocumentPaths(document);
					document.status = countMemoFiles(document.bookId);
					AppGlobal.launchDocument(AppGlobal.this, activity, document, defaultColumnCount);
					if(dialog.isShowing()) dialog.dismiss();
				} else if(message.arg1 == 0)
					showToast(getString(R.string.MSG_DOWNLOAD_ERROR_NOT_FOUND));
				else if(message.arg1 == -2)
					showToast(getString(R.string.MSG_DOWNLOAD_CANCELED));
			}
		};

		Runnable download = new Runnable() {
			public void run() {
				String buffer = null;
				try {
					buffer = requestWithRetry(serverUrl + "json/getPdfInfo.php?" + "usr=" + URLEncoder.encode(userName, "utf-8")
						+ "&psw=" + URLEncoder.encode(password, "utf-8") + "&gst=" + currentSection + "&api=" + apiVersion
						+ "&did=" + getDeviceIdForUrl(serverUrl)
						+ "&id=" + document.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8")
						+ "&sig=" + prefs.lastSearch + "&versionInfo=" + URLEncoder.encode(versionInfo, "utf-8")
						, 2);
				} catch(UnsupportedEncodingException e) {}

				Message result = new Message();
				result.arg1 = downloadFromJson(buffer, document, dialog);
				handler.sendMessage(result);
			}
		};
		new Thread(download).start();
	}

	/** Find, import & other *************************************************/
	public String importFileFromUri(Uri uri, String mime) {
		DocumentFile externalFolderUri = null;
		StorageFile inStore = null;
		if(uri == null) return null;
		if(isOfflineMode) {
			externalFolderUri = DocumentFile.h(getApplicationContext(), Uri.parse(localHomePath));
			inStore = new StorageFile((String)null, externalFolderUri.k().toString(), getApplicationContext());
		} else {
			inStore = new StorageFile(localHomePath, null, getApplicationContext());
		}
		StorageFile temp = new StorageFile(uri, mime, getApplicationContext());
		String ext = null;

		InputStream tempIn = null;
		try {
			tempIn = getContentResolver().openInputStream(uri);
		} catch(Exception e) {}

		if(tempIn == null)
			return null;

		if(mime != null) {
			if(mime.equals("application/pdf")) ext = "pdf";
			if(mime.equals("application/zip")) ext = "zip";
			if(mime.equals("application/x-cbz")) ext = "cbz";
			if(mime.equals("application/x-rar-compressed")) ext = "rar";
			if(mime.equals("application/x-cbr")) ext = "cbr";
		}
		String nameString = temp.getName();
		if(nameString == null) nameString = "content";
		String i = nameString.substring((nameString.lastIndexOf(".") + 1));
		// unknown extension: append one from the mime type
		if(getFileType(i) == null) {
			if(ext != null) {
				nameString += "." + ext;
			} else nameString = null;
		}

		if(nameString == null) return null;
		String exists = inStore.uniqueName(nameString);
		if(inStore.writeStream(exists, tempIn, null, true) == 1) {
			return insertBookFromFile("root", "/", inStore.getChild(exists));
		}
		return null;
	}

	public boolean openInNewTask(Activity activity, final String url) {
		return startAppForUri(activity, url, true);
	}

	public void resetShelfFiles(int delShelfId) {
		// switch to the shelf to delete
		final int curShelf = shelfId;
		selectBook(delShelfId);

		// delete cache files
		File c = new File(bookCacheDir);
		deleteRecursively(c);

		// delete data files
		File d = new File(dataPath);
		deleteRecursively(d);

		// restore current shelf
		selectBook(curShelf);
	}

	public boolean handleUri(Activity activity, String unescapedUrl, final Handler callback) {
		final Message msg = new Message();
		Uri receivedUri = Uri.parse(unescapedUrl);
		UriParams params = new UriParams(receivedUri);

		//URIパースに失敗した時
		if(params.server.equals(""))
			params = null;
		if(params == null) {
			callback.sendEmptyMessage(0);
			return openUrlInBrowser(activity, unescapedUrl);
		}

		DocumentDatabase collection = new DocumentDatabase(this, this.databaseName);
		boolean sameAccount = collection.findAccountId(params.server, params.user) == shelfId;

		if(sameAccount && !params.isRoot) {
			// open the book directly in the current shelf
			String target = params.fileName;
			if(!params.plainIdEnabled) {
				target = DocumentViewUtils.decryptAes(params.fileName);
			}
			final int page = params.pageNumber;
			final String search = params.searchWord;
			final String id = target;

			new Thread(new Runnable() {
				public void run() {
					DocumentItem document = findBook(id, false);

					if(document != null) {
						if(page > 0)
							document.lastReadPage = page;

						document.note = search;
					}

					msg.what = 1;
					msg.obj = document;

					callback.sendMessage(msg);
				}
			}).start();

		} else if(sameAccount && !params.noIndex && params.folder.equals("")) {
			msg.what = 0;
			callback.sendMessage(msg);

		} else {
			// another account or a folder: restart from the start screen
			msg.what = 2;
			callback.sendMessage(msg);

			Intent intent = new Intent(getApplicationContext(), AppStartActivity.class);
			intent.setData(receivedUri);

			int requestCode = 1000;

			intent.putExtra("fromAnotherTask", true);
			if(sameAccount && params.isRoot) {
				intent.putExtra("fromSameSummaryView", true);
			}

			if(params.isRoot) {
				requestCode = 2000;
			}
			activity.startActivityForResult(intent, requestCode);
			activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
		}
		collection.close();
		return true;
	}

	public void clearCoverCache() {
		File c = new File(bookCacheDir);
		deleteRecursively(c);

		File d = new File(dataPath);
		deleteFilesNotMatching(d, "cover.png");

		// recreate directories
		try { createDirectories(); } catch(IOException e) {}
	}

	public boolean startAppForUri(Activity activity, final String url, boolean newTask) {
		Uri receivedUri = Uri.parse(url);
		UriParams params = new UriParams(receivedUri);

		//URIパースに失敗した時
		if(params.server.equals(""))
			params = null;
		if(params == null) return false;

		Intent intent = new Intent(getApplicationContext(), AppStartActivity.class);
		intent.setData(receivedUri);
		intent.putExtra("fromAnotherTask", true);
		if(newTask) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		} else {
			intent.putExtra("openOnHome", true);
		}

		int requestCode = 1000;

		if(params.isRoot) {
			requestCode = 2000;
		}
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
		return true;
	}

	public void deleteDocument(DocumentItem document, String editString) {
		if(document.isFolder == 0) {
			if(shelfId == 0) {
				if(editString.equals("")) {
					StorageFile del = new StorageFile(document.pathSeparator + document.fileName + "." + document.extension, document.searchKey, getApplicationContext());
					del.delete();
				}
			} else {
				deleteCacheFilesWithPrefix(document.bookId);
				File del = new File(dataPath + "/" + ".files" + "/" + document.fileName + "." + document.extension);
				del.delete();
			}
		} else {
			DocumentDatabase collection = new DocumentDatabase(this, databaseName);
			ArrayList subDocuments = new ArrayList();
			Cursor cr = collection.getFolderCursor(shelfId, document.bookId);
			for(boolean hasRow = cr.moveToFirst(); hasRow; hasRow = cr.moveToNext()) {
				DocumentItem child = new DocumentItem(cr);
				resolveDocumentPaths(child);
				subDocuments.add(child);
			}
			cr.close();
			collection.close();

			for(Object child : subDocuments.toArray()) deleteDocument((DocumentItem)child, editString);

			if(shelfId == 0) {
				if(editString.equals(""))
				{
					StorageFile masterd = new StorageFile(document.pathSeparator + document.fileName, document.searchKey, getApplicationContext());
					masterd.delete();
				}
			}
		}
		deleteFilesNotMatching(new File(dataPath + "/" + ".data" + "/" + document.bookId), editString);
	}

	public void openBookOnline(Activity activity, DocumentItem document) {
		if(shelfId == 0) return;
		try {
			String myPass = currentBook.userPass;
			if(currentBook.sku.equals(prefs.prefsName))
				myPass = DocumentViewUtils.encryptAes("emergency");
			String url = currentBook.serverUrl + "?user=" + URLEncoder.encode(currentBook.userName, "utf-8") + "&pass=" + URLEncoder.encode(myPass, "utf-8") +
						 "&file=" + DocumentViewUtils.encryptAes(URLEncoder.encode(document.bookId, "utf-8")) + "&page=" + document.lastReadPage +
						 "&isguest=" + currentBook.guestFlag;
			openLink(activity, url, 1, 1);
		} catch(Exception e) {}
	}

	public void deleteRecursively(File file) {
		if(file.exists()) {
			if(file.isFile()) file.delete();
			if(file.isDirectory()) {
				File[] child = file.listFiles();
				for(int i = 0; i < child.length; i++)
					deleteRecursively(child[i]);
				file.delete();
			}
		}
	}
}
