/*
 * Holds one shelf entry (a document, folder, link folder or separator) as public fields and moves
 * it to and from a database row. The no-argument constructor fills defaults. The Cursor
 * constructor starts from those defaults, then reads named columns. toContentValues writes the
 * persisted fields back under the same column names. Two comparators order lists of entries: one
 * puts folders first, the other orders by sortIndex, and both then order by a zero-padded name key
 * that each comparison caches in the item's sortKey field. The class is Serializable, but
 * thumbnail is transient and is not carried through Java serialization.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Comparator;

// 書棚マッピングアイテムのデータ
public class DocumentItem implements Serializable
{
	/**
	 * Filled from the "_id" column by the Cursor constructor and stays 0 for items built with the
	 * no-argument constructor.
	 */
	public long rowId;
	public int sectionId;
	public String bookId;
	public String seqId;
	public int isLocal;
	public String folderId;
	public String folderPath;
	public String canonicalPathForLink;
	public String fileName;
	public String fileType;
	public String sctDestinationCd;
	public String extension;
	/**
	 * ItemNameComparator tests this flag only against 0, so any nonzero value counts as a folder
	 * there.
	 */
	public int isFolder;
	public int isLinkFolder;
	public int isSeparator;
	public int itemCount;
	public int linkType;
	public String linkUrl;
	public String linkPkgName;
	public String linkClsName;
	public String viewName;
	public String detail;
	public String userName;
	public int sortIndex;
	public int recommend;
	public String editDate;
	public String imageIcon;
	public String organization;
	public long version;
	public int isNewItem;
	public String isNewLimit;
	public long coverVersion;
	public int isNewCover;
	public int authority;
	public long fileSize;
	public int enablePW;
	public String password;
	public int totalPage;
	public int lastReadPage;
	public String lastReadDate;
	public String lastOnlineReadDate;
	public int doublePage;
	public int firstIsCover;
	public int direction;
	public int baseSizeFilpg;
	public float docMargin;
	public int freeScroll;
	public int curlMode;
	public int hasFigure;
	public int hasSharedFigure;
	public int enableSharedMemo;
	public int figureEdited;
	public int figureApiVersion;
	public int coverPage;
	public float cMarginX;
	public float cMarginY;
	public float cMarginW;
	public float cMarginH;
	public float marginX;
	public float marginY;
	public float marginW;
	public float marginH;
	public String imageExtension;
	public String thumbExtension;
	public String cacheUpdate;
	public long updateTimeStamp;
	public String directoryPath;

	public String tag;

	public String label;

	public int status;
	/**
	 * A boxed Boolean set to false by the constructor; it is neither read from the cursor nor
	 * written to ContentValues.
	 */
	public Boolean selected;

	public String sourcePath;
	public String sourceName;

	public int imageWidth;
	public int imageHeight;

	public boolean dirty;

	public int viewCount;

	//非永続メンバ
	public float zoomScale;
	/**
	 * Null means the padded name key has not been built yet. The comparators build it once from
	 * viewName and then reuse it, so it must be reset to null whenever viewName changes, or
	 * sorting uses the stale key.
	 */
	public String sortKey;	//SortKey生成用テンポラリ
	public String searchKey;

	/**
	 * Because it is transient, a deserialized copy has null here no matter what the original held.
	 */
	public transient Bitmap thumbnail;

	public String note;

	/**
	 * String fields start as "" rather than null. Most numeric fields start at 0, with these
	 * exceptions: figureApiVersion is 3, coverPage is 1, the width and height margins are 1.0,
	 * zoomScale is 1.0 and directoryPath is "/".
	 */
	public DocumentItem(){
		rowId = 0;
		sectionId = 0;
		bookId = "";
		seqId = "";
		isLocal = 0;
		folderId = "";
		folderPath = "";
		canonicalPathForLink = "";
		fileName = "";
		fileType = "";
		sctDestinationCd = "";
		extension = "";
		isFolder = 0;
		isLinkFolder = 0;
		isSeparator = 0;
		itemCount = 0;
		linkType = 0;
		linkUrl = "";
		linkPkgName = "";
		linkClsName = "";
		viewName = "";
		detail = "";
		userName = "";
		sortIndex = 0;
		recommend = 0;
		editDate = "";
		imageIcon = "";
		organization = "";
		version = 0;
		isNewItem = 0;
		isNewLimit = "";
		coverVersion =0;
		isNewCover = 0;
		authority = 0;
		fileSize = 0;
		enablePW = 0;
		password = "";
		totalPage = 0;
		lastReadPage = 0;
		lastReadDate = "";
		lastOnlineReadDate = "";
		doublePage = 0;
		firstIsCover = 0;
		direction = 0;
		baseSizeFilpg = 0;
		docMargin = 0.0f;
		freeScroll = 0;
		curlMode = 0;
		hasFigure = 0;
		hasSharedFigure = 0;
		enableSharedMemo = 0;
		figureEdited = 0;
		figureApiVersion = 3;
		coverPage = 1;
		cMarginX = 0.0f;
		cMarginY = 0.0f;
		// The X and Y margins start at 0.0 and the W and H margins at 1.0, for both the cMargin
		// and margin sets.
		cMarginW = 1.0f;
		cMarginH = 1.0f;
		marginX = 0.0f;
		marginY = 0.0f;
		marginW = 1.0f;
		marginH = 1.0f;
		imageExtension = "";
		thumbExtension = "";
		cacheUpdate = "";
		updateTimeStamp = 0;
		directoryPath = "/";
		tag = "";
		label = "";
		note = "";

		status = 0;
		selected = false;

		sourcePath = "";
		sourceName = "";

		imageWidth = 0;
		imageHeight = 0;
		dirty = false;

		zoomScale = 1.0f;
		sortKey = null;

		thumbnail = null;
		searchKey = null;

		viewCount = 0;
		
	}

	/**
	 * rowId is not written, so _id is left to the database on insert. tag, label, status,
	 * selected, sourcePath, sourceName, imageWidth, imageHeight, dirty, viewCount, note and the
	 * temporary fields are not written either and are not saved by this method.
	 */
	public ContentValues toContentValues(){
		// The keys must match the column names the Cursor constructor reads, including their
		// spelling such as "sectionID", "bookID" and "linkURL", or a saved row will not load back
		// into the same fields.
		ContentValues values = new ContentValues();
		values.put("sectionID", sectionId);
		values.put("bookID", bookId);
		values.put("seqID", seqId);
		values.put("isLocal", isLocal);
		values.put("folderID", folderId);
		values.put("folderPath", folderPath);
		values.put("canonicalPathForLink", canonicalPathForLink);
		values.put("fileName", fileName);
		values.put("fileType", fileType);
		values.put("sctDestinationCd", sctDestinationCd);
		values.put("extension", extension);
		values.put("isFolder", isFolder);
		values.put("isLinkFolder", isLinkFolder);
		values.put("isSeparator", isSeparator);
		values.put("itemCount", itemCount);
		values.put("linkType", linkType);
		values.put("linkURL", linkUrl);
		values.put("linkPkgName", linkPkgName);
		values.put("linkClsName", linkClsName);
		values.put("viewName", viewName);
		values.put("detail", detail);
		values.put("userName", userName);
		values.put("sortIndex", sortIndex);
		values.put("recommend", recommend);
		values.put("editDate", editDate);
		values.put("imageIcon", imageIcon);
		values.put("organization", organization);
		values.put("version", version);
		values.put("isNewItem", isNewItem);
		values.put("isNewLimit", isNewLimit);
		values.put("coverVersion", coverVersion);
		values.put("isNewCover", isNewCover);
		values.put("authority", authority);
		values.put("fileSize", fileSize);
		values.put("enablePW", enablePW);
		values.put("password", password);
		values.put("totalPage", totalPage);
		values.put("lastReadPage", lastReadPage);
		values.put("lastReadDate", lastReadDate);
		values.put("lastOnlineReadDate", lastOnlineReadDate);
		values.put("doublePage", doublePage);
		values.put("firstIsCover", firstIsCover);
		values.put("direction", direction);
		values.put("baseSizeFilpg", baseSizeFilpg);
		values.put("docMargin", docMargin);
		values.put("freeScroll", freeScroll);
		values.put("curlMode", curlMode);
		values.put("hasFigure", hasFigure);
		values.put("hasSharedFigure", hasSharedFigure);
		values.put("enableSharedMemo", enableSharedMemo);
		values.put("figureEdited", figureEdited);
		values.put("coverPage", coverPage);
		values.put("cMarginX", cMarginX);
		values.put("cMarginY", cMarginY);
		values.put("cMarginW", cMarginW);
		values.put("cMarginH", cMarginH);
		values.put("marginX", marginX);
		values.put("marginY", marginY);
		values.put("marginW", marginW);
		values.put("marginH", marginH);
		values.put("imageExtension", imageExtension);
		values.put("thumbExtension", thumbExtension);
		values.put("figureApiVersion", figureApiVersion);
		values.put("cacheUpdate", cacheUpdate);
		values.put("updateTimeStamp", updateTimeStamp);
		return values;
	}

	public DocumentItem(Cursor cursor)
	{
		// The defaults are set first, so any field this constructor does not read keeps its
		// constructor default, for example directoryPath "/" and zoomScale 1.0.
		this();

		// The cursor must supply every column named below. getColumnIndex returns -1 for a column
		// that is absent.
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		sectionId = cursor.getInt(cursor.getColumnIndex("sectionID"));
		// getString can return null for a NULL column. Only sctDestinationCd, lastReadDate and
		// lastOnlineReadDate are turned back into "" below. Every other string field read here,
		// viewName included, can end up null even though the defaults were "".
		bookId = cursor.getString(cursor.getColumnIndex("bookID"));
		seqId = cursor.getString(cursor.getColumnIndex("seqID"));
		isLocal = cursor.getInt(cursor.getColumnIndex("isLocal"));
		folderId = cursor.getString(cursor.getColumnIndex("folderID"));
		folderPath = cursor.getString(cursor.getColumnIndex("folderPath"));
		canonicalPathForLink = cursor.getString(cursor.getColumnIndex("canonicalPathForLink"));
		fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		fileType = cursor.getString(cursor.getColumnIndex("fileType"));
		sctDestinationCd = cursor.getString(cursor.getColumnIndex("sctDestinationCd"));
		// A NULL sctDestinationCd becomes "", restoring the constructor default.
		if(sctDestinationCd == null){
			sctDestinationCd = "";
		}
		extension = cursor.getString(cursor.getColumnIndex("extension"));
		isFolder = cursor.getInt(cursor.getColumnIndex("isFolder"));
		isLinkFolder = cursor.getInt(cursor.getColumnIndex("isLinkFolder"));
		isSeparator = cursor.getInt(cursor.getColumnIndex("isSeparator"));
		itemCount = cursor.getInt(cursor.getColumnIndex("itemCount"));
		linkType = cursor.getInt(cursor.getColumnIndex("linkType"));
		linkUrl = cursor.getString(cursor.getColumnIndex("linkURL"));
		linkPkgName = cursor.getString(cursor.getColumnIndex("linkPkgName"));
		linkClsName = cursor.getString(cursor.getColumnIndex("linkClsName"));
		viewName = cursor.getString(cursor.getColumnIndex("viewName"));
		detail = cursor.getString(cursor.getColumnIndex("detail"));
		userName = cursor.getString(cursor.getColumnIndex("userName"));
		sortIndex = cursor.getInt(cursor.getColumnIndex("sortIndex"));
		recommend = cursor.getInt(cursor.getColumnIndex("recommend"));
		editDate = cursor.getString(cursor.getColumnIndex("editDate"));
		imageIcon = cursor.getString(cursor.getColumnIndex("imageIcon"));
		organization = cursor.getString(cursor.getColumnIndex("organization"));
		version = cursor.getLong(cursor.getColumnIndex("version"));
		isNewItem = cursor.getInt(cursor.getColumnIndex("isNewItem"));
		isNewLimit = cursor.getString(cursor.getColumnIndex("isNewLimit"));
		coverVersion = cursor.getLong(cursor.getColumnIndex("coverVersion"));
		isNewCover = cursor.getInt(cursor.getColumnIndex("isNewCover"));
		authority = cursor.getInt(cursor.getColumnIndex("authority"));
		fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
		enablePW = cursor.getInt(cursor.getColumnIndex("enablePW"));
		password = cursor.getString(cursor.getColumnIndex("password"));
		totalPage = cursor.getInt(cursor.getColumnIndex("totalPage"));
		lastReadPage = cursor.getInt(cursor.getColumnIndex("lastReadPage"));
		lastReadDate = cursor.getString(cursor.getColumnIndex("lastReadDate"));
		lastOnlineReadDate = cursor.getString(cursor.getColumnIndex("lastOnlineReadDate"));
		doublePage = cursor.getInt(cursor.getColumnIndex("doublePage"));
		firstIsCover = cursor.getInt(cursor.getColumnIndex("firstIsCover"));
		direction = cursor.getInt(cursor.getColumnIndex("direction"));
		baseSizeFilpg = cursor.getInt(cursor.getColumnIndex("baseSizeFilpg"));
		docMargin = cursor.getFloat(cursor.getColumnIndex("docMargin"));
		freeScroll = cursor.getInt(cursor.getColumnIndex("freeScroll"));
		curlMode = cursor.getInt(cursor.getColumnIndex("curlMode"));
		hasFigure = cursor.getInt(cursor.getColumnIndex("hasFigure"));
		hasSharedFigure = cursor.getInt(cursor.getColumnIndex("hasSharedFigure"));
		enableSharedMemo = cursor.getInt(cursor.getColumnIndex("enableSharedMemo"));
		figureEdited = cursor.getInt(cursor.getColumnIndex("figureEdited"));
		coverPage = cursor.getInt(cursor.getColumnIndex("coverPage"));
		cMarginX = cursor.getFloat(cursor.getColumnIndex("cMarginX"));
		cMarginY = cursor.getFloat(cursor.getColumnIndex("cMarginY"));
		cMarginW = cursor.getFloat(cursor.getColumnIndex("cMarginW"));
		cMarginH = cursor.getFloat(cursor.getColumnIndex("cMarginH"));
		marginX = cursor.getFloat(cursor.getColumnIndex("marginX"));
		marginY = cursor.getFloat(cursor.getColumnIndex("marginY"));
		marginW = cursor.getFloat(cursor.getColumnIndex("marginW"));
		marginH = cursor.getFloat(cursor.getColumnIndex("marginH"));
		imageExtension = cursor.getString(cursor.getColumnIndex("imageExtension"));
		thumbExtension = cursor.getString(cursor.getColumnIndex("thumbExtension"));
		// Overwrites the default of 3 with the stored value.
		figureApiVersion = cursor.getInt(cursor.getColumnIndex("figureApiVersion"));
		cacheUpdate = cursor.getString(cursor.getColumnIndex("cacheUpdate"));
		updateTimeStamp = cursor.getLong(cursor.getColumnIndex("updateTimeStamp"));
		// Applied after all reads, so a NULL read date ends up as "", the same value the
		// no-argument constructor gives.
		if(lastReadDate == null)
			lastReadDate = "";
		if(lastOnlineReadDate == null)
			lastOnlineReadDate = "";

	}

	
	/**
	 * This is a raw Comparator, so compare casts both arguments. Passing anything other than a
	 * DocumentItem throws ClassCastException.
	 */
	public static class ItemNameComparator implements Comparator
	{
		
		public int compareByFolderAndName(
  				DocumentItem first,
  				DocumentItem last) {
			//フォルダーを優先し、ついでにアルファベット順とする
  			if(first.isFolder != last.isFolder){
  	  			// Reached only when the folder flags differ. An item whose isFolder is 0 returns 1
  	  			// and sorts after the other, so folders come first.
  	  			if(first.isFolder == 0)
  	  				return 1;
  	  			else
  	  				return -1;
  			}
  			
  			// Pads each digit run of one to three digits to four digits, so numbers compare
  			// correctly as text. Example: "Vol 7" becomes "Vol 0007" and "Vol 12" becomes "Vol
  			// 0012", so 7 sorts before 12, whereas plain text would put "Vol 12" first because '1'
  			// < '7'. A run of four or more digits is left unchanged. viewName is dereferenced
  			// here, so it must not be null while sortKey is unset.
  			if(first.sortKey == null) {
  				first.sortKey = first.viewName
  						.replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1" + "000" + "$2") //数字4桁になるようにゼロで埋める
  						.replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$1" + "00" + "$2")
  						.replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$1" + "0" + "$2");
  			}
  			// The same padding is applied to the second item, and its key is cached on that item
  			// as well.
  			if(last.sortKey == null) {
  				last.sortKey = last.viewName
  						.replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1" + "000" + "$2") //数字4桁になるようにゼロで埋める
  						.replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$1" + "00" + "$2")
  						.replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$1" + "0" + "$2");
  			}

  			// The comparison ignores case, and the result is folded into -1, 0 or 1. Two names
  			// that differ only in case therefore compare as equal.
  			int r = first.sortKey.compareToIgnoreCase(last.sortKey);
  			if(r < 0)
  				return -1;
  			else if(r == 0)
  				return 0;
  			return 1;
		}
		
		
		@Override
		public int compare(Object object1, Object object2) {
			// The cast happens before any comparison, and compareByFolderAndName may store a
			// sortKey on either argument.
			return compareByFolderAndName((DocumentItem) object1, (DocumentItem) object2);
		}

	}
	/**
	 * Orders items by ascending sortIndex. When sortIndex is equal, it uses the same
	 * case-insensitive padded-name order as ItemNameComparator. Unlike ItemNameComparator, it
	 * ignores isFolder.
	 */
	public static class SortIndexComparator implements Comparator
	{
		public int compareBySortIndexAndName(
  				DocumentItem first,
  				DocumentItem last) {

			// Comparing with > rather than subtracting keeps the result correct even when the two
			// indexes are far apart, where int subtraction could overflow.
			if(first.sortIndex != last.sortIndex)
				return first.sortIndex > last.sortIndex ? 1 : -1;

  			// The key is stored in the same sortKey field that ItemNameComparator uses, so a key
  			// built by either comparator serves both.
  			if(first.sortKey == null) {
  				first.sortKey = first.viewName
  						.replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1" + "000" + "$2") //数字4桁になるようにゼロで埋める
  						.replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$1" + "00" + "$2")
  						.replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$1" + "0" + "$2");
  			}
			if(last.sortKey == null) {
  				last.sortKey = last.viewName
  						.replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1" + "000" + "$2") //数字4桁になるようにゼロで埋める
  						.replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$1" + "00" + "$2")
  						.replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$1" + "0" + "$2");
  			}

  			// Example: with equal sortIndex, "ch 2" and "CH 10" become "ch 0002" and "CH 0010".
  			// Ignoring case, '2' < '1' is false at the first digit that differs ('0' vs '1'...
  			// "0002" against "0010" differs at the third character, '0' < '1'), so "ch 2" comes
  			// first.
  			int r = first.sortKey.compareToIgnoreCase(last.sortKey);
  			if(r < 0)
  				return -1;
  			else if(r == 0)
  				return 0;
  			return 1;
		}
		
		
		@Override
		public int compare(Object object1, Object object2) {
			// This delegates after the same unchecked cast as ItemNameComparator.compare.
			return compareBySortIndexAndName((DocumentItem) object1, (DocumentItem) object2);
		}

	}

}
