/*
 * Wraps one storage entry that is either a plain java.io.File or a tree-backed DocumentFile
 * reached through a content URI, and gives both the same file operations. The isDocument flag set
 * by each constructor decides which backing object the instance operations use. Document entries
 * are built by reflection as tree document files, so their listing, creation, renaming and
 * deletion go through the document provider, while file entries use java.io directly. writeStream
 * writes to a temp file and renames it into place, moveTo tries a provider move and falls back to
 * copyTree, and resolvePath maps a tree URI to a filesystem path.
 */
package app.document;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.co.renvevo.SideBooks.AppGlobal;

public final class StorageFile {
    /**
     * True when documentFile backs this entry, false when file does. The field is public and
     * writable, so whatever changes it must also supply the matching backing object.
     */
    public boolean isDocument = false;
    private File file = null;
    private androidx.documentfile.provider.DocumentFile documentFile = null;
    private String name = null;
    private Context context;

    //コンストラクタ
    public StorageFile(String path, String origUri, Context c) {
        this.context = c;
        // A non-null origUri takes precedence: path is then ignored and the entry becomes a
        // document.
        if (origUri != null) {
            this.documentFile = createDocumentFile(Uri.parse(origUri));
            this.isDocument = true;
            LogUtil.logDebug("mime:" + this.documentFile.getType());
        } else {
            this.file = new File(path);
        }
    }

    //コンストラクタ
    public StorageFile(File file, Context c) {
        this.context = c;
        this.isDocument = false;
        this.file = file;
    }

    //コンストラクタ
    public StorageFile(androidx.documentfile.provider.DocumentFile documentfile, Context c) {
        this.context = c;
        this.isDocument = true;
        this.documentFile = documentfile;
        this.documentFile = createDocumentFile(documentfile.getUri());
    }

    //ツリー形式のDocumentFileをリフレクションで生成する
    private androidx.documentfile.provider.DocumentFile createDocumentFile(Uri uri) {
        try {
            // Calls the library's non-public tree document constructor with a null parent, so the
            // given URI itself is wrapped as a tree document. Returns null if the class or
            // constructor cannot be reached or instantiation throws.
            Class clazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
            Constructor constructor = clazz.getDeclaredConstructor(androidx.documentfile.provider.DocumentFile.class, Context.class, Uri.class);
            constructor.setAccessible(true);
            return (androidx.documentfile.provider.DocumentFile)constructor.newInstance(null, this.context, uri);
        } catch (Exception e) {
        }
        return null;
    }

    //コンストラクタ
    public StorageFile(Uri uri, String name, Context c) {
        this.context = c;
        // Only the file scheme maps to a plain File; any other scheme, such as content, becomes a
        // tree document. The debug lines below each go through documentFile.
        if (uri.getScheme().equals("file")) {
            this.isDocument = false;
            this.file = new File(uri.getPath());
        } else {
            this.isDocument = true;
            this.documentFile = createDocumentFile(uri);
            this.name = name;
            LogUtil.logDebug("mime:" + this.documentFile.getType());
            LogUtil.logDebug("getName:" + getName());
            LogUtil.logDebug("isDirectory:" + isDirectory());
            LogUtil.logDebug("exists:" + exists());
            LogUtil.logDebug("canRead:" + canRead());
            LogUtil.logDebug("canWrite:" + canWrite());
            LogUtil.logDebug("length:" + getLength());
            LogUtil.logDebug("lastModified:" + getLastModified());
        }
    }

    //外部ストレージのパスを取得する
    private static String getStorageRootPath(String volumeId, Context context) {
        final int sdkInt = Build.VERSION.SDK_INT;
        try {
            // From Android R, StorageVolume.getDirectory gives the mount point through public API.
            if (sdkInt >= Build.VERSION_CODES.R) {
                final StorageManager mStorageManager = context.getSystemService(StorageManager.class);
                for (StorageVolume volume : mStorageManager.getStorageVolumes()) {
                    String uuid = volume.getUuid();
                    // The literal ID primary matches the primary volume. Any other ID must equal a
                    // volume UUID, and volumes without a UUID are skipped for that test.
                    if (volume.isPrimary() && "primary".equals(volumeId))
                        return volume.getDirectory().getAbsolutePath();
                    if (uuid != null && uuid.equals(volumeId))
                        return volume.getDirectory().getAbsolutePath();
                }
            } else {
                // Before R, the volume list and each volume's getPath are reached by reflection.
                // Any reflective failure, like finding no match, ends in null.
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> clazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = sm.getClass().getMethod("getVolumeList");
                Method getUuid = clazz.getMethod("getUuid");
                Method getPath = clazz.getMethod("getPath");
                Method isPrimary = clazz.getMethod("isPrimary");
                Object result = getVolumeList.invoke(sm);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String uuid = (String) getUuid.invoke(storageVolumeElement);
                    Boolean bprimary = (Boolean) isPrimary.invoke(storageVolumeElement);
                    if (bprimary && "primary".equals(volumeId)) {
                        String path = (String) getPath.invoke(storageVolumeElement);
                        return path;
                    } else if (uuid != null && uuid.equals(volumeId)) {
                        String path = (String) getPath.invoke(storageVolumeElement);
                        return path;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    //相対パスを取得する
    private static String getRelativePath(Uri uri) {
        String path = null;
        // The tree document ID has the form volume:relative. For primary:Books/Manga this returns
        // Books/Manga.
        final String[] split = DocumentsContract.getTreeDocumentId(uri).split(":");
        if (split.length >= 2) {
            path = split[1];
        }
        if (path != null) {
            return path;
        } else {
            // With nothing after the colon the tree is the volume root. For primary:, split drops
            // the trailing empty string and leaves one element, so a lone separator is returned.
            return File.separator;
        }
    }

    //uriを座標としてディレクトリパスを解析する
    public static String resolvePath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }

        //UUIDを取得する
        String volumeId = null;
        {
            // The part before the first colon identifies the volume, for example primary or a
            // volume UUID.
            final String[] split = DocumentsContract.getTreeDocumentId(uri).split(":");
            if (split.length > 0) {
                volumeId = split[0];
            }
        }

        //外部ストレージのパスを取得する
        String volumePath = getStorageRootPath(volumeId, context);
        if (volumePath == null) {
            // An unknown volume gives the bare separator instead of null.
            return File.separator;
        }
        //最後のスラッシュを除去する
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        //相対パスを取得する
        String relativePath = getRelativePath(uri);
        //最後のスラッシュを除去する
        if (relativePath.endsWith(File.separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }

        //相対パスがある場合は連結する
        if (relativePath.length() > 0) {
            if (relativePath.startsWith(File.separator)) {
                volumePath = volumePath + relativePath;
            } else {
                volumePath = volumePath + File.separator + relativePath;
            }
        }

        //返す
        return volumePath;
    }

    //ファイルのコピー
    private boolean copyTree(StorageFile fsrc, StorageFile fdst) {
        // Copies fsrc into the directory fdst and deletes each source piece once its copy
        // succeeds, so for documents it acts as a move. The source must be writable because it is
        // deleted afterwards. An existing entry of the same name in fdst aborts with false, and
        // nothing is overwritten.
        if (fsrc.canWrite() == false) return false;
        String fname = fsrc.getName();
        StorageFile dst = fdst.getChild(fname);
        if (dst.exists() == true) return false;
        if (fsrc.isDirectory() == true) {
            if (fdst.createDirectory(fname) == false) return false;
            StorageFile[] files = fsrc.listFiles();
            // ret stays true only if every child copied. A failed child stays in the source, the
            // others still move, and the source directory is removed only when all children moved.
            boolean ret = true;
            for (int i = 0; i < files.length; i++) {
                boolean rc = copyTree(files[i], dst);
                if (rc == true) {
                    files[i].delete();
                }
                ret = ret && rc;
            }
            if (ret == true) {
                fsrc.delete();
            }
            return ret;
        } else {
            // Takes the text after the last dot: photo.JPG gives JPG. README and .nomedia, whose
            // only dot is at index 0, give an empty extension and fall back to
            // application/octet-stream.
            int ext = fname.lastIndexOf(".");
            String sExt1;
            sExt1 = "";
            if (ext > 0) {
                if (fname.length() > ext + 1) sExt1 = fname.substring(ext + 1);
            }
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String sExt2 = mimeTypeMap.getMimeTypeFromExtension(sExt1);
            if (sExt2 == null || sExt2.equals("")) sExt2 = "application/octet-stream";
            // createFile needs a MIME type, and the octet-stream fallback keeps unknown extensions
            // creatable. It is called on fdst's DocumentFile, so fdst must be a document entry.
            androidx.documentfile.provider.DocumentFile dstfile = fdst.documentFile.createFile(sExt2, fname);
            if (dstfile == null) return false;
            try {
                InputStream is = context.getContentResolver().openInputStream(fsrc.getDocumentFile().getUri());
                OutputStream os = context.getContentResolver().openOutputStream(dstfile.getUri());
                util.StreamUtil.copy(is, os);
            } catch (Exception e) {
                // A failed copy removes the partly written target and keeps the source.
                dstfile.delete();
                return false;
            }
            fsrc.delete();
            return true;
        }
    }

    //読み取りチェック
    public boolean canRead() {
        // This and the accessors below dispatch on isDocument to the DocumentFile or File member
        // of the same meaning.
        if (this.isDocument == true) {
            return documentFile.canRead();
        } else {
            return file.canRead();
        }
    }

    //書き込みチェック
    public boolean canWrite() {
        if (this.isDocument == true) {
            return documentFile.canWrite();
        } else {
            return file.canWrite();
        }
    }

    //存在チェック
    public boolean exists() {
        if (this.isDocument == true) {
            return documentFile.exists();
        } else {
            return file.exists();
        }
    }

    //ファイル名の取得
    public String getName() {
        if (this.isDocument == true) {
            return documentFile.getName();
        } else {
            return file.getName();
        }
    }

    public boolean isDirectory() {
        if (this.isDocument == true) {
            return documentFile.isDirectory();
        } else {
            return file.isDirectory();
        }
    }

    public long getLength() {
        if (this.isDocument == true) {
            return documentFile.length();
        } else {
            return file.length();
        }
    }

    public long getLastModified() {
        if (this.isDocument == true) {
            return documentFile.lastModified();
        } else {
            return file.lastModified();
        }
    }

    public StorageFile[] listFiles() {
        // Returns null, not an empty array, when the entry is not a directory. File children are
        // rebuilt from absolute paths, and document children go through the DocumentFile
        // constructor.
        if (this.isDocument == true) {
            if (documentFile.isDirectory() == true) {
                androidx.documentfile.provider.DocumentFile[] children = documentFile.listFiles();
                StorageFile[] files = new StorageFile[children.length];
                for (int i = 0; i < children.length; i++) {
                    files[i] = new StorageFile(children[i], this.context);
                }
                return files;
            } else {
                return null;
            }
        } else {
            if (file.isDirectory() == true) {
                File[] files_raw = file.listFiles();
                StorageFile[] files = new StorageFile[files_raw.length];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new StorageFile(files_raw[i].getAbsolutePath(), null, this.context);
                }
                return files;
            } else {
                return null;
            }
        }
    }

    public StorageFile getChild(String name) {
        StorageFile child = null;
        // Unlike findChild, this returns an entry whether or not it exists, so callers use it to
        // name a target and then test exists(). It returns null when this entry is not a
        // directory.
        if (this.isDirectory() == false) return null;
        if (this.isDocument == true) {
            //子のURIを直接組み立てる
            Uri uri = this.documentFile.getUri();
            try {
                // The child URI is the parent URI string plus the encoded /name. URLEncoder writes
                // spaces as +, which is turned into %20: a b.pdf becomes %2Fa%20b.pdf. If encoding
                // throws, the result stays null.
                String namex = URLEncoder.encode("/" + name, "UTF-8").replace("+", "%20");
                child = new StorageFile((String) null, uri.toString() + namex, context);
            } catch (Exception e) {
            }
        } else {
            child = new StorageFile(this.file.getPath() + "/" + name, null, this.context);
        }
        return child;
    }

    public StorageFile findChild(String name) {
        if (this.isDocument == true) {
            // findFile searches the children by display name, so each call costs a listing of the
            // directory. Null means no match.
            androidx.documentfile.provider.DocumentFile found = this.documentFile.findFile(name);
            if (found != null) {
                return new StorageFile(found, this.context);
            } else {
                return null;
            }
        } else {
            File file2 = new File(this.file.getAbsolutePath() + "/" + name);
            if (file2.exists() == true) {
                return new StorageFile(file2, this.context);
            } else {
                return null;
            }
        }
    }

    public boolean delete() {
        boolean result = false;
        if (this.isDocument == true) {
            result = this.documentFile.delete();
        } else {
            result = this.file.delete();
        }
        return result;
    }

    public androidx.documentfile.provider.DocumentFile getDocumentFile() {
        return documentFile;
    }

    public File getFile() {
        // Document entries have no File, so callers must check isDocument before using the result.
        if (this.isDocument == true) {
            return null;
        } else {
            return file;
        }
    }

    public StorageFile createTempFile(String ext) {
        // Needs a writable directory. The extension is lowercased with a dot added: PDF gives
        // .pdf, while null or empty gives no suffix.
        if (this.isDirectory() == false || this.canWrite() == false) {
            return null;
        }
        StorageFile file2 = null;
            String lowercaseName = "";
            if (ext != null && ext.equals("") == false) lowercaseName = "." + ext;
            lowercaseName = lowercaseName.toLowerCase();
            if (this.isDocument == true) {
                // DocumentFile has no temp-file call, so a free name is picked with uniqueName:
                // TempFile.pdf, else TempFile 1.pdf, TempFile 2.pdf and so on. The name is free
                // only at the moment of checking.
                String fname = this.uniqueName("TempFile" + lowercaseName);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mime = mimeTypeMap.getMimeTypeFromExtension(lowercaseName);
                if (mime == null || mime.equals("")) mime = "application/octet-stream";
                androidx.documentfile.provider.DocumentFile sub = this.documentFile.createFile(mime, fname);
                if (sub != null) {
                    file2 = new StorageFile(sub, this.context);
                }
            } else {
                File fileobj = null;
                try {
                    // createTempFile makes a new empty file named Temp, generated characters and
                    // the suffix in this directory. A failure leaves the result null.
                    fileobj = File.createTempFile("Temp", lowercaseName, this.file);
                } catch (Exception e) {
                }
                if (fileobj != null) {
                    file2 = new StorageFile(fileobj, this.context);
                }
            }
        return file2;
    }

    public boolean rename(String newName) {
        // Intermediate name used for case-only renames: newName, a dot and the current
        // milliseconds.
        String xName = newName + "." + System.currentTimeMillis();
        final String oldName = this.getName();
        if (oldName == null) return false;
        if (this.isDocument == true) {
            if (oldName.equals(newName) == true) {
                return documentFile.renameTo(newName);
            } else {
                // When the names differ only in letter case, as a.pdf and A.pdf, the entry goes
                // first to A.pdf.<millis> and then to A.pdf. On a case-insensitive store a direct
                // rename would see the same name.
                if (oldName.equalsIgnoreCase(newName) == true) {
                    if (documentFile.renameTo(xName) == true) {
                        return documentFile.renameTo(newName);
                    } else {
                        return false;
                    }
                } else {
                    return documentFile.renameTo(newName);
                }
            }
        } else {
            // The new name stays in the same parent directory. The File held in this.file is not
            // updated, so callers reopen the entry by its new name.
            String parent = this.file.getParentFile().getAbsolutePath();
            File xFile = new File(parent + "/" + xName);
            if (oldName.equals(newName) == true) {
                return this.file.renameTo(new File(parent + "/" + newName));
            } else {
                if (oldName.equalsIgnoreCase(newName) == true) {
                    if (this.file.renameTo(xFile) == true) {
                        return xFile.renameTo(new File(parent + "/" + newName));
                    } else {
                        return false;
                    }
                } else {
                    return this.file.renameTo(new File(parent + "/" + newName));
                }
            }
        }
    }

    public String uniqueName(String src) {
        // Inserts a counter before the extension: for Doc.pdf it tries Doc 1.pdf, then Doc 2.pdf.
        // A name whose only dot is at index 0, such as .cfg, gets the counter at the end: .cfg 1.
        int ext = src.lastIndexOf(".");
        String oName = src;
        String sExt = "";
        if (ext > 0) {
            oName = src.substring(0, ext);
            sExt = src.substring(ext);
        }
        int i = 1;
        while (this.findChild(src) != null) {
            src = oName + " " + i + sExt;
            i++;
        }
        return src;
    }

    public boolean createDirectory(String name) {
        // For documents, success means the provider returned the new directory. For files, mkdir
        // is false if the entry already exists or the parent is missing.
        if (this.isDocument == true) {
            androidx.documentfile.provider.DocumentFile created = this.documentFile.createDirectory(name);
            if (created != null) {
                return true;
            } else {
                return false;
            }
        } else {
            File fileobject = new File(this.file.getAbsolutePath() + "/" + name);
            return fileobject.mkdir();
        }
    }

    public boolean moveDocument(String sSrc, StorageFile dst) {
        // sSrc is the URI string of the source's parent, which DocumentsContract.moveDocument
        // requires; that call exists from API 24, hence the SDK test. Older systems and any
        // provider error return false so moveTo can fall back to copying.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 23) {
            LogUtil.logDebug(this.documentFile.getUri().toString());
            LogUtil.logDebug(sSrc);
            LogUtil.logDebug(dst.getDocumentFile().getUri().toString());
            try {
                Uri furi = DocumentsContract.moveDocument(this.context.getContentResolver(),
                        this.getDocumentFile().getUri(),
                        Uri.parse(sSrc),
                        dst.getDocumentFile().getUri());
                if (furi != null) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public boolean moveTo(String sSrc, StorageFile dst) {

        // Both sides must use the same kind of backing, and the target must be a directory.
        if (this.isDocument != dst.isDocument) return false;

        //ディレクトリかどうか
        if (dst.isDirectory() == false) return false;

        //移動を試みる
        if (this.isDocument) {
            boolean result = false;
            // If the provider cannot move, the tree is copied and the source deleted piece by
            // piece.
            result = moveDocument(sSrc, dst);
            if (result == false) {
                //コピーによる
                result = copyTree(this, dst);
            }
            return result;
        } else {
            //移動
            File srcfile = this.file;
            // File entries move by renameTo, which returns false instead of copying when it cannot
            // move directly, for example across volumes. An existing target is never replaced.
            File dstfile = new File(dst.getFile().getAbsolutePath() + "/" + srcfile.getName());
            //既にあるか？
            if (dstfile.exists()) {
                return false;
            } else {
                return this.file.renameTo(dstfile);
            }
        }
    }

    public int writeStream(String path, InputStream istream, ProgressDialog dlg, boolean overwrite) {
        // Writes istream to the child named path. It returns 1 on success, 0 if the temp file
        // cannot be made or renamed, -1 if the dialog was dismissed, -2 on an I/O error and -3 if
        // the entry exists and overwrite is false.
        int ret = 1;
        StorageFile entry = this.getChild(path);
        if (overwrite == true || entry.exists() == false) {
            InputStream is = istream;
            OutputStream os = null;
            StorageFile tempfile = null;
            final int ext = path.lastIndexOf(".");
            // The temp file takes the text after the last dot: book.PDF gives a temp ending in
            // .pdf.
            tempfile = createTempFile(path.substring(ext + 1));
            if (tempfile == null) ret = 0;
            else {
                // With a dialog, the context must be AppGlobal, which keeps the owner activity's
                // screen on during the copy and releases it afterwards.
                if (dlg != null) ((AppGlobal) (context)).setKeepScreenOn(dlg.getOwnerActivity(), true);
                try {
                    if (this.isDocument == true) {
                        os = context.getContentResolver().openOutputStream(tempfile.getDocumentFile().getUri());
                    } else {
                        os = new FileOutputStream(tempfile.getFile(), false);
                    }
                    is = new BufferedInputStream(is, 10240);
                    os = new BufferedOutputStream(os, 10240);
                    int read;
                    byte[] buffer = new byte[10240];
                    int progress = 0;
                    boolean cancel = false;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                        progress += read;
                        //ダイアログがキャンセルされたら終了する
                        if (dlg != null) {
                            // Dismissing the dialog counts as cancelling; the loop stops at the
                            // next buffer.
                            if (dlg.isShowing() == false) {
                                cancel = true;
                                break;
                            }
                        }
                        // Progress is shown only while it fits within the dialog maximum, so a
                        // stream larger than expected leaves the bar at its last value.
                        if (dlg != null && progress <= dlg.getMax()) {
                            dlg.setProgress(progress);
                        }
                    }
                    os.flush();
                    os.close();
                    if (ret == 1) {
                        if (cancel == true) {
                            ret = -1;
                            tempfile.delete();
                        } else {
                            // The old entry is deleted only after the new data is fully written.
                            // If the rename then fails and the old entry still exists, the temp
                            // file is removed. If the old entry was already deleted, the data
                            // stays in the temp file.
                            boolean replaced = false;
                            if (entry.exists() == true) replaced = entry.delete();
                            boolean rc = tempfile.rename(path);
                            if (rc == false) {
                                if (replaced == false) tempfile.delete();
                                ret = 0;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from rename or delete, discards the temp file.
                    tempfile.delete();
                    ret = -2;
                } finally {
                    // The caller's stream is closed here once a temp file was made, whatever the
                    // outcome. On the -3 path and on temp creation failure it stays open.
                    if (istream != null) {
                        try {
                            istream.close();
                        } catch (Exception e) {
                            LogUtil.logError(e.getLocalizedMessage());
                        }
                    }
                }
                if (dlg != null) ((AppGlobal) (context)).setKeepScreenOn(dlg.getOwnerActivity(), false);
            }
        } else {
            // Returned without reading the stream when the entry exists and overwrite is false.
            ret = -3;
        }
        return ret;
    }

}
