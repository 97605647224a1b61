/*
 * Builds and runs a settings screen that works in three modes, chosen from the launching intent:
 * details for one book or folder, reader settings opened from the document view, or the top-level
 * app settings. onCreate copies the home path and the current book's message settings into fields,
 * then buildPreferences assembles the categories that fit the mode. Most listeners write straight
 * to appGlobal.prefs, while renames, the home path and the message settings are held in fields
 * until finishWithResult saves them. The result intent tells the caller what changed. Child
 * screens and the folder picker report back through onActivityResult, matched by request codes
 * 9100, 9200 and 5963.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import app.account.DocumentDatabase;

import app.document.BasePreferenceActivity;
import app.document.ImagePreference;
import app.document.SeekBarPreference;
import app.document.StorageFile;

import app.download.BookNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class SettingActivity extends BasePreferenceActivity {
	/**
	 * Set when the edited book, or a reader setting that the document view must reload, has
	 * changed; finishWithResult then saves bookItem to the database and returns it to the caller.
	 */
	private boolean bookChanged = false;
	private boolean fromDocumentView = false;
	/**
	 * Working copies of the current book's message auto-view flag (0 or 1) and interval in
	 * seconds, taken in onCreate and written to the database only in finishWithResult if they
	 * differ.
	 */
	private int splitMode = 0, spacing=0;
	/**
	 * Holds the first password entry between the "new password" dialog and the confirmation dialog
	 * that compares against it.
	 */
	private String password;
	/**
	 * Pending home folder, a file path or a content tree URI string; it replaces
	 * appGlobal.localHomePath only in finishWithResult, and only when bookChanged is false.
	 */
	private String localHomePath;
	
	/**
	 * Item passed in as "bookItemBean"; null means no book is being edited. It is replaced by the
	 * copy that the margin and viewer screens return.
	 */
	private DocumentItem bookItem = null;
	private Preference accessoryPreference;
	/**
	 * Remembered by the chooser's OK button so that onActivityResult can update this preference's
	 * summary once the tree picker returns.
	 */
	private Preference homePathPreference;
	private AppGlobal appGlobal;
	private Activity activity;
	
	/**
	 * Shows the message text for the accessory id returned by AccessoryActivity as the summary,
	 * and stores the id under "accessoryID".
	 */
	private void applyAccessory(int id){
		String accessory = appGlobal.getResultMessage(id);
    	accessoryPreference.setSummary(accessory);
		appGlobal.prefs.putInt("accessoryID", id);
    }
    
    /**
     * Saves both the checkbox and the slider value, then applies them to this window at once; the
     * saved value is stored even when the device setting is in use.
     */
    private void applyBrightness(SeekBarPreference p, Object newValue){
		boolean deviceBrightness = p.checked;
		// With the checkbox on, the override is -1, which hands brightness back to the system;
		// otherwise a slider value of 50 gives 0.5f.
		float value = deviceBrightness ? -1.0f : ((Integer)newValue /100.0f);
		appGlobal.prefs.putBoolean("brightnessUseDevice", deviceBrightness);
		appGlobal.prefs.putInt("brightness", (Integer)newValue);
		
		// A slider at 0 would set the window to exactly 0, so it is raised to 0.01, the lowest
		// level this code sets.
		if(value == 0.0f) value = 0.01f;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = value;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Locking asks appGlobal for the orientation code it reports for this activity, and unlocking
	 * uses UNSPECIFIED. The code is saved as "CurrentOrientation", which onResume reapplies.
	 */
	private void applyRotationLock(boolean lock){
	    int orientation = lock ? appGlobal.getOrientationCode(this) : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		setRequestedOrientation(orientation);
	    appGlobal.prefs.putInt("CurrentOrientation",orientation);
		appGlobal.prefs.putBoolean("RotationLock", lock);
	}
	
    /**
     * Runs in two rounds. With confirm false, it asks for a new password and keeps it in the
     * password field; OK then reopens the dialog with confirm true. The second entry must match,
     * or a toast appears and the cycle starts again. The dialog cannot be dismissed outside its
     * buttons.
     */
    private void showPasswordDialog(Preference p, boolean confirm){
    	final boolean confirmPassword = confirm;

    	final Preference preference = p;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	final EditText input = new EditText(this);
    	builder.setTitle(getString(R.string.password_active));
    	if(confirm)
    		builder.setMessage(getString(R.string.message_confirm_password));
    	else
    		builder.setMessage(getString(R.string.message_new_password));
    	builder.setView(input);
    	builder.setCancelable(false);
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The switch listener has already saved appStartLock as true before opening this dialog,
		// so cancelling in either round turns the flag and the switch back off.
		builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				appGlobal.prefs.putBoolean("appStartLock", false);
				((SwitchPreference)preference).setChecked(false);
			}
	    });
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only a matching confirmation enables the lock and stores the password, encrypted
				// through DocumentViewUtils.encryptAes.
				if(confirmPassword){
			    	String value = input.getText().toString();
			    	if(value.equals(password)){
						appGlobal.prefs.putBoolean("appStartLock", true);
						appGlobal.prefs.putString("appPassWord", DocumentViewUtils.encryptAes(value));
			    	} else {
			    		appGlobal.showToast(getString(R.string.error_wrong_password));
			    		showPasswordDialog(preference, false);
			    	}
				}else{
		        	// First round: the entry is only kept in memory; nothing is saved until it is
		        	// confirmed.
		        	password = input.getText().toString();
		        	showPasswordDialog(preference, true);
				}
			}
	    });
		
    	builder.show();
	}
    
    /**
     * Shared by the back key and the back button, so leaving the screen either way saves the same
     * state. A changed book takes priority. The home folder is applied only when no book changed,
     * and the message settings are checked every time.
     */
    private void finishWithResult() {
		Intent intent = new Intent();
		// The edited item is written to the database and also returned as "bookItemBean", so the
		// caller can refresh its own copy.
		if(bookChanged){
			//データベースに保存
			DocumentDatabase db = new DocumentDatabase(getApplicationContext(), appGlobal.databaseName);
			if(bookItem != null) db.saveFileInfo(bookItem);
			db.close();
			
			intent.putExtra("bookItemBean", bookItem);
		}else{
			// Order matters here: onBookChanged gets the old folder's ".setting" path before the
			// field changes, and onSourceChanged gets the new one afterwards. The caller learns of
			// the switch through "changeLocalHomeSetting".
			if(!localHomePath.equals(appGlobal.localHomePath)){
				appGlobal.onBookChanged(appGlobal.localHomePath + "/.setting");
				appGlobal.prefs.putString("localHomePath", localHomePath);
				appGlobal.localHomePath = localHomePath;
				// A content: URI means the folder came from the document tree picker, and the app
				// then runs in offline mode; a plain path turns offline mode off.
				appGlobal.isOfflineMode = appGlobal.localHomePath.startsWith("content:") ? true : false;
				appGlobal.onSourceChanged(appGlobal.localHomePath + "/.setting");
				intent.putExtra("changeLocalHomeSetting",  true);
			}
		}
		
		//メッセージ自動送り設定の保存
		if(appGlobal.currentBook.rowId > 0
				&& (appGlobal.currentBook.msgAutoView != splitMode
				|| appGlobal.currentBook.msgInterval != spacing)){
			// Reached only when a current book exists (rowId greater than 0) and either the flag
			// or the interval differs from the book's values, so the in-memory book and the
			// database stay in step.
			appGlobal.currentBook.msgAutoView = splitMode;
			appGlobal.currentBook.msgInterval = spacing;
			DocumentDatabase db = new DocumentDatabase(getApplicationContext(), appGlobal.databaseName);
			db.setMessageSettings(appGlobal.currentBook.rowId, splitMode, spacing);
			db.close();
		}
		
		// The result code is 0 whatever happened; the caller learns what changed only from the
		// extras.
		setResult(0, intent);
		finish();
		
		// Called after finish() so that the closing animation replaces the default transition.
		this.overridePendingTransition(R.anim.fade_out,R.anim.fade_in);
	}

    /**
     * The check is the rename itself: appGlobal.renameDocument renames the item and returns
     * success, and a failure shows the invalid-name toast. Callers therefore update fields only
     * after the rename has happened.
     */
    private boolean isValidBookName(DocumentItem item, String name) {
    	if(appGlobal.renameDocument(item, name)) {
    		return true;
		} else {
			appGlobal.showToast(getString(R.string.error_document_name));
			return false;
		}
	}
    
    /**
     * A confirmation dialog comes first; OK opens the system document tree picker with request
     * code 5963, and onActivityResult checks and applies the folder that is picked.
     */
    private void showHomePathChooser(Preference p){
    	final Preference preference = p;
    	final SettingActivity owner = this;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(p.getTitle().toString());
		builder.setMessage(R.string.message_localFolderEdit);
		builder.setIcon(R.drawable.ic_menu_directory);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			Environment.isExternalStorageManager();
		}

		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			Handler handler = new Handler(){
				@Override
				public void handleMessage (Message msg){
					//UI Thread work here
					if(msg.what < 0) return;
					String path = (String)msg.obj;
					if(!localHomePath.equals(path)){
						File c = new File(path);
						//選択したディレクトリの確認
						if(c.isDirectory() && c.canRead()){
							preference.setSummary((String)msg.obj);
							localHomePath = path;
						}
					}
				}
			};

			//ダイアログの表示
			homePathPreference = preference;
			// The preference is stored before the picker opens, because the picker result arrives
			// later in onActivityResult, which needs it to update the summary.
			owner.appGlobal.openDocumentTree(owner, 5963);
			}});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				}});
		builder.show();
    }
    
	/**
	 * Shows a non-cancelable spinner while the work runs on a background thread. The progress
	 * dialog is dismissed from that thread once the delete returns: on the local shelf the file
	 * itself goes (appGlobal.deleteDocument), on a server shelf the download goes and its cover
	 * stays (appGlobal.loadCover).
	 */
	private void deleteBook(DocumentItem bookItem) {
		// Copied into a local that never changes so that the anonymous Runnable can capture it.
		DocumentItem item = bookItem;

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.message_deleting));
		progress.setIndeterminate(true);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.show();

		Runnable task = new Runnable() {
			public void run() {
				// Shelf 0 is the local shelf, where the document is deleted with an empty second
				// argument; any other shelf goes through loadCover.
				if (appGlobal.shelfId == 0)
					appGlobal.deleteDocument(item, "");
				else
					appGlobal.loadCover(item);
				if (progress.isShowing())
					progress.dismiss();
				appGlobal.showToast( getString(R.string.message_deleted));
			}
		};
		(new Thread(task)).start();
	}
	
	/**
	 * Categories are added in a fixed order: book info and display (book mode), general view
	 * settings (from the document view or with no book), message auto-view (current book, tabs
	 * enabled, no book item), PDF defaults (top level in portrait), then help, which is always
	 * added. Before each category after the first, the blank separator is appended to the previous
	 * one.
	 */
	private PreferenceScreen buildPreferences(){
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    	PreferenceCategory prefCat = null;
    	
    	// One disabled, empty row, reused as a spacer at the end of each category that another
    	// category follows.
    	final Preference seperator = new Preference(this);
        seperator.setTitle("");
        seperator.setSummary("");
        seperator.setEnabled(false);
    	
        // Book mode: the info category holds rename fields, the detail block and delete, and local
        // files or PDFs also get a display category.
        if(bookItem != null){
        	//bookItemが選択されている場合
        	final String extension = bookItem.extension.toLowerCase();

        	prefCat = new PreferenceCategory(this);
        	prefCat.setTitle(R.string.acount_detail_info);
            root.addPreference(prefCat);
	        // For files the title rename edits viewName only. For folders the edit goes through
	        // renameDocument and the result is stored in viewName.
	        if(bookItem.isFolder == 0){
	        	//メニューを準備
	            final EditTextPreference titleName = new EditTextPreference(this);
	            titleName.setDialogTitle(R.string.menu_title_change);
	            titleName.setTitle(R.string.menu_title_change);
	            titleName.setText(bookItem.viewName);
	            titleName.setSummary(bookItem.viewName);
	            titleName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
	            titleName.getEditText().setSelectAllOnFocus(true);
	            // Items that are not local (isLocal 0) keep the title field but cannot edit it.
	            if (bookItem.isLocal == 0) 
	            titleName.setEnabled(false);
	            prefCat.addPreference(titleName);
	            titleName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String title = ((String)newValue).trim();
						// A title only has to be non-blank after trimming; nullable false makes ""
						// and "   " fail with a toast, and returning false leaves the old title in
						// place.
						boolean valid = isValidTitle(title, false);
						if(valid){
							bookItem.viewName = title;
							preference.setSummary(title);
							bookChanged = true;
						}
						return valid;
					}
	            });
	            
	            // Renaming the file on disk is offered only for local items, and the summary shows
	            // the name with its extension.
	            if (bookItem.isLocal != 0) {
		            final EditTextPreference fileName = new EditTextPreference(this);
		            fileName.setDialogTitle(R.string.menu_filename_change);
		            fileName.setTitle(R.string.menu_filename_change);
		            fileName.setText(bookItem.fileName);
		            fileName.setSummary(bookItem.fileName + "." + bookItem.extension);
		            fileName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		            fileName.getEditText().setSelectAllOnFocus(true);
		            // Not persistent, so the field stores no copy of its own; the name lives only
		            // in bookItem.
		            fileName.setPersistent(false);
		            // Disabled when opened from the document view, where that file is currently
		            // open.
		            if(fromDocumentView)fileName.setEnabled(false);
		            prefCat.addPreference(fileName);
		            fileName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							String fileName = ((String)newValue).trim();
							boolean valid = isValidBookName(bookItem, fileName);
							if(valid){
								bookItem.fileName = fileName;
								preference.setSummary(fileName + "." + bookItem.extension);
								bookChanged = true;
							}
							return valid;
						}
		            });
	            }
	        } else {
	        	//フォルダの場合
	            final EditTextPreference titleName = new EditTextPreference(this);
	            titleName.setDialogTitle(R.string.menu_foldername_change);
	            titleName.setTitle(R.string.menu_foldername_change);
	            titleName.setText(bookItem.fileName);
	            titleName.setSummary(bookItem.fileName);
	            titleName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
	            titleName.getEditText().setSelectAllOnFocus(true);
	            if (bookItem.isLocal == 0) titleName.setEnabled(false);
	            prefCat.addPreference(titleName);
	            titleName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// A folder name is checked by renaming it through renameDocument; on
						// success the new name goes into viewName and the summary.
						String fileName = ((String)newValue).trim();
						boolean valid = isValidBookName(bookItem, fileName);
						if(valid){
							bookItem.viewName = fileName;
							preference.setSummary(fileName);
							bookChanged = true;
						}
						return valid;
					}
	            });
	        }
	        
	        StringBuilder detailBuilder = new StringBuilder();
	        Bitmap previewImage = null;
			// The cover is read from the item's tag folder; when there is no file, a remote folder
			// gets the no_image placeholder, and any other item shows no image.
			File file = new File(bookItem.tag+"/thumbs/cover.png");
			if(file.exists()){
				try {
					previewImage = BitmapFactory.decodeStream(new FileInputStream(file));
				} catch (IOException e) {
					LogUtil.logError(e.getLocalizedMessage());
				}
			} else {
				if(bookItem.isLocal == 0 && bookItem.isFolder != 0){
					previewImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
				}
			}
			String size = DocumentViewUtils.formatSizeKb(bookItem.fileSize);
			// "spdf" is shown as "pdf", and the page count line below is then chosen by this
			// mapped type.
			String fileType = extension.equals("spdf") ? "pdf" : extension;
			String totalPage = String.valueOf(bookItem.totalPage);
			if(bookItem.fileType.equals("VIDEO")){
				// For videos, totalPage holds seconds: 125 gives "2:05", with the seconds padded
				// to two digits.
				String time = String.valueOf((int)(bookItem.totalPage / 60)) + ":" + String.format("%1$02d", bookItem.totalPage % 60);
    			detailBuilder.append("FileType : ").append(fileType).append("\n");  
    			detailBuilder.append("Time : ").append(time).append("\n");
    			detailBuilder.append("FileSize : ").append(size).append("\n");
			}else if(bookItem.fileType.equals("IMAGE") || bookItem.fileType.equals("OTHER")){
    			detailBuilder.append("FileType : ").append(fileType).append("\n");  
    			detailBuilder.append("FileSize : ").append(size).append("\n"); 
			}else if(fileType.equals("pdf") || fileType.equals("zip")|| fileType.equals("cbz")
					 || fileType.equals("rar") || fileType.equals("cbr")){
    			detailBuilder.append("FileType : ").append(fileType).append("\n");  
    			detailBuilder.append("PageCount : ").append(totalPage).append("\n");  
    			detailBuilder.append("FileSize : ").append(size).append("\n");  
			}
			if(bookItem.isFolder != 0){
				// A negative itemCount is shown as 0.
				String itemCount = String.valueOf(bookItem.itemCount < 0 ? 0 : bookItem.itemCount);
    			detailBuilder.append("FileType : ").append(getString(R.string.folder)).append("\n");
    			detailBuilder.append("Count : ").append(itemCount).append("\n");  
			}
			
			// Remote items add the owner ("----" when blank) and, when there is one, the edit
			// date, with a version suffix for files only.
			if (bookItem.isLocal == 0) {
	        	String userName = (bookItem.userName.equals(""))? "----" : bookItem.userName;
    			detailBuilder.append("User : ").append(userName).append("\n");
    			if(!bookItem.editDate.equals("")){
    				detailBuilder.append("Date : ").append(bookItem.editDate);
    				if(bookItem.isFolder == 0)
    					detailBuilder.append(" (ver."+bookItem.version+")");
    				detailBuilder.append("\n");
    			}
			}
			
			if(!bookItem.detail.equals("")){
				detailBuilder.append("\n").append(bookItem.detail);
			}
			
			// Built without attributes; the detail text and cover are given through its text and
			// image fields. Its change listener accepts every value.
			ImagePreference imagePreference = new ImagePreference(this, null);				
			imagePreference.setTitle(null);
			imagePreference.setSummary(null);
			imagePreference.setDefaultValue(0);

			imagePreference.text = detailBuilder.toString();
			imagePreference.image = previewImage;
			prefCat.addPreference(imagePreference);
			imagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue){
					return true;
				}
			});
            
	        // Delete is offered for every fileType except "OTHER", and it asks for confirmation
	        // first.
	        if (!bookItem.fileType.equals("OTHER")){
	            final Preference deleteBook = new Preference(this);
		        deleteBook.setTitle(R.string.menu_delete);
		        deleteBook.setSummary(R.string.menu_delete_summary);
		        prefCat.addPreference(deleteBook);
		        deleteBook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    		public boolean onPreferenceClick(Preference preference) {
		    			// Captures the item at the moment of the click, before the confirmation
		    			// dialog opens.
		    			final DocumentItem itemToDelete = bookItem;
		    			
		    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    			builder.setTitle(R.string.menu_delete);
		            	builder.setMessage("[ "+bookItem.viewName+" ]\n\n"+ getString(R.string.message_deleteConfirm));
		            	builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog,int which) {
		            			dialog.dismiss();
		            			deleteBook(itemToDelete);
		            		}});
		        		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog,int which) {
		        			}});
		        		builder.show();
		        		// Returning false tells the framework that the click was not consumed.
		        		return false;
		    		}});
	        }
	        // && binds tighter than ||, so this reads as (local file) or (any PDF); a remote PDF
	        // therefore gets the viewer entry but not the margin entry.
	        if(bookItem.isLocal == 1 && bookItem.isFolder == 0
	    		|| bookItem.fileType.equals("PDF")){
		        if(root.getPreferenceCount() >0)
					((PreferenceCategory)root.getPreference(root.getPreferenceCount() -1)).addPreference(seperator);
	
		        
	        	prefCat = new PreferenceCategory(this);
	        	prefCat.setTitle(R.string.acount_detail_display);
	            root.addPreference(prefCat);

	            // Margin editing (settingMode 1) is offered only for local items.
	            if(bookItem.isLocal != 0){
		            final Preference marginSetting = new Preference(this);
			        marginSetting.setTitle(R.string.menu_index_edit);
			        marginSetting.setSummary(R.string.settings_local_margin_summary);
			        prefCat.addPreference(marginSetting);
			        marginSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			    		public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getApplicationContext(), MarginSettingActivity.class);
							intent.putExtra("bookItemBean" , bookItem);
							intent.putExtra("settingMode", 1);
							intent.putExtra("fromDocumentView", fromDocumentView);
							startActivityForResult(intent, 9100);
							overridePendingTransition(R.anim.vertical_in,R.anim.vertical_out_half);
							return false;
			    		}});
	            }

		        final Preference viewerSetting = new Preference(this);
		        viewerSetting.setTitle(R.string.settings_pdfviewer);
		        viewerSetting.setSummary(R.string.settings_pdfviewer_summary);
		        prefCat.addPreference(viewerSetting);
		        viewerSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    		public boolean onPreferenceClick(Preference preference) {
		    			// BookNavigator.checkAccessAllowed can block the viewer settings; when it
		    			// returns false nothing opens.
		    			if(!BookNavigator.checkAccessAllowed(activity, appGlobal, bookItem)) return false;
						Intent intent = new Intent(getApplicationContext(), MarginSettingActivity.class);
						intent.putExtra("bookItemBean" , bookItem);
						intent.putExtra("settingMode", 2);
						intent.putExtra("fromDocumentView", fromDocumentView);
						// Both entries use request 9100, so onActivityResult takes back the edited
						// bookItem and marks the book changed the same way.
						startActivityForResult(intent, 9100);
						overridePendingTransition(R.anim.vertical_in,R.anim.vertical_out_half);
						return false;
		    		}});
	        }
        
        }
        
        //全体の設定
        if(fromDocumentView || !fromDocumentView && bookItem == null){
        
		// Runs when fromDocumentView is set or no book is given, which is the same as
		// fromDocumentView || bookItem == null; book mode from the file list skips these settings.
		if(root.getPreferenceCount() >0)
			((PreferenceCategory)root.getPreference(root.getPreferenceCount() -1)).addPreference(seperator);

        
        prefCat = new PreferenceCategory(this);
        prefCat.setTitle(R.string.settings_view);
        root.addPreference(prefCat);
        
        // Slider 0 to 100 in steps of 1, with a checkbox for using the device brightness (checked
        // by default); applyBrightness applies every change at once.
        final SeekBarPreference brightness = new SeekBarPreference(this, null);		
        brightness.setTitle(R.string.settings_brightness);
        brightness.setSummary(R.string.settings_brightness_summary);
		brightness.maxValue = 100;
		brightness.minValue = 0;
		brightness.valueLabel = "";
		brightness.titleText = " %";
		brightness.stepSize = 1;
		brightness.checkboxText = getString(R.string.settings_brightness_auto);
		brightness.checked = appGlobal.prefs.getBoolean("brightnessUseDevice", true);
		brightness.setDefaultValue(appGlobal.prefs.getInt("brightness", 100));
		prefCat.addPreference(brightness);
		brightness.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
				applyBrightness((SeekBarPreference)preference, newValue);
				return true;
			}
		});
		
		final ListPreference backGroundColor = new ListPreference(this);
		backGroundColor.setTitle(R.string.settings_background);
		backGroundColor.setDialogTitle(backGroundColor.getTitle());
		final CharSequence[] backGroundEntries = new CharSequence[]{getString(R.string.settings_background_black),getString(R.string.settings_background_gray1),getString(R.string.settings_background_gray2),getString(R.string.settings_background_gray3),getString(R.string.settings_background_white),};
		// Each value is the decimal form of an ARGB int: "-7829368" parses to 0xff888888, the gray
		// at index 2, which is also the default when nothing is stored.
		final CharSequence[] backGroundEntryValues = new CharSequence[]{"-16777216","-12303292","-7829368","-3355444","-1"};
		backGroundColor.setEntries(backGroundEntries);
		backGroundColor.setEntryValues(backGroundEntryValues);
		int color = appGlobal.prefs.getInt("backGroundColor",0xff888888);
		// Any stored color other than the four listed, including the default 0xff888888, selects
		// index 2.
		int index = color == 0xff000000 ? 0 : 2; 
		index = color == 0xff444444 ? 1 : index;
		index = color == 0xffcccccc ? 3 : index;
		index = color == 0xffffffff ? 4 : index;
		backGroundColor.setSummary(backGroundEntries[index]);
		backGroundColor.setValueIndex(index);
		prefCat.addPreference(backGroundColor);
		backGroundColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (value != null){
					ListPreference lp = (ListPreference)preference;
					appGlobal.prefs.putInt("backGroundColor", Integer.valueOf((String)value));
					lp.setValue((String)value);
					int i = Integer.valueOf((String)value);
					int index = i == 0xffffffff ? 4 : 2;
					index = i == 0xffcccccc ? 3 : index;
					index = i == 0xff444444 ? 1 : index;
					index = i == 0xff000000 ? 0 : index;
					lp.setSummary(backGroundEntries[index]);
					if(fromDocumentView)bookChanged = true;
				}
				// Returning false stops the ListPreference from saving the value itself; the
				// listener has already stored it as an int, set the value and updated the summary.
				return false;
			}
		});
		
		final SwitchPreference appStartLock = new SwitchPreference(this);
		// The switch saves its new state first, and turning it on starts the password dialogs.
		// Turning it off only clears the flag; the stored password is not changed here.
		appStartLock.setChecked(appGlobal.prefs.getBoolean("appStartLock", false));
		appStartLock.setTitle(R.string.password_active);
		appStartLock.setSummary(R.string.password_active_message);
		prefCat.addPreference(appStartLock);
		appStartLock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	boolean active = (boolean)newValue;
		    	boolean enabled = appGlobal.prefs.getBoolean("appStartLock",false);
		    	// If the saved flag already matches, nothing is saved and no dialog opens; this
		    	// happens when a cancelled dialog reverts the switch.
		    	if(enabled == active) return true;
	    		appGlobal.prefs.putBoolean("appStartLock", active);
				if(active) 
					showPasswordDialog(preference , false);
				return true;
					
			}
		});
		
		final SwitchPreference screenLock = new SwitchPreference(this);
		// The chosen orientation is applied by applyRotationLock at once and saved for onResume.
		screenLock.setChecked(appGlobal.prefs.getBoolean("RotationLock", false));
		screenLock.setTitle(R.string.settings_rotetion_lock);
		screenLock.setSummary(R.string.settings_rotetion_lock_summary);
		prefCat.addPreference(screenLock);
		screenLock.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
				applyRotationLock(((Boolean)newValue).booleanValue());
				return true;
			}
		});
		
		// The accessory entry appears only at the top level, not for a book and not from the
		// document view.
		if(!fromDocumentView && bookItem == null){
	        accessoryPreference = new Preference(this);
	        accessoryPreference.setTitle(R.string.menu_accessory);
			int id = appGlobal.prefs.getInt("accessoryID", 1);
	    	String summary = appGlobal.getResultMessage(id);
	    	accessoryPreference.setSummary(summary);
	        prefCat.addPreference(accessoryPreference);
	        accessoryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    		public boolean onPreferenceClick(Preference preference) {
	    			Intent intent = new Intent(getApplicationContext(), AccessoryActivity.class);
	    			// AccessoryActivity returns the chosen id as its result code; onActivityResult
	    			// applies it only when that code is positive.
	    			startActivityForResult(intent, 9200);
	    			overridePendingTransition(R.anim.vertical_in,R.anim.vertical_out_half);
	    			return false;
	    		}});
		}

		final Activity settingActivity = this; 
		
        final SwitchPreference statusBarVisible = new SwitchPreference(this);
        statusBarVisible.setChecked(appGlobal.prefs.getBoolean("StatusbarVisible", false));
        statusBarVisible.setTitle(R.string.settings_statusbar_visible);
        statusBarVisible.setSummary(R.string.settings_statusbar_visible_summary);
		prefCat.addPreference(statusBarVisible);
		statusBarVisible.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
		    	boolean visible = ((Boolean)newValue).booleanValue();
    			appGlobal.prefs.putBoolean("StatusbarVisible", visible);
        		// Fullscreen is turned on only when the bar is hidden and the screen was opened
        		// from the document view; otherwise it is cleared. This matches the rule in
        		// onResume.
        		if(!visible && fromDocumentView)settingActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		else settingActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
				return true;
			}
		});
        
        final SwitchPreference navigationbarVisible = new SwitchPreference(this);
        navigationbarVisible.setChecked(appGlobal.prefs.getBoolean("navigationbarVisible", true));
        navigationbarVisible.setTitle(R.string.settings_navigationbar_visible);
        navigationbarVisible.setSummary(R.string.settings_navigationbar_visible_summary);
		prefCat.addPreference(navigationbarVisible);
        navigationbarVisible.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
		    	boolean visible = ((Boolean)newValue).booleanValue();
    			appGlobal.prefs.putBoolean("navigationbarVisible", visible);
				return true;
			}
		});
        
        final SwitchPreference indexMapVisible = new SwitchPreference(this);
        indexMapVisible.setChecked(appGlobal.prefs.getBoolean("enableIndexMapView", true));
        indexMapVisible.setTitle(R.string.settings_index_map_visible);
        indexMapVisible.setSummary(R.string.settings_index_map_visible_summary);
		prefCat.addPreference(indexMapVisible);
        indexMapVisible.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
		    	boolean visible = ((Boolean)newValue).booleanValue();
    			appGlobal.prefs.putBoolean("enableIndexMapView", visible);
				return true;
			}
		});
        
        final SwitchPreference linkButtonVisible = new SwitchPreference(this);
        // With nothing stored, the switch starts from prefs.autoSync.
        linkButtonVisible.setChecked(appGlobal.prefs.getBoolean("visibleLinkButton", appGlobal.prefs.autoSync));
        linkButtonVisible.setTitle(R.string.settings_linkbutton_visible);
        linkButtonVisible.setSummary(R.string.settings_linkbutton_visible_summary);
		prefCat.addPreference(linkButtonVisible);
        linkButtonVisible.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue){
		    	boolean visible = ((Boolean)newValue).booleanValue();
    			appGlobal.prefs.putBoolean("visibleLinkButton", visible);
    			if(fromDocumentView)bookChanged = true;
				return true;
			}
		});
		
		// Home folder choice appears only at the top level on the local shelf (shelfId 0).
		if(!fromDocumentView && bookItem == null && appGlobal.shelfId == 0){
	        String storagePath = appGlobal.localHomePath;
	        // In offline mode the home path is a content URI, so it is turned into a readable path
	        // for the summary.
	        if(appGlobal.isOfflineMode)
	        	storagePath = StorageFile.resolvePath(Uri.parse(appGlobal.localHomePath), this);
        final Preference localFolder = new Preference(this);
        localFolder.setTitle(R.string.menu_storage_path);
        localFolder.setSummary(storagePath);
		prefCat.addPreference(localFolder);
		localFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	@Override
	    	public boolean onPreferenceClick(Preference preference) {
				showHomePathChooser(preference);
	    		return false;}});
        // The entry stays visible but disabled when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        	localFolder.setEnabled(false);
		}
        }

		// Message auto-view settings need a current book with a database row and tabs enabled, and
		// appear only when no item is being edited.
		if(appGlobal.currentBook.rowId > 0 && appGlobal.prefs.tabEnabled && bookItem == null){
			
			if(root.getPreferenceCount() >0)
				((PreferenceCategory)root.getPreference(root.getPreferenceCount() -1)).addPreference(seperator);

			prefCat = new PreferenceCategory(this);
			prefCat.setTitle(R.string.settings_OuYouModeSettings);
			root.addPreference(prefCat);
			
			SeekBarPreference autoSpace = new SeekBarPreference(this, null);		
			autoSpace.setTitle(R.string.settings_OuYou_autoTime);
			autoSpace.setSummary(R.string.settings_OuYou_autoTime_summary);
			// Interval from 0 to 30 seconds, in steps of 1, starting at the current book's stored
			// interval.
			autoSpace.maxValue = 30;
			autoSpace.minValue = 0;
			autoSpace.valueLabel = "";
			autoSpace.titleText = " " + getString(R.string.second);
			autoSpace.stepSize = 1;
			autoSpace.visible = false;
			autoSpace.checked = false;
			autoSpace.setDefaultValue(spacing);
			prefCat.addPreference(autoSpace);
			autoSpace.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue){
					// Only the working field changes; finishWithResult compares it with the book
					// and saves it.
					spacing = (int)newValue;
					
					return true;
				}
			});
			
			SwitchPreference splitMessage = new SwitchPreference(this);
			splitMessage.setChecked(splitMode != 0);
			splitMessage.setTitle(R.string.settings_OuYou_split);
			splitMessage.setSummary(R.string.settings_OuYou_split_summary);
			prefCat.addPreference(splitMessage);
			splitMessage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue){
					boolean splitMode2 = ((Boolean)newValue).booleanValue();
					splitMode = splitMode2 ? 1 : 0;
			
					return true;
				}
			});
			}
		
		// Default PDF reading settings appear only at the top level and only when the saved
		// orientation is portrait.
		if(!fromDocumentView && bookItem == null && appGlobal.prefs.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if(root.getPreferenceCount() >0)
				((PreferenceCategory)root.getPreference(root.getPreferenceCount() -1)).addPreference(seperator);
			
			
			
			//[PDF]ページ送り・向き・表紙・ページめくりの設定
			prefCat = new PreferenceCategory(this);
			prefCat.setTitle(R.string.settings_pdf);
			root.addPreference(prefCat);
			
			final ListPreference readDirection = new ListPreference(this);
			readDirection.setTitle(R.string.settings_readDirection);
			readDirection.setDialogTitle(readDirection.getTitle());
			final CharSequence[] readDirectionrEntries = new CharSequence[] { getText(R.string.settings_readDirection_left_right),getText(R.string.settings_readDirection_right_left) };
			final CharSequence[] readDirectionEntryValues = new CharSequence[] { "0", "1" };
			readDirection.setEntries(readDirectionrEntries);
			readDirection.setEntryValues(readDirectionEntryValues);
			// The stored int is used straight as an array index, so only 0 and 1 are valid here.
			int value = appGlobal.prefs.getInt("readDirection", 0);
			readDirection.setSummary(readDirectionrEntries[value]);
			readDirection.setValueIndex(value);
			prefCat.addPreference(readDirection);
			readDirection.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null){
						ListPreference lp = (ListPreference)preference;
					int value = Integer.valueOf((String)newValue);
						appGlobal.prefs.putInt("readDirection", value );
						lp.setValue((String)newValue);
						lp.setSummary(readDirectionrEntries[value]);
					}
					// As with the other lists, the value is saved by hand and false is returned so
					// the framework does not save it as well.
					return false;
				}
			});
			
			final ListPreference marginScale = new ListPreference(this);
			marginScale.setTitle(R.string.settings_canvas_margin);
			marginScale.setDialogTitle(marginScale.getTitle());
			final CharSequence[] canvasMarginEntries = new CharSequence[] {getText(R.string.settings_canvas_margin_normal),getText(R.string.settings_canvas_margin_wide),getText(R.string.settings_canvas_margin_narrow)};
			final CharSequence[] canvasMarginEntryValues = new CharSequence[]{"0","1","2"};
			marginScale.setEntries(canvasMarginEntries);
			marginScale.setEntryValues(canvasMarginEntryValues);
			// docMargin 4.0 selects entry 1 and 0.0 selects entry 2; 40, the default, or any other
			// value selects entry 0.
			int index = appGlobal.prefs.getFloat("docMargin", 40) == 4.0f ? 1 : 0; 
			index = appGlobal.prefs.getFloat("docMargin", 40) == 0f ? 2 : index; 
			marginScale.setSummary(canvasMarginEntries[index]);
			marginScale.setValueIndex(index);
			prefCat.addPreference(marginScale);
			marginScale.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					if (value != null){
						ListPreference lp = (ListPreference)preference;
						// The inverse mapping: "0" stores 40, "1" stores 4 and "2" stores 0, so
						// reopening the screen picks the same entry.
						float i = 40.0f;
						int index = 0;
						if(value.equals("1")) {
							i = 4.0f;
							index = 1;
						}
						if(value.equals("2")) {
							i = 0.0f;
							index = 2;
						}
						appGlobal.prefs.putFloat("docMargin", i);
						lp.setValue((String)value);
						lp.setSummary(canvasMarginEntries[index]);
					}
					return false;
				}
			});
			
			final ListPreference doublePageOrSingle = new ListPreference(this);
			doublePageOrSingle.setTitle(R.string.settings_display_mode);
			doublePageOrSingle.setDialogTitle(doublePageOrSingle.getTitle());
			final CharSequence[] dispEntries = new CharSequence[] { getText(R.string.settings_display_mode_spread),getText(R.string.settings_display_mode_page) };
			final CharSequence[] dispEntryValues = new CharSequence[] { "0", "1" };
			doublePageOrSingle.setEntries(dispEntries);
			doublePageOrSingle.setEntryValues(dispEntryValues);
			// doublePage true selects entry 0; picking "0" stores true and "1" stores false. The
			// cover and curl lists below use the same mapping.
			index  = appGlobal.prefs.getBoolean("doublePage", true) ? 0 : 1;
			doublePageOrSingle.setSummary(dispEntries[index]);
			doublePageOrSingle.setValueIndex(index);
			prefCat.addPreference(doublePageOrSingle);
			doublePageOrSingle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null){
						ListPreference lp = (ListPreference)preference;
						int value = Integer.valueOf((String)newValue);
						appGlobal.prefs.putBoolean("doublePage", value == 0 ? true : false );
						lp.setValue((String)newValue);
						lp.setSummary(dispEntries[value]);
					}
					return false;
				}			
			});

			final ListPreference isFirstPageCover = new ListPreference(this);
			isFirstPageCover.setTitle(R.string.settings_display_cover);
			isFirstPageCover.setDialogTitle(isFirstPageCover.getTitle());
			final CharSequence[] coverEntries = new CharSequence[] { getText(R.string.settings_display_cover_yes),getText(R.string.settings_display_cover_no) };
			final CharSequence[] coverEntryValues = new CharSequence[] { "0", "1" };
			isFirstPageCover.setEntries(coverEntries);
			isFirstPageCover.setEntryValues(coverEntryValues);
			index = appGlobal.prefs.getBoolean("firstIsCover", true) ? 0 : 1;
			isFirstPageCover.setSummary(coverEntries[index]);
			isFirstPageCover.setValueIndex(index);
			prefCat.addPreference(isFirstPageCover);
			isFirstPageCover.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null){
						ListPreference lp = (ListPreference)preference;
						int value = Integer.valueOf((String)newValue);
						appGlobal.prefs.putBoolean("firstIsCover", value == 0 ? true : false );
						lp.setValue((String)newValue);
						lp.setSummary(coverEntries[value]);
					}
					return false;
				}
			});
			
			final ListPreference curlMode = new ListPreference(this);
			curlMode.setTitle(R.string.settings_curl_mode);
			curlMode.setDialogTitle(curlMode.getTitle());
			final CharSequence[] curlModeEntries = new CharSequence[] { getText(R.string.settings_curl_mode_slide),getText(R.string.settings_curl_mode_curl) };
			final CharSequence[] curlModeEntryValues = new CharSequence[] { "0", "1" };
			curlMode.setEntries(curlModeEntries);
			curlMode.setEntryValues(curlModeEntryValues);
			index = appGlobal.prefs.getBoolean("curlMode", true) ? 0 : 1;
			curlMode.setSummary(curlModeEntries[index]);
			curlMode.setValueIndex(index);
			prefCat.addPreference(curlMode);
			curlMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null){
						ListPreference lp = (ListPreference)preference;
						int value = Integer.valueOf((String)newValue);
						appGlobal.prefs.putBoolean("curlMode", value == 0 ? true : false );
						lp.setValue((String)newValue);
						lp.setSummary(curlModeEntries[value]);
					}
					return false;				
				}
			});
			
			final ListPreference scrollByFinger = new ListPreference(this);
			scrollByFinger.setTitle(R.string.settings_by_finger_scroll);
			scrollByFinger.setDialogTitle(scrollByFinger.getTitle());
			final CharSequence[] scrollEntries = new CharSequence[] { getText(R.string.settings_by_finger_scroll_off),getText(R.string.settings_by_finger_scroll_on) };
			final CharSequence[] scollEntryValues = new CharSequence[] { "0", "1" };
			scrollByFinger.setEntries(scrollEntries);
			scrollByFinger.setEntryValues(scollEntryValues);
			// Reversed from the lists above: freeScroll true selects entry 1, and picking "1"
			// stores true.
			index = appGlobal.prefs.getBoolean("freeScroll", false) ? 1 : 0;
			scrollByFinger.setSummary(scrollEntries[index]);
			scrollByFinger.setValueIndex(index);
			prefCat.addPreference(scrollByFinger);
			scrollByFinger.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null){
						ListPreference lp = (ListPreference)preference;
						int value = Integer.valueOf((String)newValue);
						appGlobal.prefs.putBoolean("freeScroll", value == 0 ? false : true );
						lp.setValue((String)newValue);
						lp.setSummary(scrollEntries[value]);
					}
					return false;				
				}
			});
		}
		
		if(root.getPreferenceCount() >0)
			((PreferenceCategory)root.getPreference(root.getPreferenceCount() -1)).addPreference(seperator);

		prefCat = new PreferenceCategory(this);
		prefCat.setTitle(R.string.settings_help);
		root.addPreference(prefCat);

		Preference usage = new Preference(this);
		usage.setTitle(R.string.setting_usage);
		usage.setSummary(R.string.setting_usage_summary);
		prefCat.addPreference(usage);

		Preference copyright = new Preference(this);
		copyright.setTitle(R.string.settings_copyright);
		copyright.setSummary(getString(R.string.copyright).replace("%s", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		prefCat.addPreference(copyright);

		Preference version = new Preference(this);
		version.setTitle(R.string.settings_version);
		// Shown when the package lookup fails and no version name is found.
		String verStr = "x.x.xx";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			verStr = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		version.setSummary(verStr);
		prefCat.addPreference(version);

		return root;
	}
	
	/**
	 * A null title counts as empty. Blank input is rejected with a toast unless nullable is true.
	 */
	private boolean isValidTitle(String title, boolean nullable){
		title = title == null ? "" : title;
		boolean isInvalid = !nullable && title.trim().equals("");
		if(isInvalid)appGlobal.showToast(getString(R.string.error_document_name));
			return !isInvalid;
	}

	/**
	 * 9100 brings back the book edited by MarginSettingActivity, 9200 the accessory id, and 5963 a
	 * folder tree from the document picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 9100 && resultCode == RESULT_OK ) {
	    	// The returned copy replaces bookItem, so the preference listeners built earlier now
	    	// act on this new object.
	    	bookItem = (DocumentItem) data.getSerializableExtra("bookItemBean");
	    	bookChanged = true;
	    }    	
	    // For 9200 the result code carries the accessory id itself, not RESULT_OK.
	    if(requestCode == 9200 && resultCode > 0)
	    	applyAccessory(resultCode);

		if (requestCode == 5963 && resultCode == RESULT_OK) {
			Uri treeUri = data.getData();
			// Takes persistable read and write access so the folder can still be opened after the
			// app restarts.
			getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //永続保存

			DocumentFile documentTree = DocumentFile.fromTreeUri(this, treeUri);
		    // The folder is accepted only if it differs from the pending one and is a readable and
		    // writable directory. The URI string is what gets stored, and the resolved path is
		    // only shown as the summary.
		    String path = StorageFile.resolvePath(treeUri, this);

			//選択したディレクトリの確認
		    if(!localHomePath.equals(treeUri.toString()) && documentTree.isDirectory()
		    		&& documentTree.canRead() && documentTree.canWrite() ){
				homePathPreference.setSummary(path);
				localHomePath = treeUri.toString();
		    }
		}
	}
	
	/**
	 * The back key goes through finishWithResult so that pending changes are saved and returned,
	 * as with the back button.
	 */
	@Override
    public void onBackPressed() {
    	finishWithResult();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title window feature are set before super.onCreate and
		// setContentView; the window feature request must come before any content is set.
		appGlobal = (AppGlobal) getApplication();
		activity = this;
		setTheme(appGlobal.prefs.themeId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		super.onCreate(savedInstanceState);
        
		Intent prev = getIntent();
    	bookItem = (DocumentItem) prev.getSerializableExtra("bookItemBean");
    	fromDocumentView = prev.getBooleanExtra("fromDocumentView", false); 
		
		// If the system locale differs from the app's, the app locale is set again before any
		// strings are loaded.
		if(!appGlobal.locale.equals(Locale.getDefault()))appGlobal.setLocale(appGlobal.locale);

        if(fromDocumentView)getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.root_preference);
        // These snapshots must be taken before buildPreferences, which reads them for defaults,
        // and finishWithResult later compares the edits against them.
        localHomePath = appGlobal.localHomePath;
        splitMode = appGlobal.currentBook.msgAutoView;
        spacing = appGlobal.currentBook.msgInterval;
        setPreferenceScreen(buildPreferences());
        
        // In book mode the screen title changes to the book info heading.
        if(bookItem != null){
        	final TextView title = (TextView) findViewById(R.id.preferenceTitle);
        	title.setText(R.string.settings_bookinfo);
        }

        // The layout's back button saves and closes through finishWithResult, like the back key.
        Button back = (Button) findViewById(R.id.back_button);
        // レイアウトに定義されているボタン（back_button）を取得して、イベントリスナを登録
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finishWithResult();
            	return;
            }
        });
	}
	
	@Override
	protected void onPause(){
		// Passes false to appGlobal.updateScreenLock before pausing; onResume passes true.
		appGlobal.updateScreenLock(this, false);
		super.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
        appGlobal.updateScreenLock(this, true);
		// Reapplies the orientation that applyRotationLock saved, or UNSPECIFIED if none was
		// saved.
		setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    	// Fullscreen applies only when opened from the document view with the status bar hidden;
    	// every other case clears it.
    	if(appGlobal.prefs.getBoolean("StatusbarVisible", false) || !fromDocumentView)getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
}
