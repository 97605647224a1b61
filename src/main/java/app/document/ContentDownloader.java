/*
 * Prepares a document's offline content on a background thread: the worker asks the server which
 * cached pieces are stale and deletes them. It then fetches the page-number text, link annotations
 * and outline, and after that the per-page texts, thumbnails and, for a selected item when
 * cacheVersion is nonzero, page images. Each server query builds a URL from app's credentials and
 * section, sends it with requestWithRetry, and reads a JSON reply whose "url" names a file, or
 * names page 1 from which a base URL is cut. Callers read status, progress and cancelled, which
 * the worker writes as it goes, and get handler messages as stages finish.
 */
package app.document;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.R;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

import org.json.JSONObject;

public class ContentDownloader {

	/**
	 * Checked between stages and before each page in the per-page loops; the worker also sets it
	 * itself when downloadFile returns -2, and start2 clears it.
	 */
	public boolean	cancelled;
	public int		status;		//1:処理中 0:成功 -1:エラー 2:終了(中断・リトライ上限)
	/**
	 * Percentage built up by the stages: normally texts add 30 and thumbs 70; with a nonzero
	 * cacheVersion and a selected item, texts add 10, thumbs 20 and images 70, so both paths reach
	 * 100.
	 */
	public float	progress;
	
	/**
	 * start2 does not reset this, so failures add up across runs until the third one turns status
	 * into 2.
	 */
	public	int				retryCount = 0;
	
	private AppGlobal app;
	
	public ContentDownloader(Context context) {
		
		// The context passed in must be the AppGlobal instance, or this cast throws
		// ClassCastException.
		app = (AppGlobal)context;
		
	}
	
	/**
	 * Sends the stored updateTimeStamp as cdt and deletes every piece the reply marks as changed;
	 * the later fetch stages skip files that already exist, so deleting them here is what forces a
	 * re-download. Returns false if the request yields null or any expected JSON key is missing,
	 * though timeStamp may already have been updated by then.
	 */
	private boolean fetchPartsUpdate(DocumentItem item) {
		
		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getPartsFilesUpdate.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&api=" + app.apiVersion + "&cdt=" + item.updateTimeStamp + "&id=" + item.bookId +
					"&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr = app.requestWithRetry(urlStr, 2);
			
		} catch (UnsupportedEncodingException e) {
		}

		// Also null when URL encoding threw, because the assignment never completed.
		if (urlStr == null) {
			return false;
		}

		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			item.updateTimeStamp = jsonObj.getLong("timeStamp");

			if (jsonObj.getInt("index") == 1) {
				File file = new File(item.tag + "/" + "index.xml");
				if (file.exists() == true) {
					file.delete();
				}
			}

			if (jsonObj.getInt("nombre") == 1) {
				File file = new File(item.tag + "/" + "nombre.txt");
				if (file.exists() == true) {
					file.delete();
				}
			}
			
			if (jsonObj.getInt("linkannot") == 1) {
				File file = new File(item.tag + "/" + "linkannot.txt");
				if (file.exists() == true) {
					file.delete();
				}
			}

			// Images sit in the shared bookCacheDir under a bookId prefix, while thumbnails and
			// texts live under item.tag.
			deleteFiles(app.bookCacheDir + "/" + item.bookId + "_", item.imageExtension, jsonObj.getString("image"));
			deleteFiles(item.tag + "/thumbs/", item.thumbExtension, jsonObj.getString("thumb"));
			deleteFiles(item.tag + "/text/", "txt", jsonObj.getString("text"));

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	//カンマ区切りで指定された番号のファイルを削除
	private void deleteFiles(String path, String ext, String files) {
		
		// An empty list means nothing to delete. For example, path ".../thumbs/", ext "jpg" and
		// files "3,12" remove 000003.jpg and 000012.jpg; a non-numeric entry throws
		// NumberFormatException, which makes fetchPartsUpdate return false.
		if (files.length() != 0) {
			String[] fileList = files.split(",", 0);
			for (int i=0; i<fileList.length; i++) {
				String file = path + String.format("%1$06d", Integer.parseInt(fileList[i])) + "." + ext;
				File f = new File(file);
				if (f.exists() == true) {
					f.delete();
				}
			}
		}
	}
		
	/**
	 * Returns 1 with no network call when the file exists, which is why fetchPartsUpdate must
	 * delete a stale copy first.
	 */
	private int fetchLinkAnnot(DocumentItem item) {  //0:ダウンロード失敗 1:ダウンロード済 2:ダウンロードした
		
		File file = new File(item.tag + "/" + "linkannot.txt");
		if (file.exists() == true) {
			return 1;
		}

		File targetDirectory = new File(item.tag); 
		targetDirectory.mkdirs();

		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getLinkAnnot.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&api=" + app.apiVersion + "&id=" + item.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr = app.requestWithRetry(urlStr, 2);

		} catch (UnsupportedEncodingException e) {
		}
		
		if (urlStr == null) {
			return 0;
		}
		
		String xmlUrl = null;
		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			xmlUrl = jsonObj.getString("url");
			xmlUrl += "?v=" + item.version;
			
		} catch (Exception e) {}

		if (xmlUrl == null){
			return 0;
		}
		
		// リンク注釈をダウンロード
		int result = app.downloadFile(xmlUrl, file.getPath(), null);
		if (result != 1) {
			return 0;
		}
		
		return 2;
	}

	// 画像をダウンロード.cancelチェック＆進捗の更新もする（全ページ分のセットアップ）
	private boolean fetchImages(DocumentItem item) {

		String xmlUrl = null;

		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getImageInfo.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&api=" + app.apiVersion + "&id=" + item.bookId + "&pg=" + 1 + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr += "&versionInfo=" + URLEncoder.encode(app.versionInfo, "utf-8");
			urlStr = app.requestWithRetry(urlStr, 2);

		} catch (UnsupportedEncodingException e) {}

		if (urlStr == null) {
			return false;
		}

		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			xmlUrl = jsonObj.getString("url");
		}
		catch (Exception e) {
		}
		
		String baseUrl = "";
		int retCount = 0;
		if (xmlUrl != null && xmlUrl.length()>10) {
			baseUrl = xmlUrl.substring(0, xmlUrl.length()-10);
			for (int i=1; i<=item.totalPage; i++) {
				if (cancelled) {
					break;
				}
				
				String fileName = app.bookCacheDir + "/" + item.bookId + "_" + String.format("%1$06d", i) + "." + item.imageExtension;
				
				File file = new File(fileName);
				if (file.exists() == true) {
					retCount++;
					// Pages already cached count too, so with 200 pages each one adds 0.35 whether
					// it was downloaded or found.
					progress += 70.0f / item.totalPage;
					continue;
				}
				else {
					int result = app.downloadFile(baseUrl + String.format("%1$06d", i) + "." + item.imageExtension + "?v=" + item.version, fileName, null);
					if (result == 1) {
						retCount++;
						progress += 70.0f / item.totalPage;
					}
					else if (result == -2) {
						cancelled = true;
						app.showToast(app.getString(R.string.notification_sd_full));
					}
				}
			}
		}
		// True only if every page is present; a cancel or any other download result leaves the
		// count short. With totalPage 0 the loop never runs and this returns true.
		if (retCount == item.totalPage) {
			return true;
		}
		return false;
	}
		
	/**
	 * Unlike the outline and link annotations, this always re-fetches: it deletes any existing
	 * copy and returns 2 once a URL was obtained, whatever downloadFile returns.
	 */
	private int fetchNombre(DocumentItem item) {  //0:ダウンロード失敗 2:ダウンロードした
		
		File file = new File(item.tag + "/" + "nombre.txt");
		
		File targetDirectory = new File(item.tag); 
		targetDirectory.mkdirs();

		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getNombre.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&api=" + app.apiVersion + "&id=" + item.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr = app.requestWithRetry(urlStr, 2);

		} catch (UnsupportedEncodingException e) {
		}
		
		if (urlStr == null) {
			return 0;
		}
		
		String txtUrl = null;
		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			txtUrl = jsonObj.getString("url");
			// The suffix is the current time, so it differs on every call rather than following
			// item.version.
			txtUrl += "?v=" + System.currentTimeMillis();
			
		} catch (Exception e) {}

		if (txtUrl == null){
			return 0;
		}
		
		file.delete();
		
		// ノンブルをダウンロード
		app.downloadFile(txtUrl, file.getPath(), null);
		return 2;
	}

	private int fetchOutline(DocumentItem item) {  //0:ダウンロード失敗 1:ダウンロード済 2:ダウンロードした
		
		File file = new File(item.tag + "/" + "index.xml");
		if (file.exists() == true) {
			return 1;
		}
		
		File targetDirectory = new File(item.tag); 
		targetDirectory.mkdirs();

		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getOutline.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&api=" + app.apiVersion + "&id=" + item.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr = app.requestWithRetry(urlStr, 2);

		} catch (UnsupportedEncodingException e) {
		}
		
		if (urlStr == null) {
			return 0;
		}
		
		String xmlUrl = null;
		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			xmlUrl = jsonObj.getString("url");
			xmlUrl += "?v=" + item.version;
			
		} catch (Exception e) {}

		// This stage also honours cancellation before it starts the download.
		if (xmlUrl == null || cancelled){
			return 0;
		}
		
		// 目次をダウンロード
		int result = app.downloadFile(xmlUrl, file.getPath(), null);
		if (result != 1) {
			return 0;
		}
		return 2;
	}

	private boolean fetchTexts(DocumentItem item) {
		
		// This is the share of progress the stage contributes, 30 or 10, spread evenly across
		// pages.
		float bgColor = 30;
		if (app.cacheVersion != 0 && item.selected) {
			bgColor = 10;
		}
		
		File file = new File(item.tag + "/text");
		file.mkdirs();
			
		File[] files = file.listFiles();      
		if (files == null) return false;
		// Only the file count is compared, so a directory holding at least totalPage entries skips
		// the stage and credits its full share without checking which pages are there.
		if (files.length >= item.totalPage) {
			progress += bgColor;
			return true;
		}

		String xmlUrl = null;

		String urlStr = null;
		try {
			urlStr = app.serverUrl + "json/getTextInfo.php?usr=" + URLEncoder.encode(app.userName, "utf-8") + "&psw=" + URLEncoder.encode(app.password, "utf-8") +
					"&gst=" + app.currentSection + "&id=" + item.bookId + "&pg=" + 1 + "&api=" + app.apiVersion + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8");
			
			urlStr += "&sig=" + app.prefs.lastSearch;
			urlStr = app.requestWithRetry(urlStr, 2);

		} catch (UnsupportedEncodingException e) {}

		if (urlStr == null) {
			return false;
		}

		try {
			JSONObject jsonObj = new JSONObject(urlStr);
			xmlUrl = jsonObj.getString("url");
		}
		catch (Exception e) {
		}
		
		String baseUrl = "";
		int retCount = 0;
		if (xmlUrl != null && xmlUrl.length()>10) {
			baseUrl = xmlUrl.substring(0, xmlUrl.length()-10);
			for (int i=1; i<=item.totalPage; i++) {
				if(cancelled) {
					break;
				}

				String fileName = item.tag + "/text/" + String.format("%1$06d", i) + ".txt";
				
				File file2 = new File(fileName);
				if (file2.exists() == true) {
					retCount++;
					progress += bgColor / item.totalPage;
					continue;
				}
				else {
					int result = app.downloadFile(baseUrl + String.format("%1$06d", i) + ".txt?v=" + item.version, fileName, null);
					if (result == 1) {
						retCount++;
						progress += bgColor / item.totalPage;
					}
					else if (result == -2) {
						cancelled = true;
						app.showToast(app.getString(R.string.notification_sd_full));
					}
				}
			}
		}
		if (retCount == item.totalPage) {
			return true;
		}
		return false;
	}
	
	private boolean fetchThumbs(DocumentItem item) {

		float bgColor = 70;
		if (app.cacheVersion != 0 && item.selected) {
			bgColor = 20;
		}
		
		File file = new File(item.tag + "/thumbs");
		file.mkdirs();
			
		File[] files = file.listFiles();      
		if (files == null) return false;
		// Skipping here needs totalPage+1 entries, one more than the text stage requires.
		if (files.length >= item.totalPage+1) {
			progress += bgColor;
			return true;
		}
		
		// No server query here: sourceName itself is the base URL, and when it is null or empty
		// nothing is downloaded, so the stage returns false unless totalPage is 0.
		String baseUrl = item.sourceName;

		String fileName;

		int retCount = 0;
		if (baseUrl != null && !baseUrl.equals("")) {
			for (int i=1; i<=item.totalPage; i++) {
				if(cancelled) {
					break;
				}
				
				fileName = item.tag + "/thumbs/" + String.format("%1$06d", i) + "." + item.thumbExtension;
				String finalFileName = fileName;
				
				File file2 = new File(finalFileName);
				if (file2.exists() == true) {
					retCount++;
					progress += bgColor / item.totalPage;
					continue;
				}
				else {
					int result = app.downloadFile(baseUrl + String.format("%1$06d", i) + "." + item.thumbExtension + "?v=" + item.version, finalFileName, null);
					if (result == 1) {
						retCount++;
						progress += bgColor / item.totalPage;
					}
					else if (result == -2) {
						cancelled = true;
						app.showToast(app.getString(R.string.notification_sd_full));
					}
				}
			}
		}
		if (retCount == item.totalPage) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resets progress, cancelled and status to 1 on the caller's thread, then runs the stages on a
	 * new thread and returns at once; callers poll status, where 1 means running, 0 success, -1
	 * error and 2 finished by cancel or retry limit.
	 */
	public void start2(DocumentItem item, Handler calledHandler) {
		
		final	DocumentItem  		item2 = item;
		final	Handler				handler = calledHandler;
		
		progress = 0.0f;
		cancelled = false;
		status = 1;
		
		File file = new File(item.tag + "/thumbs");
		if (file.exists() == false) {
			file.mkdirs();
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
							
				if (fetchPartsUpdate(item2) == false) {
					status = -1;
					
					// A failed parts update skips every other stage for this run.
					if (++retryCount >= 3) {
						status = 2;
					}
					
				} else {
					
					// arg1 100 means the parts update succeeded; 110, 120 and 130 are sent only
					// when that stage actually downloaded (returned 2), not when its file already
					// existed.
					Message msg = new Message();
					msg.arg1 = 100;
					handler.sendMessage(msg);

					if (fetchNombre(item2) == 2) {
						msg = new Message();
						msg.arg1 = 110;
						handler.sendMessage(msg);
					}
					
					if (fetchLinkAnnot(item2) == 2) {
						msg = new Message();
						msg.arg1 = 120;
						handler.sendMessage(msg);
					}
					
					if (fetchOutline(item2) == 2) {
						msg = new Message();
						msg.arg1 = 130;
						handler.sendMessage(msg);
					}
					
					// Only texts, thumbnails and images feed the result; failures in the
					// page-number, link annotation or outline stages never change status.
					boolean requiredRet = true;
					
					if (cancelled == false) {
						requiredRet = fetchTexts(item2);
					}
					
					// 失敗していても残りの取得は続ける
					if (cancelled == false) {
						requiredRet &= fetchThumbs(item2);
					}
					
					
					
					if ((app.cacheVersion != 0 && item2.selected) && cancelled == false) {
						requiredRet &= fetchImages(item2);
					}
					
					
					// Cancellation takes priority over failure and ends with status 2, with no
					// increase to retryCount.
					if (cancelled) {
						status = 2;
					} else {
						status = requiredRet ? 0 : -1;
					}
					
					// For example, with retryCount at 2 from earlier runs, one more failure raises
					// it to 3 and the status becomes 2 instead of -1.
					if (status == -1 && ++retryCount >= 3) {
						status = 2;
					}
				}
				
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	

}
