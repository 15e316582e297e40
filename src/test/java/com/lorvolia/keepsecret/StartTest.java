/*
 * Checks the first start: building home opens the database with its tables and shows the EULA
 * dialog, whose text comes from EulaReader.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorvolia.keepsecret.utils.EulaReader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensDatabaseAndShowsEula() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		Flow.idle();

		KeepSecretApplication app = (KeepSecretApplication) RuntimeEnvironment.getApplication();
		Cursor tables = app.getDatabase().db.rawQuery(
				"select name from sqlite_master where type='table' and name like 'ENC_%' order by name", null);
		assertEquals(2, tables.getCount());
		tables.close();

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		// The title is a custom view and not a plain dialog title, so it is read from that view.
		TextView title = (TextView) shadowOf(eula).getCustomTitleView();
		assertEquals(app.getString(R.string.eula_title), title.getText().toString());
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("KeepSecret end user licence agreement\n"));
		// The whole message equals what EulaReader returns, so the dialog shows the text
		// unchanged.
		assertEquals(EulaReader.readEula(app).toString(), shadowOf(eula).getMessage().toString());
	}
}
