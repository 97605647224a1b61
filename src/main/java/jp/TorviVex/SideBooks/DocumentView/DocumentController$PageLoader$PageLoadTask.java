package jp.TorviVex.SideBooks.DocumentView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Background job: downloads one page, opens its file, and hands the stream to the handler.
 */
class DocumentController$PageLoader$PageLoadTask implements Runnable {
    final DocumentController.PageLoader loader;
    final int pageIndex;
    final DocumentController.PageLoader.PageCallback callback;

    DocumentController$PageLoader$PageLoadTask(final DocumentController.PageLoader loader, final int pageIndex, final DocumentController.PageLoader.PageCallback callback) {
        this.loader = loader;
        this.pageIndex = pageIndex;
        this.callback = callback;
    }

    @Override
    public void run() {
        // pageIndex is zero-based while downloadPage takes one-based pages; only a result of 1
        // continues.
        if( loader.controller.renderer.downloadPage( pageIndex + 1, 1, loader.controller.docInfo.version ) != 1 ) return;
        final File imageFile = new File( (String) DocumentController.PageLoader.getPagePaths(loader).get(pageIndex) );
        if( ! imageFile.exists() ) return;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream( imageFile );
            // The stream is left open here; the posted task receives it.
            loader.controller.handler.post(new DocumentController$PageLoader$PageLoadTask$StreamPostTask(this, stream));
        }catch( IOException e ){
            LogUtil.logError( e.getLocalizedMessage() );
            // A file that exists but cannot be opened is deleted so a later load downloads it
            // again.
            imageFile.delete();
        }catch( Exception e ){
            LogUtil.logError( e.getLocalizedMessage() );
        }
    }
}
