/*
 * Downloads a missing page thumbnail on a worker thread into the cache's thumbs folder, then hands
 * the decoded bitmap to the UI handler through ThumbnailSetter. The URL is the current book's data
 * URL, fileCode, /thumb/ and the six-digit page, plus a v= query with the message sequence. The
 * file is saved as fileCode_page.jpg, e.g. page 12 of ABC as ABC_000012.jpg. Nothing is posted
 * when the path leaves the folder, no file exists after the download, or decoding fails.
 */
package jp.co.renvevo.SideBooks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;

class ThumbnailLoader implements Runnable {
  final MeetingSyncManager.MeetingMessage message;
  final Handler handler;
  final ImageView view;
  final MeetingSyncManager manager;
  ThumbnailLoader(MeetingSyncManager manager, MeetingSyncManager.MeetingMessage message, Handler handler, ImageView view){
    this.manager = manager;
    this.message = message;
    this.handler = handler;
    this.view = view;
  }

  @Override
  public void run() {
    Bitmap bm = null;
    // DL path
    String thumbUrl = manager.app.currentBook.bookDataUrl+message.fileCode+"/thumb/";

    // 保存先フォルダを作っておく
    File thumbDir = new File(manager.app.bookCacheDir + "/thumbs/");
    thumbDir.mkdirs();
    // 保存先Path
    String thumbPath = manager.app.bookCacheDir + "/thumbs/" + message.fileCode + "_" + String.format("%1$06d",message.filePage) + ".jpg";
    // A fileCode containing path segments could resolve outside the thumbs folder; such a message
    // gets no download and no thumbnail.
    if(!isInsideDir(thumbDir, new File(thumbPath))) return;
    
    String fileNameEnc = String.format("%1$06d",message.filePage);
    
    // DL
    manager.app.downloadFile(thumbUrl+fileNameEnc+".jpg?v="+message.messageSeq, thumbPath,null);
    
    // インメモリでビットマップ作成
    if(new File(thumbPath).exists()){ // DLファイルが存在したら
      File tf = new File(thumbPath);                                               //読み込み先ファイルのフル・パスを保持
      try{
        bm = BitmapFactory.decodeStream(new FileInputStream(tf));
      }catch(Exception ex){
        LogUtil.logError(ex.getLocalizedMessage()); 
      }
      
      // サムネイル表示用ハンドラ起動してUIいじる
      if(bm!=null) handler.post(new ThumbnailSetter(this, bm));
    }
  }

  /**
   * Compares canonical paths, so ".." segments and links are resolved first. The separator is
   * appended so that a sibling such as thumbsX does not pass as inside thumbs, and an IOException
   * counts as outside.
   */
  private static boolean isInsideDir(File dir, File file){
    try{
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }catch(IOException ex){
      return false;
    }
  }
}
