/*
 * Keeps the platform media index in step with changes on shared storage. It deletes index rows for
 * a file or a whole directory tree, adds rows for directories, logs the rows under a path, and
 * asks the media scanner to index files. All index work goes through one content resolver against
 * the external Files table, and each resolver call catches SecurityException, logs it and returns
 * a neutral result. scanFileTree walks a directory tree, calling insertDir for each directory and
 * starting a separate ScanConnection for each file; that scan runs only after the scanner service
 * connects.
 */
package app.document;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class MediaStoreHelper {
    Context context;

    private ContentResolver resolver;

    /**
     * The external Files table holds rows of every media kind, so the deletes and queries below
     * match images, audio, documents and directory rows alike. MediaStore.Images.Media.DATA and
     * FileColumns.DATA name the same _data column.
     */
    private Uri contentUri = null;

    public MediaStoreHelper(Context context){
        this.context = context;

        resolver =context.getContentResolver();

        contentUri = MediaStore.Files.getContentUri("external");
    }

    public int deleteDir(String path){
        // Removes the rows beneath path first, then the row for path itself, and returns the sum
        // of both counts. If the second delete throws, the count from the first is still returned.
        int totalDeleteCount = 0;
        try {
            // The pattern path/% matches every descendant at any depth but not a sibling sharing
            // the prefix: for /sdcard/A it matches /sdcard/A/x.pdf and /sdcard/A/sub/y.pdf, but
            // not /sdcard/AB.
            totalDeleteCount = resolver.delete(contentUri, MediaStore.Images.Media.DATA+" like ?", new String[]{path+"/%"});
            totalDeleteCount += resolver.delete(contentUri, MediaStore.Images.Media.DATA+"=?", new String[]{path});
            LogUtil.logDebugWithTag("MediaScan", "DELETE:"+totalDeleteCount+":"+path);
        }catch(SecurityException e){
            LogUtil.logErrorWithTag("deleteDir",e.getMessage()); //SecurityException
        }
        return totalDeleteCount;
    }
    public int deleteFile(String path){
        try{
            // Exact match on the stored path, so a path written differently from the indexed one
            // deletes nothing and returns 0.
            int deleteCount = resolver.delete(contentUri, MediaStore.Images.Media.DATA+"=?", new String[]{path});
            return deleteCount;
        }catch(SecurityException e){
            LogUtil.logErrorWithTag("deleteFile",e.getMessage()); //SecurityException

            return 0;
        }
    }

    public void dumpContents(String prefix){

        // Logs the stored path of every row whose DATA starts with prefix, for debugging; it
        // changes nothing.
        LogUtil.logDebugWithTag("ContentsProvider","DumpStart");
        String columns[] = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.FORMAT
        };
        try{
            Cursor cursor = resolver.query(
                    contentUri,
                    columns,
                    MediaStore.MediaColumns.DATA+" like ?",
                    new String[]{prefix+"%"},
                    null
            );

            if(null != cursor) {
                // moveToFirst returns false on an empty result, so the loop body never runs;
                // moveToNext ends the loop after the last row.
                boolean isEof = cursor.moveToFirst();
                while (isEof) {
                    String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    LogUtil.logDebugWithTag("ContentsProvider",filepath);
                    isEof = cursor.moveToNext();
                }
                cursor.close();
            }
            LogUtil.logDebugWithTag("ContentsProvider","DumpEnd");

        }catch(SecurityException e){
            LogUtil.logErrorWithTag("dumpContents",e.getMessage()); //SecurityException
        }


    }
    /**
     * Adds a row for a directory only when no row with that exact DATA exists yet. The cursor is
     * closed in both cases.
     */
    public void insertDir(String path){
        try {
            String columns[] = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
            Cursor cursor = resolver.query(contentUri, columns, MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    LogUtil.logDebugWithTag("MediaScan", "INSERT:(EXISTS):" + path);
                    return;//すでにある
                }
                cursor.close();
            }

            ContentValues value = new ContentValues();
            value.put(MediaStore.Files.FileColumns.DATA, path);
            // A directory row has the association format.
            value.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
            // The modification date is stored in seconds, not milliseconds.
            long sec = System.currentTimeMillis() / 1000;
            value.put(MediaStore.Files.FileColumns.DATE_MODIFIED, sec);

            resolver.insert(contentUri, value);
            LogUtil.logDebugWithTag("MediaScan", "INSERT:" + value.get(MediaStore.Files.FileColumns.DATA) + ":" + path);
        }catch(SecurityException e){
            LogUtil.logErrorWithTag("insertDir",e.getMessage()); //SecurityException
        }
    }


    /**
     * Inner class that wraps one scanner connection. The paths to scan are held in fields until
     * the service calls back, because the scan can only start once the connection is up.
     */
    public class ScanConnection {
        private MediaScannerConnection _connection = null;
        private ScanClient _client = null;
        private String[] _paths = null;
        private String _mime = null;

        public ScanConnection(Context context) {
            _client = new ScanClient();
            if (_connection == null) {
                _connection = new MediaScannerConnection(context, _client);
            }
        }

        public void scan(String path, String mimeType) {
            scanPaths(new String[]{path}, mimeType);
        }

        public void scanPaths(String[] paths, String mimeType) {
            // The fields must be set before connect(), since onMediaScannerConnected reads them.
            // Calling this again before that callback replaces the earlier paths.
            _paths = paths;
            _mime = mimeType;
            _connection.connect();
        }

        class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
            @Override
            public void onMediaScannerConnected() {
                LogUtil.logDebugWithTag("MediaScan","--- connected to msc. now scanning...");
                if (_paths != null) {
                    for (String path : _paths) {
                        _connection.scanFile(path, _mime);
                    }
                }
                _paths = null;
                _mime = null;
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                LogUtil.logDebugWithTag("MediaScan","--- scan completed. path:" + path + " uri: " + uri);
                // Disconnects as soon as the first scan reports completion.
                _connection.disconnect();
            }
        }
    }


    public void scanFile2(String path){
        // Uses a new connection for every file, so a tree of N files opens N scanner connections.
        new ScanConnection(context).scan(path,null);
    }

    public void scanFileTree(File file){
        // Does nothing for a path that does not exist. Directories get an explicit row through
        // insertDir, and their contents are visited depth first. Plain files are handed to the
        // scanner.
        if(file.exists()) {
            String path = null;
            try{
                // The canonical form resolves . and .. and symbolic links, so the stored DATA
                // matches the real location. If resolution throws, path stays null and this entry
                // is skipped.
                path = file.getCanonicalPath();
            }catch(Exception e){
            }
            if(path != null) {
                if (file.isDirectory()) {

                    insertDir(path);

                    // listFiles returns null for an unreadable directory; its children are then
                    // skipped and the directory row is still kept.
                    File[] files = file.listFiles();
                    if (files != null) {
                        if (files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                scanFileTree(files[i]);
                            }
                        }
                    }
                } else {
                    scanFile2(path);
                }
            }
        }
    }


}
