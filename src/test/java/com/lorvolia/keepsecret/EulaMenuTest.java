/*
 * Checks the first start and the options menu. Accepting the EULA stores a flag in the "eula"
 * preferences and leads to the password screen; declining or backing out finishes home and stores
 * nothing. The menu shows only the main item until the EULA is accepted, and after that each item
 * starts its screen. PrefsActivity, a BaseMenuActivity, shows the same menu.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EulaMenuTest {

	/**
	 * An absent flag reads as false, so "not accepted" and "never asked" look the same here.
	 */
	private static boolean eulaStored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE)
				.getBoolean("eulaAccepted", false);
	}

	@Test
	public void acceptStoresTheFlagAndLeadsToThePasswordScreen() {
		HomeActivity home = Flow.acceptEula();
		assertTrue(eulaStored());
		// The Accept button restarts home, and the restarted home then asks for the password.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void declineOrBackClosesTheAppAndStoresNothing() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Flow.idle();
		// The negative button declines the EULA and finishes home.
		Flow.clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());

		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Flow.idle();
		// cancel() stands for the back key: it closes the dialog without a button, and home must
		// finish just as when the user declines.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Flow.idle();
		assertTrue(home.isFinishing());
		assertFalse(eulaStored());
	}

	private static Menu preparedMenu(Activity activity) {
		// Items are made visible or hidden in onPrepareOptionsMenu, so the menu has to be created
		// first and then prepared before any visibility is read.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuShowsAddAndPreferencesOnceTheEulaIsAccepted() {
		// With no EULA flag stored, only the main item shows.
		Activity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Menu menu = preparedMenu(first);
		assertTrue(menu.findItem(R.id.itemMain).isVisible());
		assertFalse(menu.findItem(R.id.itemAdd).isVisible());
		assertFalse(menu.findItem(R.id.itemPrefs).isVisible());

		HomeActivity home = Flow.acceptEula();
		// Takes the pending AuthenticateActivity start off the queue, so that the loop below reads
		// the screen each menu item starts.
		shadowOf(home).getNextStartedActivity();
		menu = preparedMenu(home);
		int[] items = { R.id.itemMain, R.id.itemAdd, R.id.itemPrefs };
		Class<?>[] screens = { HomeActivity.class, AddActivity.class, PrefsActivity.class };
		// Each item is paired by index with the screen it must start; main restarts HomeActivity.
		for (int i = 0; i < items.length; i++) {
			assertTrue(menu.findItem(items[i]).isVisible());
			home.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i].getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// the preferences screen has the same menu
		Activity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		menu = preparedMenu(prefs);
		assertTrue(menu.findItem(R.id.itemAdd).isVisible() && menu.findItem(R.id.itemPrefs).isVisible());
		prefs.onOptionsItemSelected(menu.findItem(R.id.itemAdd));
		assertEquals(AddActivity.class.getName(),
				shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}
}
