/*
 * Provides pages, sizes, link annotations, text and an outline index from a PDF Document.
 * openDocument must succeed first, because it sets docInfo and the page-size cache that the other
 * methods read. It opens a local path, a readable resolved storage path, a SAF stream or a cache
 * copy, trying an empty password before the stored one. After opening, every access to document is
 * synchronized on it. writeIndexFile walks the outline recursively into a plist-style XML file,
 * and close releases the document and deletes any cache copy.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import app.document.StorageFile;
import util.StreamUtil;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.util.SafPDFFileStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfDocumentProvider extends PageRenderer
{
  private Document document;

  private int pageIndex;
  /**
   * Set only when the file was copied to cache, so close deletes only that copy.
   */
  private String tempFilePath=null;
  /**
   * When openSaf succeeds, path stays null and the document is opened from this stream instead.
   */
  private SafPDFFileStream safStream;
  
  public PdfDocumentProvider(){
	  document  = new Document();
  }
  /**
   * Each call writes one Kids array and follows node.c() until null, writing a dict for each node.
   * When node.a() is non-null, the call recurses one depth deeper inside the current dict before
   * closing it.
   */
  private void writeOutlineNodes(Document.a_2 node, int depth, OutputStream outStream) throws IOException
  {
    // depth + 1 tabs of indentation: depth 0 uses one tab and depth 2 uses three, with dict
    // contents one or two tabs further in.
    String tabs = "\t";
    for (int i = 0; i < depth; i++) {
      tabs = tabs + "\t";
    }

    writeLine(outStream, tabs + "<key>Kids</key>");
    writeLine(outStream, tabs + "<array>");
    for (; node != null; node = node.c()) {
      String title = escapeXml(node.d());
      int page = node.b() + 1;

      writeLine(outStream, tabs + "\t<dict>");
      writeLine(outStream, tabs + "\t\t<key>depth</key>");
      writeLine(outStream, tabs + "\t\t<integer>" + depth + "</integer>");
      writeLine(outStream, tabs + "\t\t<key>pageNumber</key>");
      writeLine(outStream, tabs + "\t\t<integer>" + page + "</integer>");
      writeLine(outStream, tabs + "\t\t<key>title</key>");
      writeLine(outStream, tabs + "\t\t<string>" + title + "</string>");

      Document.a_2 child = node.a();
      if (child != null) {
        writeOutlineNodes(child, depth + 1, outStream);
      }
      writeLine(outStream, tabs + "\t</dict>");
    }

    writeLine(outStream, tabs + "</array>");
  }
 
  private String copyToCache(Context context,Uri targetUri,String fileExtention,long fileSize) {
  	String cachePath;
  	String filePath;

  	cachePath = context.getCacheDir().getPath() + "/";
  	// The internal cache is used unless its free space is under 110% of the file size, so a 100 MB
  	// file needs 110 MB. Otherwise the external cache is used, and null is returned if there is
  	// none.
  	if(!(this.availableBytes(cachePath) < fileSize*1.1)){
  		//内部ストレージ
  		filePath = cachePath;
  	}else {
  		//外部ストレージ
  		File externalCacheDir = context.getExternalCacheDir();
  		if(externalCacheDir == null) {
  			//TODO:エラー表示を行うべき
  			return null;
  		}
  		filePath = externalCacheDir.getPath()+"/" ;
  	}
  	try {
      	// The name passed in is appended to the chosen directory, and any exception during the
      	// copy returns null.
      	File outFile = new File(filePath + fileExtention);

      	InputStream inputStream = context.getContentResolver().openInputStream(targetUri);
      	OutputStream outputStream = new FileOutputStream(outFile);
      	StreamUtil.copy(inputStream, outputStream);
      	if(outFile.exists()) {
      		return outFile.getAbsolutePath();
      	}
      }catch (Exception e) {
  		
  	}
  	return null;
   }
 
  private void writeLine(OutputStream outStream, String text)
    throws IOException
  {
    // Uses the platform default charset (UTF-8 on Android); escapeXml already turns characters
    // above '~' into numeric references.
    outStream.write((text + "\n").getBytes());
  }

  private String escapeXml(String text)
  {
    StringBuilder ssb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c)
      {
      case '"':
        ssb.append("&quot;");
        break;
      case '\'':
        ssb.append("&apos;");
        break;
      case '<':
        ssb.append("&lt;");
        break;
      case '>':
        ssb.append("&gt;");
        break;
      case '&':
        ssb.append("&amp;");
        break;
      default:
        // Characters above '~' become decimal references, so 'é' (233) becomes "&#233;"; all other
        // characters pass through unchanged.
        if (c > '~')
          ssb.append("&#" + (int)c + ";");
        else
          ssb.append(c);
      }
    }
    return ssb.toString();
  }

  @Override
  public void close()
  {
    if (document.k())
      document.e();
    if(tempFilePath !=null) {
       File tempFile = new File(this.tempFilePath);
       tempFile.delete();
     }
  }

  @Override
  public int openDocument(Context context, DocumentItem openInfo){
    // Return codes: -1 when document.k() is already true, 0 on success, 1 on access, copy or open
    // failure, and 2 when both password attempts fail.
    if (document.k()) {
      return -1;
    }
    String path = null; //uriから作るパス
    if(openInfo.searchKey != null) {
    	  LogUtil.logDebug("DocFILE OPEN");
    	  // On API 22 and below, a direct path is built from the resolved storage root, folder,
    	  // file name and extension, and kept only if it can be read.
    	  if(Build.VERSION.SDK_INT <= 22) {
    	 	path = StorageFile.resolvePath(Uri.parse(openInfo.searchKey),context)
    	 			+ openInfo.folderPath + openInfo.fileName  + "." + openInfo.extension;
  		  	File targetfile = new File(path);
  		  	if(!targetfile.canRead()) {
  		  		path = null;
  		  	}
  	  	}
    	  // path is null here on newer APIs or when the direct file cannot be read; then SAF is
    	  // tried, and if that fails the file is copied to cache as bookId.extension.
    	  if((path == null)){
    	     	//SAFで開けない場合は、一度キャッシュにコピー
    		safStream = new SafPDFFileStream();
    		if (!safStream.openSaf(Uri.parse(openInfo.searchKey), context)){
    			LogUtil.logDebug("DocFILE COPY");
    			path = openInfo.bookId + "." + openInfo.extension;
    			path = copyToCache(context,Uri.parse(openInfo.searchKey),path,openInfo.fileSize);
    			tempFilePath =path;
    			if(path == null) {
    				return 1;
    			}
    		}
    	  } 
     }else {
    	   //ローカル
    	 path = openInfo.directoryPath + openInfo.fileName + "." + openInfo.extension;
      }
    cancelled = false;
    // this.path is the inherited field, not the local path variable of the same name.
    Global.a((Activity)context, this.path + "/cmaps", this.path + "/umaps", this.path + "/");
    if (path == null) {
      // Short-circuit evaluation tries the decrypted stored password only after the empty password
      // returns -1.
      if ((document.m(safStream, "") == -1) && 
          (document.m(safStream, DocumentViewUtils.decryptAes(openInfo.password)) == -1)) {
    	close();
        return 2;
      }
    }else {
      if ((document.l(path, "") == -1) && 
          (document.l(path, DocumentViewUtils.decryptAes(openInfo.password)) == -1)) {
    	  close();
        return 2;
      }
    }

    if (!document.k()) {
      close();
      return 1;
    }

    docInfo = openInfo;
    docInfo.totalPage = document.h();

    // The list is filled with nulls so getPageSize can set entries by index; set on an empty list
    // would throw IndexOutOfBoundsException.
    pageSizes = new ArrayList();
    for (int i = 0; i < docInfo.totalPage; i++)
      pageSizes.add(i, null);

    return 0;
  }

  @Override
  public boolean writeIndexFile() {
	// Writes the outline to tag/index.xml; it returns false if cancelled or if the file already
	// exists, and true only when writing completes.
	if(cancelled) {
	    return false;
	}
	LogUtil.logDebug("index start");
	boolean valid = false;
	OutputStream outStream = null;
	String path = docInfo.tag + "/index.xml";
	File indexFile = new File(path);
	// An existing index is left untouched and false is returned.
	if (indexFile.exists()) {
	    return false;
	}
    try {
        outStream = new FileOutputStream(indexFile);
        writeLine(outStream, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writeLine(outStream, "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        writeLine(outStream, "<plist version=\"1.0\">");
        synchronized (document){
          Document.a_2 node = document.f();
          if (node != null){
            pageIndex = 0;
            writeOutlineNodes(node, 0, outStream);
          }
          else{
            // An empty outline still writes a Kids key with an empty array, keeping the same shape
            // for readers.
            writeLine(outStream, "<key>Kids</key>");
            writeLine(outStream, "<array>");
            writeLine(outStream, "</array>");
          }
        }
        writeLine(outStream, "</plist>");
        outStream.flush();
        outStream.close();
        valid = true;
        LogUtil.logDebug("index end");
    } catch (Exception e) {
        // The partial file is closed and deleted, so a later call does not find it and skip
        // writing.
        if(outStream !=null) {
        	try{
        		outStream.flush();
        		outStream.close();
        	}catch (Exception ignored) {}
        }
    	indexFile.delete();
        LogUtil.logError(e.getLocalizedMessage());
  	}
	return valid;
  }
  
  @Override
  public ArrayList loadBookmarks(int pageNumber){
    // pageNumber is 1-based; the size is fetched before the lock, because getPageSize takes its
    // own.
    PointF pageSize = getPageSize(pageNumber);
    ArrayList links;
    synchronized (document){
      Page pdfPage = document.g(pageNumber - 1);
      pdfPage.j();
      int i = pdfPage.g();
      links = new ArrayList();
      for (int j = 0; j < i; j++) {
        Page.a_2 annot = pdfPage.f(j);
        // Only annotations whose c() equals 2 are kept. Their target is a() + 1, and any value
        // outside 1..totalPage becomes -1.
        if (annot.c() == 2) {
          String label = annot.d();
          if (label == null) {label = "";}
          int pageCount = annot.a() + 1;
          if ((pageCount <= 0) || (pageCount > docInfo.totalPage)){ pageCount = -1;}
          float[] rect = annot.b();
          // Annotations with zero or inverted width or height are skipped, as are those with
          // neither a target page nor a label.
          if (!(rect[2] - rect[0] > 0.0f) || !(rect[3] - rect[1] > 0.0f)) {continue;} //ゼロサイズ除外
          if ((pageCount <= 0) && (label.equals(""))) {continue;} //ページ・ラベル共に無しは除外
          PageMetadata page = new PageMetadata();
          page.pageNumber = pageNumber;
          // Coordinates are scaled to 0–10000 by the longer side, with y flipped from page height.
          // Example: for a 600x800 page, x = 60 gives 750 and y = 700 gives 10000 × 100/800 =
          // 1250. The flip makes rect[1] the bottom, so rect[3] becomes the top of the Rect.
          float max = (pageSize.x > pageSize.y) ? pageSize.x : pageSize.y;
          // 0 ~ 10000 に正規化
          rect[0] = ((10000*rect[0])/max);
          rect[1] = 10000 * (pageSize.y - rect[1]) / max;
          rect[2] = 10000*rect[2]/max;
          rect[3] = 10000 * (pageSize.y - rect[3]) / max;
          page.bounds = new Rect((int)rect[0],(int)rect[3],(int)rect[2],(int)rect[1]);
          page.pageCount = pageCount;
          page.label = label;
          links.add(page);
        }
      }
      pdfPage.e();
    }
    return links;
  }

  @Override
  public Bitmap renderPage(int page, float width, float height, RectF region, boolean forBookmark)
  {
    if (cancelled) {
      return null;
    }

    PointF pageSize = getPageSize(page);
    float pageWidth = pageSize.x;
    float pageHeight = pageSize.y;
    float boxWidth;
    float boxHeight;
    float fitScale;
    float fitLeft;
    float fitTop;
    if (forBookmark)
    {
      boxWidth = pageWidth;
      boxHeight = pageHeight;
      fitScale = 1.0F;
      fitLeft = 0.0F;
      fitTop = 0.0F;
    }
    else
    {
      // The box is the size of the page numbered getSpreadCount(). Example: a 600x800 page in a
      // 1200x800 box gets fitScale 1 and fitLeft 300.
      PointF spreadSize = getPageSize(getSpreadCount());
      boxWidth = spreadSize.x;
      boxHeight = spreadSize.y;
      // Unless forBookmark is set, the page is fitted into the spread-sized box, keeping its
      // aspect ratio and centring it along the slack axis.
      if (pageWidth / pageHeight > boxWidth / boxHeight)
      {
        fitScale = boxWidth / pageWidth;
        fitTop = (boxHeight - pageHeight * fitScale) / 2.0F;
        fitLeft = 0.0F;
      }
      else
      {
        fitScale = boxHeight / pageHeight;
        fitLeft = (boxWidth - pageWidth * fitScale) / 2.0F;
        fitTop = 0.0F;
      }
    }
    if (region == null) {
      region = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    }
    // region fractions from 0 to 1 select a slice of the box; a null region means the whole box.
    float sliceLeft = boxWidth * region.left;
    float sliceTop = boxHeight * region.top;
    float sliceRight = region.right * boxWidth;
    float sliceBottom = region.bottom * boxHeight;
    float sliceWidth = sliceRight - sliceLeft;
    float sliceHeight = sliceBottom - sliceTop;
    float scale;
    // Picks the scale that fits the requested rectangle inside width x height while
    // keeping its aspect ratio.
    if (sliceWidth / sliceHeight > width / height)
      scale = width / sliceWidth;
    else
      scale = height / sliceHeight;
    // Example: a 1200x800 slice requested at 600x600 gives a scale of 0.5 and a 600x400 bitmap.
    int i = (int)(sliceWidth * scale);
    int j = (int)(sliceHeight * scale);
    Bitmap bitmap;
    try
    {
      // ARGB_8888 takes 4 bytes per pixel; on OutOfMemoryError null is returned instead of a
      // smaller bitmap.
      bitmap = Bitmap.createBitmap(i, j, android.graphics.Bitmap.Config.ARGB_8888);
    }
    catch (OutOfMemoryError e)
    {
      LogUtil.logErrorWithTag("OutOfMemoryError","getPageImageInSize:createBitmap");
      return null;
    }
    Canvas canvas = new Canvas(bitmap);
    drawTiledBackground(canvas, bitmap.getWidth(), bitmap.getHeight(), scale, sliceLeft, sliceTop, boxWidth, boxHeight, forBookmark);
    float pageScale = fitScale * scale;
    // The page's offset in the bitmap is its fitted position minus the slice origin, times the
    // scale.
    float pageLeft = (fitLeft - sliceLeft) * scale;
    float pageTop = (fitTop - sliceTop) * scale;

    Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    // A white rectangle is painted under the page's area first, so unpainted parts of the page
    // show white.
    canvas.drawRect(pageLeft, pageTop, pageLeft + pageWidth * pageScale, pageTop + pageHeight * pageScale, paint);

    synchronized (document)
    {
      Page pdfPage = document.g(page - 1);
      // The y scale is negated and the y offset set to the page's scaled bottom edge, matching the
      // bottom-up y that loadBookmarks flips.
      Matrix matrix = new Matrix(pageScale, -pageScale, pageLeft, getPageSize(page).y * pageScale + pageTop);
      boolean rendered = pdfPage.k(bitmap, matrix);
      matrix.a();
      if (rendered)
        pdfPage.e();
    }
    return bitmap;
  }

  @Override
  public PointF getPageSize(int page)
  {
    // page is 1-based; sizes are cached on first use.
    if (pageSizes.get(page - 1) == null)
      synchronized (document) {
        // Stored as a PointF whose x and y callers read as width and height; the cache is filled
        // only on the first request for each page.
        pageSizes.set(page - 1, new PointF(document.j(page - 1), document.i(page - 1)));
      }
    return (PointF)pageSizes.get(page - 1);
  }

  @Override
  public String getPageText(int page){
    if (cancelled) {
      return null;
    }
    synchronized (document) {
      Page pdfPage = document.g(page - 1);
      pdfPage.j();
      // Requests the range from 0 to one less than pdfPage.h(), between pdfPage.j() and
      // pdfPage.e().
      String text = pdfPage.i(0, -1 + pdfPage.h());
      pdfPage.e();
      return text;
    }
  }
}
