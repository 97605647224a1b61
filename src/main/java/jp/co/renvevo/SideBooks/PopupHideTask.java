/*
 * Waits on its own thread for the manager's screenSyncDelay seconds, read when the thread runs,
 * then posts a PopupHideRunnable so the slide-out starts on the handler's thread. With a delay of
 * 0 it posts at once, and an interrupted sleep just posts early.
 */
package jp.co.renvevo.SideBooks;

import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;

class PopupHideTask implements Runnable{

  final Handler handler;
  final View view;
  final TranslateAnimation slideOut;
  final MeetingSyncManager manager;
  
  PopupHideTask(MeetingSyncManager manager, Handler handler, View view, TranslateAnimation slideOut){
    this.manager = manager;
    this.handler = handler;
    this.view = view;
    this.slideOut = slideOut;
  }

  @Override
  public void run() {
    try{
      Thread.sleep(manager.screenSyncDelay * 1000);
    }catch(Exception ex){}
    handler.post(new PopupHideRunnable(this));
  }
}
