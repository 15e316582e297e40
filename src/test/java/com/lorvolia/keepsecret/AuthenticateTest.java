/*
 * Drives the password screen through Flow and checks what it stores and shows. First setup saves
 * one ENC_KEY row holding a salted hash and its salt, and stores the tick box choices in
 * preferences. Bad setup input keeps the screen open, marks a field title and stores no row.
 * Log-in accepts only the password that was set up and adds no row. Each test accepts the EULA
 * first, because home starts the password screen only after that.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.lorvolia.keepsecret.utils.Base64Codec;
import com.lorvolia.keepsecret.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {

	private final KeepSecretApplication app = (KeepSecretApplication) RuntimeEnvironment.getApplication();

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstSetupStoresSaltedHashAndChoices() {
		HomeActivity home = Flow.acceptEula();
		Flow.authenticate(home, "s3cret", "s3cret", R.id.keepOrg);

		Cursor c = app.getDatabase().db.rawQuery("select enc_key, salt from ENC_KEY", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored hash is recomputed from the password and the base64-decoded salt column, so
		// hash and salt must belong to the same row.
		assertEquals(CryptoUtils.hashWithSalt("s3cret", Base64Codec.decode(c.getString(1))), c.getString(0));
		// The hash column decodes to 32 bytes.
		assertEquals(32, Base64Codec.decode(c.getString(0)).length);
		// After setup the application holds the same hash in memory as the database does.
		assertEquals(c.getString(0), app.encKeyAndSalt[0]);
		c.close();
		assertTrue(app.prefs.getBoolean(PrefsActivity.PREF_KEEP_ORG, false));
		// keepDec was left unticked, so it is stored as false rather than left absent; the default
		// of true would otherwise pass through.
		assertFalse(app.prefs.getBoolean(PrefsActivity.PREF_KEEP_DEC, true));
		assertTrue(app.authenticated);
		// The welcome text is formatted with an empty argument and trimmed on both sides, so only
		// the fixed words are compared.
		assertEquals(home.getString(R.string.welcome_back, "").trim(), text(home, android.R.id.empty).trim());
	}

	@Test
	public void setupMarksEmptyAndMismatchedPasswords() {
		HomeActivity home = Flow.acceptEula();
		// An empty password marks the password title as mandatory, whatever the confirm field
		// holds.
		AuthenticateActivity auth = Flow.authenticate(home, "", "x");
		assertTrue(text(auth, R.id.title_password).contains(
				auth.getString(R.string.mandatory_field, auth.getString(R.string.title_password))));

		home = Flow.acceptEula();
		// A confirm field of one space counts as empty, so blank input is trimmed before this
		// check.
		auth = Flow.authenticate(home, "x", " ");
		assertTrue(text(auth, R.id.title_password_confirm).contains(
				auth.getString(R.string.mandatory_field, auth.getString(R.string.title_confirm_password))));

		home = Flow.acceptEula();
		// "x " against "x" fails as a mismatch, so the two values are not trimmed before they are
		// compared.
		auth = Flow.authenticate(home, "x ", "x");
		assertTrue(text(auth, R.id.title_password_confirm).contains(
				auth.getString(R.string.match_field, auth.getString(R.string.title_password))));
		assertFalse(auth.isFinishing());
		// None of the three rejected setups wrote a key row.
		assertEquals(0, Flow.rows("ENC_KEY"));
	}

	@Test
	public void logInTakesOnlyTheRightPassword() {
		Flow.setUp("s3cret");
		// Clearing keyId and the cached hash and salt makes the next home behave as after a
		// restart, reading the key from ENC_KEY.
		app.keyId = null; // the app started anew: the key is found in ENC_KEY
		app.encKeyAndSalt = new String[2];
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertFalse(app.authenticated);

		// A null confirm makes Flow fill only the password field, which is the log-in form.
		AuthenticateActivity auth = Flow.authenticate(home, "wrong", null);
		assertEquals(View.GONE, auth.findViewById(R.id.password_confirm).getVisibility());
		assertEquals(View.GONE, auth.findViewById(R.id.keepOrg).getVisibility());
		assertTrue(text(auth, R.id.title_password).contains(auth.getString(R.string.invalid_password)));
		assertFalse(auth.isFinishing());

		// The rejected screen is closed without a result, and Flow then fills the next password
		// screen that home started.
		auth.finish();
		Flow.authenticate(home, "s3cret", null);
		assertTrue(app.authenticated);
		// Log-in checks against the existing row and does not add a second one.
		assertEquals(1, Flow.rows("ENC_KEY"));
	}
}
