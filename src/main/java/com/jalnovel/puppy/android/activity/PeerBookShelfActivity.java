/*
 * Shows a bookshelf screen with a fixed action-bar title and the keyboard kept hidden; its
 * view-binding step binds nothing, so the screen shows only its layout.
 */
package com.jalnovel.puppy.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

import com.jalnovel.goggle.R;

public class PeerBookShelfActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peer_book_shelf);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getSupportActionBar().setTitle("XXX的書櫃");
		connectLayoutWithObjects();

	}

	private void connectLayoutWithObjects() {

	}

}
