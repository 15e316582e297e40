/*
 * Stores the user's radio choice as the boolean PREF_DECRYPT_TO_EXTERNAL preference when confirm
 * is pressed, then closes the screen.
 */
package com.lorvolia.keepsecret;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class DecryptToExternalActivity extends BaseActivity {
	private RadioGroup decryptToExternalGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decrypt_to_external);
		setTitle(R.string.read_only_title);
		decryptToExternalGroup = (RadioGroup) findViewById(R.id.decryptToExternalGroup);
		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean decryptToExternal;
				// Only the decryptToExternal button maps to true; the never option, no selection
				// (-1) or any other id saves false.
				switch (decryptToExternalGroup.getCheckedRadioButtonId()) {
				case R.id.decryptToExternal:
					decryptToExternal = true;
					break;
				case R.id.neverDecryptToExternal:
				default:
					decryptToExternal = false;
					break;
				}

				SharedPreferences.Editor editor = app.prefs.edit();
				editor.putBoolean(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL, decryptToExternal);
				// commit writes synchronously before finish closes the screen.
				editor.commit();

				DecryptToExternalActivity.this.finish();

			}
		});

	}

}
