/*
 * Runs on the handler's thread and starts the slide-out only while the manager still has a popup
 * attached to a window.
 */
package jp.co.renvevo.SideBooks;

class PopupHideRunnable implements Runnable {
  final PopupHideTask task;
  PopupHideRunnable(PopupHideTask task){
    this.task = task;
  }
  
  @Override
  public void run() {
    if(task.manager.popupView != null){
      if(task.manager.popupView.getParent()!=null){
        task.view.startAnimation(task.slideOut);
      }
    }
  }  
}
