/*
 * Lists the files in a v2book folder on external storage as a tappable list and opens the tapped
 * file in ReaderActivity. onCreate inflates the layout and wires the views. onResume rebuilds the
 * list each time the screen comes back, so files added in the meantime appear. A tap rebuilds the
 * same folder path, appends the tapped name, and passes both the path and the name to the reader
 * in an Intent along with a fixed privacy value.
 */
package com.jalnovel.puppy.android.readertest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.ReaderActivity;

import java.io.File;

public class ReaderTestActivity extends Activity {
	
	private ListView m_book_list;
	private Button m_refresh_button;
	/**
	 * Holds this activity so the inner click listener can use it as the Intent context; it is set
	 * in onCreate, before any click can arrive.
	 */
	private ReaderTestActivity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reader_test);
		mActivity = this;
		
		connectViewsWithObjects();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showFolderBook();
	}
	
	private void showFolderBook() {
		String mBookFolderName = "/v2book";
		// The path is the external storage root plus the folder name; the click listener builds
		// the same path on its own, so both places must change together.
		String mBookFolderPath = Environment.getExternalStorageDirectory().getPath() + mBookFolderName;
		Log.d("v2 book folder: ", mBookFolderPath);
		
		File mFolder = new File(mBookFolderPath);
		if (mFolder.isDirectory()) {
			// list() gives null when the folder can't be read, and the current adapter is then
			// left in place.
			String[] fileNameArray = mFolder.list();
			
			if (fileNameArray != null) {
				BookListAdapter adapter = new BookListAdapter(this, fileNameArray);
				m_book_list.setAdapter(adapter);
				// The listener casts each row's item to String, so the adapter must return file
				// names from getItemAtPosition or the tap throws a ClassCastException.
				m_book_list.setOnItemClickListener(new BookListOnClickListener());  
				
			}
		} else {
			// A missing folder is only logged; the list keeps whatever adapter it had, or stays
			// empty on the first run.
			String errorMsg = "ERROR: ";
			Log.d(errorMsg, mBookFolderPath + " is not a directory");
		}
		
	}
	
	private void connectViewsWithObjects() {
		m_book_list = (ListView) findViewById(R.id.book_list);
		m_refresh_button = (Button) findViewById(R.id.refresh_button);
		OnClickListener mcl = new OnButtonClickListener();
		m_refresh_button.setOnClickListener(mcl);
	}

	private class OnButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
		}
		
	}
	
	private class BookListOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position,
				long arg3) {
			String fileName = (String) adapterView.getItemAtPosition(position);
			String searchBook = "/v2book";
			String m_BookFolderPath = Environment.getExternalStorageDirectory().getPath() + searchBook;
			// For a tapped file named a.epub, book_uid becomes a.epub and local_content_file_path
			// becomes the storage root followed by /v2book/a.epub.
			String localContentFilePath = m_BookFolderPath + "/" + fileName;
			
			Intent i = new Intent(mActivity, ReaderActivity.class);
			i.putExtra("book_uid", fileName);
			i.putExtra("local_content_file_path", localContentFilePath);
			String type = "private";
			i.putExtra("book_privacy", type);
			startActivity(i);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
