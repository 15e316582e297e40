package com.lorvolia.keepsecret;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The steps a user takes, as the tests share them. */
final class Flow {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (an AsyncTask works on its own thread). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** First start: accepts the EULA and returns the HomeActivity that Accept starts afresh. */
	static HomeActivity acceptEula() {
		HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent restart = shadowOf(first).getNextStartedActivity();
		return Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
	}

	/**
	 * Fills the password screen that home started (confirm null: log-in), ticks the given boxes,
	 * presses OK and hands the result back to home as the system does.
	 */
	static AuthenticateActivity authenticate(HomeActivity home, String password, String confirm,
			int... ticked) {
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		AuthenticateActivity auth = Robolectric.buildActivity(AuthenticateActivity.class, request.intent)
				.setup().get();
		((EditText) auth.findViewById(R.id.password)).setText(password);
		if (confirm != null) {
			((EditText) auth.findViewById(R.id.password_confirm)).setText(confirm);
		}
		for (int box : ticked) {
			((CheckBox) auth.findViewById(box)).setChecked(true);
		}
		auth.findViewById(R.id.confirm).performClick();
		idle();
		if (auth.isFinishing()) {
			shadowOf(home).receiveResult(request.intent, shadowOf(auth).getResultCode(), null);
			idle();
		}
		return auth;
	}

	/** A new user: EULA accepted, password set up; returns the logged-in home screen. */
	static HomeActivity setUp(String password) {
		HomeActivity home = acceptEula();
		authenticate(home, password, password);
		return home;
	}

	/** The number of rows in one of the app's tables. */
	static long rows(String table) {
		KeepSecretApplication app = (KeepSecretApplication) RuntimeEnvironment.getApplication();
		return DatabaseUtils.queryNumEntries(app.getDatabase().db, table);
	}

	static void click(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
	}

	static void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}
}
