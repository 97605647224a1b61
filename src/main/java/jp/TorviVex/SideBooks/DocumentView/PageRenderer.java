/*
 * Shared base for document page renderers. createRenderer picks a subclass from the folder flag
 * and the file extension. openDocument loads the file into one static Document that every instance
 * shares, records the page count and sets up a lazy per-page size cache. setPageView must be
 * called before the image methods, which read view size, layout and overlays from the controller.
 * Those methods build single pages or two-page spreads by calling renderPage, which returns null
 * in this class. downloadPage fetches page or thumbnail images over HTTP into the data directory.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.StatFs;
import android.text.SpannableString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import radaee.pdf.Document;
import radaee.pdf.Global;
import radaee.pdf.Page;

public class PageRenderer
{	
	/**
	 * Plain holder with an empty name, zero size, not visible and no entries by default.
	 */
	public static class PageSpec
	{
		public String name;
		public int width;
		public int height;
		public boolean visible;
		public ArrayList entries;
		public PageSpec()
		{
			name = "";
			width = 0;
			height = 0;
			visible = false;
			entries = null;
		}
	}
	
	/**
	 * Plain holder for a labelled text entry; text is left null until it is assigned.
	 */
	public static class TextLabel
	{
		public String title;
		public String subtitle;
		public SpannableString text;
		public int level;
		public TextLabel()
		{
			title = "";
			subtitle = "";
			level = 0;
		}
	}
	
	/**
	 * Set only when openDocument succeeds; most methods below read totalPage and the margins from
	 * it, so they expect a successful open first.
	 */
	protected DocumentItem docInfo;
	/**
	 * Has one slot per page, indexed by page number minus one, and each slot stays null until
	 * getPageSize fills it.
	 */
	protected ArrayList pageSizes;
	protected Paint filterPaint;
	protected Paint bitmapPaint;
	protected Bitmap.Config pixelConfig;
	protected DocumentController pageView;
	/**
	 * Checked by downloadPage between buffer reads and by getPageImage before rendering, so
	 * setting it stops long work early.
	 */
	protected boolean cancelled = false;
	public ArrayList bookmarks = null;
	public int currentPage = 0;
	public ArrayList links = null;
	public int searchHit = 0;
	public String searchText = "";
	protected String path;
	
	/**
	 * filterPaint smooths scaled bitmaps, while bitmapPaint draws them unfiltered with dithering.
	 * Page buffers default to RGB_565.
	 */
	protected PageRenderer()
	{
		pageSizes = null;
		cancelled = false;
		filterPaint = new Paint();
		filterPaint.setFilterBitmap(true);
		filterPaint.setAntiAlias(false);
		filterPaint.setDither(false);
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setDither(true);
		pixelConfig = Bitmap.Config.RGB_565;
		
	}
	
	/**
	 * The folder flag wins over the extension. Extensions are matched case-insensitively, and an
	 * unsupported one returns null, which callers must handle.
	 */
	public static PageRenderer createRenderer(DocumentItem docInfo, int rotate)
	{
		if (docInfo.selected)
			return new FolderPageRenderer();
		else if (docInfo.extension.compareToIgnoreCase("pdf") == 0 ||
				docInfo.extension.compareToIgnoreCase("spdf") == 0)
		{
			// Every rotate value selects the PDF renderer.
			return new PdfDocumentProvider();
		}
		else if (docInfo.extension.compareToIgnoreCase("zip") == 0 ||
				docInfo.extension.compareToIgnoreCase("cbz") == 0)
		{
			return new ZipPageRenderer();
		}
		else if (docInfo.extension.compareToIgnoreCase("rar") == 0 ||
				docInfo.extension.compareToIgnoreCase("cbr") == 0)
		{
			return new DocumentFileRAR();
		}
		else
			return null;
	}

    /**
     * Static, so every renderer instance uses the same Document; getPageSize locks on it.
     */
    private static Document sharedDocument = new Document();

    /**
     * Acts on the static document, so it affects every renderer instance, not only this one.
     */
    public void close()
	{
        sharedDocument.a();
	}
	
	/**
	 * Returns -1 without touching anything when the shared document's e() already reports true, 1
	 * when it still reports false after both d calls, and 0 otherwise. Only the 0 path sets
	 * docInfo, totalPage and pageSizes. setPath must come first because this.path is passed to
	 * Global.a.
	 */
	public int openDocument(Context context, DocumentItem docInfo)
	{

        int ownership;

	    // a document is already open
		if (sharedDocument.e())
		{
			ownership = -1;
            return ownership;
		}

        // The path is built from directory, file name and extension with a '.' added, so
        // directoryPath must end with a separator.
        String fqPath = docInfo.directoryPath + docInfo.fileName + "." + docInfo.extension;

        cancelled = false;

        Global.b("");
        Global.a(this.path);
        sharedDocument.d(fqPath, "", "");
        sharedDocument.d(fqPath, "", DocumentViewUtils.decryptAes(docInfo.password));

        if (!sharedDocument.e())
			ownership = 1;						// document could not be opened
		else
		{
			ownership = 0;						// opened
			this.docInfo = docInfo;
			docInfo.totalPage = sharedDocument.c();					// set the page count
			pageSizes = new ArrayList();
			for (int page = 0; page < docInfo.totalPage; ++page)
				pageSizes.add(page, null);
		}
		
		return ownership;		
	}
	
	/**
	 * Free space is block size times available blocks.
	 */
	protected long availableBytes(String path)
	{
		StatFs stat = null;
		stat = new StatFs(path);
		return stat.getBlockSizeLong()* stat.getAvailableBlocksLong();
	}
	
	public boolean writeIndexFile()
	{
		return false;
	}

	/**
	 * Fills the canvas with a repeating pattern of light grey and white diagonal bands. The band
	 * width scales with zoom relative to the scale that fits one page into the view, so the
	 * pattern grows as the page is zoomed in. When blurred, the view is unset or the page size is
	 * zero, baseScale equals scale and the band width stays 80.
	 */
	protected void drawTiledBackground(Canvas canvas, int width, int height, float scale, float originX, float originY,
			float pageWidth, float pageHeight, boolean blurred)
	{
		float baseScale = scale;
		if (!blurred && pageView != null && pageWidth > 0 && pageHeight > 0)
			baseScale = Math.min(Math.max(1.0f, pageView.viewWidth/Math.max(1.0f, pageView.pagesPerScreen))/pageWidth,
				Math.max(1.0f, pageView.viewHeight)/pageHeight);

		// tile size follows the zoom relative to the fitted page scale
		int tileSize = Math.max(1, Math.round(Math.max(0.0001f, scale/Math.max(0.0001f, baseScale))*80.0f));
		int pattern = Math.max(2, tileSize*2);
		int[] pixels = new int[pattern*pattern];
		for (int y = 0; y < pattern; ++y)
		{
			for (int x = 0; x < pattern; ++x)
			{
				// Pixels where (x + y) mod pattern is below tileSize are grey, which gives
				// diagonal bands tileSize wide.
				boolean grid = (((x + y)%pattern < tileSize) ? true : false);
				pixels[y*pattern + x] = (grid ? Color.rgb(248, 248, 248) : Color.WHITE);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pattern, pattern, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, pattern, 0, 0, pattern, pattern);
		Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shaderPaint.setFilterBitmap(false);
		shaderPaint.setDither(false);
		shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT,
			Shader.TileMode.REPEAT));
		float offsetX = originX*scale;
		float offsetY = originY*scale;
		// Reduces the offset to the range 0 up to pattern so the pattern stays aligned with the
		// page origin. For example, originX 100 at scale 2 gives 200, which becomes 40 for a 160
		// pattern.
		offsetX -= pattern*(float)Math.floor(offsetX/(float)pattern);
		offsetY -= pattern*(float)Math.floor(offsetY/(float)pattern);
		canvas.save();
		canvas.translate(-offsetX, -offsetY);
		// The rectangle extends one pattern beyond every edge so the translated fill still covers
		// the whole canvas.
		canvas.drawRect(-pattern, -pattern, width + pattern, height + pattern, shaderPaint);
		canvas.restore();
	}

	/**
	 * Returns 1 on success, 0 when there is no source or on a plain failure, -1 when cancelled
	 * mid-transfer and -2 when under 10 MiB (10485760 bytes) is free before or after a failure.
	 * Data goes to a temp file first and is renamed into place only when complete.
	 */
	public int downloadPage(int pageNumber, int mode, long lastWriteTime)	//mode=0:Page,mode=1:Thumb
	{
		if (docInfo.sourcePath == null || docInfo.sourcePath.equals(""))
			return 0;
		
		long free = availableBytes(DocumentController.dataDirectory);
		if (free < 1024*1024*10)
			return -2;
		
		int result = 0;
		InputStream in = null;
		HttpURLConnection conn = null;
		File tmpfile = null;
		try
		{
			tmpfile = File.createTempFile("tempdDownload", null, new File(DocumentController.dataDirectory));
		}
		catch (IOException ex)
		{
			tmpfile = null;
		}
    	if (tmpfile != null)
    	{
    		try
    		{
    			URL url;
    			String fileUrl;
    			if (mode == 0)
    			{
    				// The page number is zero-padded to six digits, so 12 becomes "000012". The
    				// "?v=" suffix changes with lastWriteTime, so a newer file gets a different
    				// URL.
    				fileUrl = docInfo.sourcePath +
    						String.format("%1$06d", pageNumber) + "." + docInfo.imageExtension +
    						"?v=" + lastWriteTime;
    				url = new URL(fileUrl);
    			}
    			else
    			{
    				fileUrl = docInfo.sourceName +
    						String.format("%1$06d", pageNumber) + "." + docInfo.thumbExtension +
    						"?v=" + lastWriteTime;
    				url = new URL(fileUrl);
    			}
    			conn = (HttpURLConnection)url.openConnection();
    		    conn.setRequestMethod("GET");
    		    // Both connect and read time out after 2000 ms, and a timeout ends in the catch
    		    // below.
    		    conn.setConnectTimeout(2000);
    		    conn.setReadTimeout(2000);
    		    conn.connect();			 
                in = conn.getInputStream();
                BufferedInputStream rs = new BufferedInputStream(in, 10240);
                FileOutputStream fos = new FileOutputStream(tmpfile, false);
                BufferedOutputStream ws = new BufferedOutputStream(fos, 10240);
                int read;
                byte[] buf = new byte[10240];
                boolean aborted = false;
                while ((read = rs.read(buf)) != -1)
                {
                    // Cancellation is checked once per 10240-byte chunk, and a partial file is
                    // deleted rather than renamed.
                    if (cancelled)
                    {
                    	aborted = true;
                    	break;
                    }
                    ws.write(buf, 0, read);
                }
                ws.flush();
                ws.close();
                rs.close();
                if (aborted)
                {
                	result = -1;
                	tmpfile.delete();
                }
                else
                {
	                String filePath;
					if (mode == 0)
					{
						filePath = docInfo.label +
		                	"/" + docInfo.bookId +
		                	"_" + String.format("%1$06d", pageNumber) +
		                	"." + docInfo.imageExtension;
					}
					else
					{
						filePath = docInfo.tag +
		                	"/thumbs/" + String.format("%1$06d", pageNumber) +
		                	"." + docInfo.thumbExtension;						
					}
	                // Any existing file is removed first so the rename can put the new download in
	                // its place.
	                new File(filePath).delete();
					if (tmpfile.renameTo(new File(filePath)))
						result = 1;
					else
					{
						tmpfile.delete();
					}
                }
    		}
    		catch (Exception ex)
    		{
    			LogUtil.logError(ex.getLocalizedMessage());
    			// Space is checked again so a failure caused by a full disk reports -2 instead of
    			// 0.
    			if (availableBytes(DocumentController.dataDirectory) < 1024*1024*10)
    				result = -2;
    			tmpfile.delete();
    		}
    		finally
    		{
    			try
    			{
    				if (conn != null)
    					conn.disconnect();
    				if (in != null)
    					in.close();
    			}
    			catch (Exception ex)
    			{
    				LogUtil.logError(ex.getLocalizedMessage());
    			}
    		}
        }
    	return result;
	}
	
	/**
	 * Without a preset count, this is half the page count rounded down plus one; for example, 7
	 * pages give 3 + 1 = 4.
	 */
	public int getSpreadCount()
	{
		if (docInfo.baseSizeFilpg > 0)
			return docInfo.baseSizeFilpg;
		else
			return (int)Math.floor(docInfo.totalPage/2) + 1;
	}

	public ArrayList loadBookmarks(int documentPage)
	{
		return null;
	}

	/**
	 * Builds a full-view bitmap with one page or a two-page spread. Each page is given width
	 * viewWidth / pagesPerScreen, and any failed part makes the whole result null. Page overlays
	 * are always drawn, and annotations are drawn only when links is true.
	 */
	protected Bitmap loadPageImage(int index, Boolean links)
	{
		if ((int)pageView.viewWidth*(int)pageView.viewHeight <= 0)
			return null;
		int docPage = pageView.pageToIndex(index);
		float scale = pageView.viewWidth/pageView.pagesPerScreen;
		LogUtil.logDebugWithTag("DocImage", "LoadPage=" + docPage + " " + (int)pageView.viewWidth + ", " + (int)pageView.viewHeight);
		Bitmap buffer = null;
		try
		{
			buffer = Bitmap.createBitmap((int)pageView.viewWidth, (int)pageView.viewHeight, pixelConfig);
		}
		catch (OutOfMemoryError ex0)
		{
			LogUtil.logErrorWithTag("OutOfMemoryError", "getPageImage:createBitmap");			
			return null;
		}
		buffer.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(buffer);
		// In layoutMode 1 with two pages on screen the pair is swapped. For example, docPage 5
		// puts page 6 on the left and page 5 on the right.
		int leftPage = docPage + ((pageView.layoutMode == 1 && pageView.pagesPerScreen > 1) ? 1 : 0);
		int rightPage = docPage + ((pageView.layoutMode == 1 && pageView.pagesPerScreen > 1) ? 0 : 1);
		Bitmap part = getPageImage(leftPage, scale, pageView.viewHeight);
		if (part == null)
			return null;
		canvas.drawBitmap(part, 0, 0, bitmapPaint);
		if (pageView.pagesPerScreen > 1)
		{
			part = getPageImage(rightPage, scale, pageView.viewHeight);
			if (part == null)
				return null;
			// The right page starts at x = scale, the width given to one page.
			canvas.drawBitmap(part, scale, 0, bitmapPaint);
		}
		pageView.drawPageOverlayPair(canvas, index, null, pageView.pageMap);
		if (links)
			pageView.drawPagePair(canvas, index, null, pageView.annotationMap);
		return buffer;
	}	

	public Bitmap renderPage(int page, float width, float height, RectF region, boolean blurred)
	{
		return null;
	}

	/**
	 * Page numbers are 1-based. Numbers outside 1..totalPage, such as the empty side of a spread,
	 * get a blank bitmap in the background colour instead of a render.
	 */
	protected Bitmap getPageImage(int pageIndex, float width, float height)
	{
		if (cancelled)
			return null;
		if (pageIndex < 1 || pageIndex > docInfo.totalPage)
		{
			Bitmap bitmap;
			try
			{
				bitmap = Bitmap.createBitmap((int)width, (int)height, pixelConfig);
				bitmap.eraseColor(pageView.backgroundColor);
				return bitmap;
			}
			catch (OutOfMemoryError ex0)
			{
				LogUtil.logErrorWithTag("OutOfMemoryError", "getPageImageSub:createBitmap");			
				return null;
			}
		}
        // The margins are used as left, top, right and bottom of the region of the page to render.
        RectF region = new RectF(docInfo.marginX, docInfo.marginY, docInfo.marginW, docInfo.marginH);
		return renderPage(pageIndex, width, height, region, false);
	}
	
	/**
	 * pageIndex is 1-based. The first call for a page fills its cache slot while holding the
	 * shared document's lock, storing b() as x and a() as y, and later calls read the cache.
	 */
	public PointF getPageSize(int pageIndex)
	{	
		if (pageSizes.get(pageIndex - 1) == null)
		{
			synchronized (sharedDocument)
			{
                Page page = sharedDocument.b(pageIndex - 1);
                page.c();
				pageSizes.set(pageIndex - 1, new PointF((float)page.b(), (float)page.a()));
				page.d();
			}
		}
		return (PointF)pageSizes.get(pageIndex - 1);
	}
	
	public String getPageText(int pageIndex)
	{		
		return null;
	}
	
	/**
	 * region is in zoomed view coordinates, and regions narrower or shorter than 2 pixels give
	 * null. The left page covers x from 0 to scale × zoom and the right page from there to twice
	 * that; each page renders only its overlap with region. The buffer is one pixel smaller than
	 * region in each direction.
	 */
	protected Bitmap getZoomImage(int pageIndex, float zoom, RectF region, Boolean annots)
	{
		if (region == null || (int)region.width() < 2 || (int)region.height() < 2)
			return null;
		int docPage = pageView.pageToIndex(pageIndex);
		float scale = pageView.viewWidth/(float)pageView.pagesPerScreen;
		float height = pageView.viewHeight;
		Bitmap buffer;
		try
		{
			buffer = Bitmap.createBitmap((int)region.width() - 1, (int)region.height() - 1, pixelConfig);
		}
		catch (OutOfMemoryError ex0)
		{
			LogUtil.logErrorWithTag("OutOfMemoryError", "getZoomImage:createBitmap");			
			return null;
		}
		Canvas canvas = new Canvas(buffer);
		RectF rect = new RectF();
		int width0 = 0;
		int leftPage = docPage + ((pageView.layoutMode == 1 && pageView.pagesPerScreen > 1) ? 1 : 0);
		int rightPage = docPage + ((pageView.layoutMode == 1 && pageView.pagesPerScreen > 1) ? 0 : 1);
		RectF leftRect = new RectF(0, 0, scale*zoom, height*zoom);
		if (rect.setIntersect(leftRect, region))
		{
			Bitmap part = getZoomImageSub(leftPage, leftRect, rect, 0);
			if (part == null)
				return null;
			width0 = part.getWidth();
			canvas.drawBitmap(part, 0, 0, bitmapPaint);
		}
		if (pageView.pagesPerScreen > 1)
		{
			RectF rightRect = new RectF(scale*zoom, 0, scale*zoom*2, height*zoom);
			if (rect.setIntersect(rightRect, region))
			{
				Bitmap part = getZoomImageSub(rightPage, rightRect, rect, rightRect.left);
				if (part == null)
					return null;
				// width0 is the width of the left part, or 0 when region lies wholly in the right
				// page, so the right part always starts where the left one ended.
				canvas.drawBitmap(part, width0, 0, bitmapPaint);
			}
		}
		// Moves overlay drawing from view coordinates into the buffer, whose origin is region's
		// top-left corner.
		PointF origin = new PointF(-region.left, -region.top);
		pageView.drawPageOverlayPair(canvas, pageIndex, origin, pageView.pageMap);
		if (annots)
			pageView.drawPagePair(canvas, pageIndex, origin, pageView.annotationMap);
		return buffer;
	}	

	/**
	 * Turns the part of pageRect shown in region, with offset removing the right page's start,
	 * into a matching crop inside the margin box. For example, margins 0..100 across, a page width
	 * of 500 and region x 100..300 give a crop of 20..60.
	 */
	protected Bitmap getZoomImageSub(int pageIndex, RectF pageRect, RectF region, float offset)
	{
		if ((int)region.width()*(int)region.height() <= 0)
			return null;
		if (pageIndex < 1 || pageIndex > docInfo.totalPage)
		{
			Bitmap bitmap;
			try
			{
				// Unlike getPageImage, blank parts here use ARGB_8888 rather than pixelConfig.
				bitmap = Bitmap.createBitmap((int)region.width(), (int)region.height(), Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(pageView.backgroundColor);
				return bitmap;
			}
			catch (OutOfMemoryError ex0)
			{
				LogUtil.logErrorWithTag("OutOfMemoryError", "getZoomImageSub:createBitmap");
				return null;
			}
		}
        RectF cropRect = new RectF(docInfo.marginX, docInfo.marginY, docInfo.marginW, docInfo.marginH);
		cropRect.left += (region.left - offset)/pageRect.width()*(docInfo.marginW - docInfo.marginX);
		cropRect.top += region.top/pageRect.height()*(docInfo.marginH - docInfo.marginY);
		cropRect.right -= (1.0f - (region.right - offset)/pageRect.width())*(docInfo.marginW - docInfo.marginX);
		cropRect.bottom -= (1.0f - region.bottom/pageRect.height())*(docInfo.marginH - docInfo.marginY);
		return renderPage(pageIndex, region.width(), region.height(), cropRect, false);
	}
	
	/**
	 * Must be set before openDocument, which passes it to Global.a.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}
	
	/**
	 * Must be set before loadPageImage, getPageImage, getZoomImage and getZoomImageSub, which read
	 * it without a null check.
	 */
	public void setPageView(DocumentController parent)
	{
		pageView = parent;
	}
}
