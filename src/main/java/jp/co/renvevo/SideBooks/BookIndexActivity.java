/*
 * Shows a book's table of contents as a collapsible list and returns the tapped entry's page
 * number as the activity result. The outline comes from app.currentDocument.bookmarks when set,
 * otherwise from "index.xml" in the directory named by the document's tag, parsed from nested
 * array, dict and key elements. PageSpec fields carry outline data: height is depth, width is page
 * number, entries holds children and visible marks an expanded entry. onPause writes the displayed
 * list and first visible row back to currentDocument, so reopening restores expansion and scroll.
 * The other buttons finish with fixed result codes.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.document.BaseListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer.PageSpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookIndexActivity extends BaseListActivity {

	private static class BookIndexAdapter extends ArrayAdapter implements View.OnClickListener {

		private LayoutInflater inflater;

		public BookIndexAdapter(Context context, List list) {
			super(context, 0, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View view, ViewGroup content) {
			// Reusing the original layout if possible
			if (view == null) {
				// Inflated with no parent because the adapter does its own binding and the row is
				// returned directly.
				view = inflater.inflate(R.layout.index_item, null);
			}
			final PageSpec item = (PageSpec) getItem(position);
			if (item != null) {
				TextView text = (TextView) view.findViewById(R.id.label);
				ImageView button = (ImageView) view.findViewById(R.id.expand);
				button.setOnClickListener(this);
				if(item.visible) {
					button.setImageResource(R.drawable.button_expanded);
				} else {
					button.setImageResource(R.drawable.button_collapsed);
				}
				if(item.entries == null) {
					text.setText(item.name);
					button.setVisibility(View.INVISIBLE);
				} else {
					text.setText(item.name + " (" + item.entries.size() + ")");
					button.setVisibility(View.VISIBLE);
					button.setTag(position);
				}
				// Indents 40 px per depth level, so a depth-2 entry gets 80 px.
				view.setPadding(40 * item.height, 0, 0, 0);
			}
			return view;
		}

		public void onClick(View v) {
			// Collapsing removes the following rows while they are deeper; next is recomputed as
			// position + 1 because each removal shifts rows up. Example: item at 3 with depth 0,
			// rows 4 and 5 at depths 1 and 2, row 6 at depth 0 removes rows 4 and 5 and stops at
			// 6. Removed entries are marked collapsed too.
			int position = (Integer) v.getTag();
			final PageSpec item = (PageSpec) getItem(position);
			if(item.visible) {
				for(int next = position + 1; getCount() > next; next = position + 1) {
					PageSpec entry = (PageSpec) getItem(next);
					if(entry.height <= item.height) {
						break;
					}
					entry.visible = false;
					remove(entry);
				}
				item.visible = false;
				return;
			}
			// Expanding inserts only the direct children, in order, right after the item.
			final List entries = item.entries;
			for (final Iterator iterator = entries.iterator(); iterator.hasNext();) {
				PageSpec entry = (PageSpec) iterator.next();
				insert(entry, ++position);
			}
			item.visible = true;
		}
	}

	private AppGlobal app;

	/**
	 * Any parse failure, including a truncated file or a non-numeric value, deletes index.xml and
	 * returns null; the caller then sets no adapter and the list shows its empty view.
	 */
	private ArrayList loadIndex(DocumentItem documentItem) {
		ArrayList outline = new ArrayList();
		File indexFile = new File(documentItem.tag + "/index.xml");
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(indexFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			outline = parseOutline(parser, outline);
			inputStream.close();
			if (outline == null) {
				indexFile.delete();
				return outline;
			}
			return outline;
		} catch (Exception e) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
				}
			}
			indexFile.delete();
			return null;
		}
	}

	private ArrayList parseOutline(XmlPullParser parser, ArrayList list)
			throws IOException, XmlPullParserException {
		// Scans until the closing array tag of the current level; reaching the document end first
		// returns null. Nested arrays recurse, and each call starts at the array's start tag.
		for (int event = parser.getEventType(); event != XmlPullParser.END_TAG || !"array".equals(parser.getName()); event = parser.next()) {
			if (event == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			if (event == XmlPullParser.START_TAG && "dict".equals(parser.getName())) {
				PageSpec spec = new PageSpec();
				for (; event != XmlPullParser.END_TAG || !"dict".equals(parser.getName()); event = parser.next()) {
					if (event == XmlPullParser.END_DOCUMENT) {
						return null;
					}
					if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
						event = parser.next();
						String key = parser.getText();
						// Skipping the Kids key lets the loop reach the following array start tag,
						// which the array branch parses as children.
						if(key.equals("Kids")) {
							continue;
						}
						// Skips to the value element's start tag and reads its text, so "depth"
						// followed by an integer element of 1 sets height to 1.
						while(event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
							event = parser.next();
						}
						event = parser.next();
						String value = parser.getText();
						if (key.equals("depth")) {
							spec.height = Integer.parseInt(value);
						} else if (key.equals("pageNumber")) {
							spec.width = Integer.parseInt(value);
						} else if (key.equals("title")) {
							spec.name = value;
						}
					} else if (event == XmlPullParser.START_TAG && "array".equals(parser.getName())) {
						spec.entries = parseOutline(parser, new ArrayList());
					}
				}
				list.add(spec);
			}
		}

		return list;
	}

	/**
	 * Copies rows in display order, so only expanded entries are top-level rows; currentPage
	 * receives the first visible list row, which onCreate passes to setSelection.
	 */
	private void saveListState() {
		if(getListAdapter() == null) {
			return;
		}
		ArrayList pageSpecList = new ArrayList();
		for(int i = 0; i < getListAdapter().getCount(); i++) {
			PageSpec pageSpec = (PageSpec) getListAdapter().getItem(i);
			pageSpecList.add(pageSpec);
		}
		app.currentDocument.bookmarks = new ArrayList<PageRenderer.PageSpec>(pageSpecList);
		app.currentDocument.currentPage = getListView().getFirstVisiblePosition();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		if(app.prefs.layoutMode == 0) {
			overridePendingTransition(2130771985, 2130771985);
		} else {
			overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal) getApplication();
		setTheme(app.prefs.themeId);
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which the window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// layoutMode 0 selects index_v and also wires the extra toolbar buttons below; other
		// values use index_h.
		if(app.prefs.layoutMode == 0) {
			setContentView(R.layout.index_v);
		} else {
			setContentView(R.layout.index_h);
		}

		DocumentItem item = (DocumentItem) getIntent().getSerializableExtra("bookItemBean");

		Button button = (Button) findViewById(R.id.indexBackButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				if(BookIndexActivity.this.app.prefs.layoutMode == 0) {
					overridePendingTransition(2130771985, 2130771985);
				} else {
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
			}
		});
		button = (Button) findViewById(R.id.goButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-3);
				finish();
				overridePendingTransition(2130771985, 2130771985);
			}
		});

		if(app.prefs.layoutMode == 0) {
			button = (Button) findViewById(R.id.searchButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-5);
					finish();
					overridePendingTransition(2130771985, 2130771985);
				}
			});
			button = (Button) findViewById(R.id.annotationsButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-1);
					finish();
					overridePendingTransition(2130771985, 2130771985);
				}
			});
			button = (Button) findViewById(R.id.timeButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(0);
					finish();
					overridePendingTransition(2130771985, 2130771985);
				}
			});
			button = (Button) findViewById(R.id.menuButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-4);
					finish();
					overridePendingTransition(2130771985, 2130771985);
				}
			});
		}

		// A saved list from a previous visit takes priority over reparsing the file.
		ArrayList outline = app.currentDocument.bookmarks;
		if(outline == null) {
			outline = loadIndex(item);
		}
		if(outline != null) {
			setListAdapter(new BookIndexAdapter(getApplicationContext(), outline));
		}
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDividerHeight(0);
		listView.setEmptyView(findViewById(R.id.message));
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		listView.setSelection(app.currentDocument.currentPage);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View target,
					int position, long id) {
				ListView listView = (ListView) parent;
				PageSpec pageSpec = (PageSpec) listView.getItemAtPosition(position);
				// The result code is the entry's page number held in width.
				setResult(pageSpec.width);
				finish();
				overridePendingTransition(2130771985, 2130771985);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		app.updateScreenLock(this, false);
		saveListState();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.updateScreenLock(this, true);
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// The status bar is hidden unless the preference asks for it.
		if(app.prefs.getBoolean("StatusbarVisible", false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
