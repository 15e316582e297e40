package com.lorvolia.keepsecret;

import android.os.Bundle;

import com.lorvolia.keepsecret.utils.PrefsFragment;

/**
 * 设置界面
 * 
 */
public class PrefsActivity extends BaseMenuActivity {
	// keep the original file after encrypting it
	public static final String PREF_KEEP_ORG = "keepOrg";
	// keep the encrypted copy after decrypting it
	public static final String PREF_KEEP_DEC = "keepDec";
	// decrypt to external storage where the original path can't be written
	public static final String PREF_DECRYPT_TO_EXTERNAL = "decryptToExternal";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment()).commit();
	}
}
