package jp.TorviVex.SideBooks.DocumentView;

import java.io.FileInputStream;

/**
 * Runnable posted to the controller handler so streamPage runs with the opened stream on the
 * handler's thread.
 */
class DocumentController$PageLoader$PageLoadTask$StreamPostTask implements Runnable {
    final DocumentController$PageLoader$PageLoadTask task;
    final FileInputStream stream;

    DocumentController$PageLoader$PageLoadTask$StreamPostTask(DocumentController$PageLoader$PageLoadTask task, FileInputStream stream) {
        this.task = task;
        this.stream = stream;
    }

    @Override
    public void run() {
        DocumentController.PageLoader.streamPage(task.loader, stream, task.callback);
    }
}
