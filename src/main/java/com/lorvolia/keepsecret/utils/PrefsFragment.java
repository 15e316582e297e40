/*
 * Shows the settings screen declared in the prefs XML resource, loading it in onCreate after the
 * base fragment is set up.
 */
package com.lorvolia.keepsecret.utils;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lorvolia.keepsecret.R;

public final class PrefsFragment extends PreferenceFragment {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
