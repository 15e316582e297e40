/*
 * Starts home as the launcher would and prints what the screen shows: the title, then each visible
 * non-empty text in tree order, with buttons in brackets. If a dialog is showing, such as the EULA
 * on a first start, its texts follow under their own heading.
 */
package com.lorvolia.keepsecret;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts KeepSecret as the launcher does, with Robolectric as its host, and prints what the
 * screen then shows: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Idling lets the start-up work on the main looper run, so a dialog it opens shows before
		// printing.
		Flow.idle();
		System.out.println("== " + home.getTitle() + " ==");
		print(home.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree, since its children are not visited.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			String text = ((TextView) view).getText().toString().trim();
			// Button is a subclass of TextView, so it is caught by the check above and only marked
			// here.
			System.out.println(view instanceof android.widget.Button ? "[" + text + "]" : text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
