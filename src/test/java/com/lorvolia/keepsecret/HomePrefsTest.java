/*
 * Checks the home list of records and the preferences screen. Records are read from ENC_RECORD,
 * newest first, with their stored time shown in the default time zone. Leaving the first setup
 * starts PrefsActivity and then the password screen again; a keep-encrypted choice made there is
 * followed by setup. The preferences screen lists three check boxes in a fixed order, and clicking
 * one stores it.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvolia.keepsecret.utils.MyCheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomePrefsTest {

	private final KeepSecretApplication app = (KeepSecretApplication) RuntimeEnvironment.getApplication();

	@Test
	public void homeListsRecordsNewestFirstInLocalTime() {
		Flow.setUp("pw");
		// Records are inserted directly with the current keyId, so they belong to the key that
		// logs in below.
		String insert = "insert into ENC_RECORD (_key_id, org_name, new_name, mod_date) values (?, ?, ?, ?)";
		app.getDatabase().db.execSQL(insert, new Object[] { app.keyId, "/a/old.txt", "enc.old.txt", "2026-01-05 10:00:00" });
		app.getDatabase().db.execSQL(insert, new Object[] { app.keyId, "/a/new.txt", "enc.new.txt", "2026-02-05 10:00:00" });

		TimeZone zone = TimeZone.getDefault();
		// The default zone is set before home is built and restored in finally, so that other
		// tests keep the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// Records are listed only after a log-in.
			Flow.authenticate(home, "pw", null);
			ListView list = home.getListView();
			assertEquals(2, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			// Row 0 has the later mod_date, so the list is ordered newest first.
			assertEquals("/a/new.txt", ((TextView) row.findViewById(R.id.rowtext)).getText().toString());
			// The stored time is read as UTC and shown in the default zone with its short name:
			// 10:00 becomes 19:00 JST, nine hours later.
			assertEquals("2026-02-05 19:00:00 JST", ((TextView) row.findViewById(R.id.createdAt)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void leavingFirstSetupRemindsToLogInAndOpensPreferencesThatSetupFollows() {
		HomeActivity home = Flow.acceptEula();
		ShadowActivity.IntentForResult auth = shadowOf(home).getNextStartedActivityForResult();
		// The first setup screen comes back cancelled, as if the user left it.
		shadowOf(home).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);

		Flow.idle();
		ShadowActivity.IntentForResult prefs = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(PrefsActivity.class.getName(), prefs.intent.getComponent().getClassName());
		// PrefsActivity is started with request code 2, and the password screen follows it in the
		// queue.
		assertEquals(2, prefs.requestCode);
		assertEquals(AuthenticateActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		String empty = ((TextView) home.findViewById(android.R.id.empty)).getText().toString();
		// Home's empty text joins the trimmed welcome with the log-in reminder.
		assertTrue(empty.startsWith(home.getString(R.string.welcome_back, "").trim()));
		assertTrue(empty.endsWith(home.getString(R.string.auth_reminder)));

		// keep-encrypted chosen there: setup no longer asks for it, and asks for keep-original
		Flow.click(preferenceList(Robolectric.buildActivity(PrefsActivity.class, prefs.intent).setup().get()), 1);
		AuthenticateActivity setup = Flow.authenticate(home, "pw", "pw");
		// keepDec is already chosen, so setup hides its box.
		assertEquals(View.GONE, setup.findViewById(R.id.keepDec).getVisibility());
		assertTrue(app.authenticated);
		// keepDec set on the preferences screen stays true through setup.
		assertTrue(app.prefs.getBoolean(PrefsActivity.PREF_KEEP_DEC, false));
		// Setup stores keepOrg even though its box was left unticked.
		assertTrue(app.prefs.contains(PrefsActivity.PREF_KEEP_ORG));
	}

	private static ListView preferenceList(Activity prefs) {
		// Idling lets the fragment transaction commit, so the fragment and its list view exist.
		Flow.idle();
		return (ListView) prefs.getFragmentManager().findFragmentById(android.R.id.content).getView()
				.findViewById(android.R.id.list);
	}

	@Test
	public void preferencesShowThreeCheckboxesAndStoreAChange() {
		ListView list = preferenceList(Robolectric.buildActivity(PrefsActivity.class).setup().get());
		String[] keys = { PrefsActivity.PREF_KEEP_ORG, PrefsActivity.PREF_KEEP_DEC,
				PrefsActivity.PREF_DECRYPT_TO_EXTERNAL };
		ListAdapter adapter = list.getAdapter();
		// The order of rows is the order of keys above, and Flow.click relies on it by index.
		assertEquals(3, adapter.getCount());
		for (int i = 0; i < keys.length; i++) {
			assertTrue(adapter.getItem(i) instanceof MyCheckBoxPreference);
			assertEquals(keys[i], ((MyCheckBoxPreference) adapter.getItem(i)).getKey());
		}
		Flow.click(list, 1);
		// An unset keepDec defaults to false here, so true proves that the click stored it.
		assertTrue(app.prefs.getBoolean(PrefsActivity.PREF_KEEP_DEC, false));
	}
}
