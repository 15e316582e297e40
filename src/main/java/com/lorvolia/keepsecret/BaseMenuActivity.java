/*
 * The same menu handling as BaseActivity, for activities that are not lists. It looks up the
 * shared KeepSecretApplication in onCreate and inflates the menu with add and preferences hidden.
 * onPrepareOptionsMenu then shows or hides both items from eulaAccepted each time the menu is
 * about to appear. Selections start HomeActivity, AddActivity or PrefsActivity and reorder an
 * existing instance to the front.
 */
package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BaseMenuActivity extends Activity {
	KeepSecretApplication app;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before the menu is prepared, because onPrepareOptionsMenu dereferences it.
		app = (KeepSecretApplication) getApplication();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		menu.findItem(R.id.itemPrefs).setVisible(false);
		menu.findItem(R.id.itemAdd).setVisible(false);

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// Always returns true and skips the superclass, so opening is never vetoed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i;

		switch (item.getItemId()) {

		case R.id.itemMain:
			i = new Intent(BaseMenuActivity.this, HomeActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;
		case R.id.itemAdd:
			i = new Intent(BaseMenuActivity.this, AddActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;
		case R.id.itemPrefs:
			i = new Intent(BaseMenuActivity.this, PrefsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;

		}

		// Returns true even for unmatched ids, marking every selection as handled.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {


		// Checked on every preparation, so accepting the EULA reveals add and preferences the next
		// time the menu opens.
		if (app.eulaAccepted) {
			menu.findItem(R.id.itemPrefs).setVisible(true);
			menu.findItem(R.id.itemAdd).setVisible(true);
		} else {
			menu.findItem(R.id.itemPrefs).setVisible(false);
			menu.findItem(R.id.itemAdd).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
}
