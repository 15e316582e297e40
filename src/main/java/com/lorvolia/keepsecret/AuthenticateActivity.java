/*
 * Asks for the user's password and either checks it against a stored salted hash or, on first run,
 * creates that hash. onCreate takes the key id from saved state or the launching intent.
 * loadEncKey then fills the shared app.encKeyAndSalt pair from the ENC_KEY table, with the hash at
 * index 0 and the Base64 salt at index 1. Whether an id is known after loading decides the mode:
 * with one, only the password field shows and the click handler compares hashes; without one, the
 * confirm field and checkboxes appear and a new row is inserted. On success app.authenticated is
 * set and RESULT_OK is returned.
 */
package com.lorvolia.keepsecret;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvolia.keepsecret.keydata.EncKey;
import com.lorvolia.keepsecret.utils.Base64Codec;
import com.lorvolia.keepsecret.utils.CryptoUtils;
import com.lorvolia.keepsecret.utils.RecordDatabase;
import com.lorvolia.keepsecret.utils.StringUtil;

import java.util.Map;

/**
 * 需要用于输入秘钥以及用户密码的界面；
 */
public class AuthenticateActivity extends BaseActivity {

	// password
	private EditText password;

	// password confirm - set only during initial setup
	private EditText passwordConfirm;

	// 对原生文件加密或者解密是否复制原先的文件，可以有两份文件
	private CheckBox keepOrg;
	/**
	 * Like keepOrg, bound only during first setup when its preference was never saved; otherwise
	 * it stays null and the save step skips it.
	 */
	private CheckBox keepDec;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Need to enter password to continue.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticate);
		setTitle(R.string.view_authenticate);
		TextView welcome = (TextView) findViewById(R.id.welcome);
		welcome.setText(StringUtil.format(getResources().getString(R.string.welcome), ""));
		password = (EditText) findViewById(R.id.password);
		passwordConfirm = (EditText) findViewById(R.id.password_confirm);
		final Button confirm = (Button) findViewById(R.id.confirm);

		// first check if we are in orientation change.
		app.keyId = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("_key_id");//获取秘钥id

		// oops, not in orientation change..then we have to get it..
		if (app.keyId == null) {
			// Reached on first creation; without extras the id stays null, and loadEncKey may
			// still find a stored key.
			Bundle extras = getIntent().getExtras();
			app.keyId = extras != null ? extras.getLong("_key_id") : null;
		}

		// Must run before the mode check below: with no id, loadEncKey may set app.keyId from a
		// stored key, which switches the screen to password-only mode.
		loadEncKey();
		
		// 数据库中没有key，需要输入密码和密码确认；如果数据库中有key，那么查询数据库取出key信息
		// Check if we are setting up the app. Two passwords required for the initial setup.
		if (app.keyId != null) {

			// we already have a key..
			findViewById(R.id.title_password_confirm).setVisibility(View.GONE);
			passwordConfirm.setVisibility(View.GONE);
			findViewById(R.id.keepOrg).setVisibility(View.GONE);
			findViewById(R.id.keepDec).setVisibility(View.GONE);
		}
		else {
			// A checkbox is offered only for a preference not yet stored, so a saved choice is
			// never asked again.
			if (!app.prefs.contains(PrefsActivity.PREF_KEEP_ORG)) {
				keepOrg = (CheckBox) findViewById(R.id.keepOrg);
			}
			else {
				findViewById(R.id.keepOrg).setVisibility(View.GONE);
			}
			if (!app.prefs.contains(PrefsActivity.PREF_KEEP_DEC)) {
				keepDec = (CheckBox) findViewById(R.id.keepDec);
			}
			else {
				findViewById(R.id.keepDec).setVisibility(View.GONE);
			}
		}

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {

				String passwdTxt = password.getText().toString();
				String confirmPasswdTxt = passwordConfirm.getText().toString();
				TextView passwdTitle = (TextView) findViewById(R.id.title_password);
				TextView confirmPasswdTitle = (TextView) findViewById(R.id.title_password_confirm);
				String passwdTitleTxt = getResources().getString(R.string.title_password);
				String confirmPasswdTitleTxt = getResources().getString(R.string.title_confirm_password);

				// high level validation.. check for things like empty password, confirm password not matching etc.
				if (StringUtil.isEmpty(passwdTxt)) {
					// Empty password: the mandatory-field message goes under its title and focus
					// moves there, while a previously flagged confirm title is reset to normal
					// style.
					passwdTitle.setText(Html.fromHtml(passwdTitleTxt + "<br/>"
							+ StringUtil.format(getResources().getString(R.string.mandatory_field), passwdTitleTxt)));
					passwdTitle.setTextAppearance(AuthenticateActivity.this, R.style.boldText);
					passwdTitle.setBackgroundResource(R.color.highlightedTextViewColor);
					password.requestFocus();
					if (passwordConfirm.isShown()) {
						confirmPasswdTitle.setTextAppearance(AuthenticateActivity.this, R.style.normalText);
						confirmPasswdTitle.setBackgroundResource(R.color.normalTextViewColor);
					}
				}
				else if (passwordConfirm.isShown() && StringUtil.isEmpty(confirmPasswdTxt)) {
					confirmPasswdTitle.setText(Html.fromHtml(confirmPasswdTitleTxt + "<br/>"
							+ StringUtil.format(getResources().getString(R.string.mandatory_field), confirmPasswdTitleTxt)));
					confirmPasswdTitle.setTextAppearance(AuthenticateActivity.this, R.style.boldText);
					confirmPasswdTitle.setBackgroundResource(R.color.highlightedTextViewColor);
					passwordConfirm.requestFocus();
					passwdTitle.setTextAppearance(AuthenticateActivity.this, R.style.normalText);
					passwdTitle.setBackgroundResource(R.color.normalTextViewColor);
				}
				else if (passwordConfirm.isShown()
						&& (passwdTxt == null && confirmPasswdTxt == null ? false
								: passwdTxt != null && confirmPasswdTxt != null ? !passwdTxt
										.equals(confirmPasswdTxt) : true)) {
					// Both fields are filled but differ, e.g. "abc" against "abd", so both titles
					// are highlighted and the match message is shown.
					passwdTitle.setTextAppearance(AuthenticateActivity.this, R.style.boldText);
					passwdTitle.setBackgroundResource(R.color.highlightedTextViewColor);
					confirmPasswdTitle.setText(Html.fromHtml(confirmPasswdTitleTxt + "<br/>"
							+ StringUtil.format(getResources().getString(R.string.match_field), passwdTitleTxt)));
					confirmPasswdTitle.setTextAppearance(AuthenticateActivity.this, R.style.boldText);
					confirmPasswdTitle.setBackgroundResource(R.color.highlightedTextViewColor);
					passwordConfirm.requestFocus();
				}
				else {//验证秘钥信息是否正确
					// Stays true on first setup, since there is no stored hash to compare; only
					// the check below can clear it.
					boolean authenticated = true;
					// having passed high level validation, we now need
					// to check if we are setting up the app for the first time or
					// OK..check if the password is valid
					
					if (app.keyId != null) {
						
						//校验密码的过程，salt文件和密码

							byte[] salt = null;
							try {
								salt = Base64Codec.decode(app.encKeyAndSalt[1]);
							}
							catch (IllegalArgumentException e) {
								// salt stays null if it cannot be decoded
							}
							// Recomputes the salted hash of the typed text and compares it as a
							// string to the stored hash; on mismatch the screen stays open with
							// the invalid-password message.
							if (!CryptoUtils.hashWithSalt(passwdTxt, salt).equals(app.encKeyAndSalt[0])) {
								passwdTitle.setText(Html.fromHtml(passwdTitleTxt + "<br/>"
										+ getResources().getString(R.string.invalid_password)));
								passwdTitle.setTextAppearance(AuthenticateActivity.this, R.style.boldText);
								passwdTitle.setBackgroundResource(R.color.highlightedTextViewColor);
								password.requestFocus();
								authenticated = false;
							}
						
					}

					if (authenticated) {
						// Set before any database work below.
						app.authenticated = true;

						// seems we are setting up the app for the first time.
						// insert 新密码存储到数据库
						if (app.keyId == null) {
							// The stored hash comes from the text as typed, as the confirm check
							// compared it.
							String passwordTxt = password.getText().toString();
							// A new salt for this setup; its Base64 form is what loadEncKey later
							// reads and the check above decodes.
							byte[] saltBin = CryptoUtils.generateSalt();
							String encKey = CryptoUtils.hashWithSalt(passwordTxt, saltBin);
							String salt = CryptoUtils.toBase64(saltBin);
							
							RecordDatabase db = app.getDatabase();

							ContentValues values = new ContentValues();
							values.put("uid", "");
							values.put("enc_key", encKey);
							values.put("salt", salt);
							// insert returns the new row id, or -1 on failure; uid is stored
							// empty.
							long id = db.db.insert("ENC_KEY", null, values);

							// save the software setting for keepOrg and keepDec, each where its checkbox was shown
							SharedPreferences.Editor editor = app.prefs.edit();
							if (keepOrg != null) editor.putBoolean(PrefsActivity.PREF_KEEP_ORG, keepOrg.isChecked());
							if (keepDec != null) editor.putBoolean(PrefsActivity.PREF_KEEP_DEC, keepDec.isChecked());
							// The preferences are committed whether or not the insert succeeded.
							editor.commit();

							// Only a real row id updates the shared state, so loadEncKey on a
							// later resume queries that row.
							if (id > 0) {
								app.keyId = id;
								app.encKeyAndSalt = new String[2];
								app.encKeyAndSalt[0] = encKey;
								app.encKeyAndSalt[1] = salt;
							}
						}
						//setActivityResult
						setResult(Activity.RESULT_OK);
						// Only a passed check reaches here; a wrong password leaves the activity
						// open.
						finish();
					}
				}
			}
		});
	}

	// 从数据库加载key
	private void loadEncKey() {
		// With a known id, that row is read directly; otherwise all stored keys are loaded and one
		// is chosen. If none exist, app.keyId stays null and the first-setup mode follows.
		Cursor cursor;
		if (app.keyId != null) {
			app.encKeyAndSalt = new String[2];
			RecordDatabase db = app.getDatabase();
			// The selection is built by concatenating the id; only enc_key and salt are read from
			// the first row.
			cursor = db.db.query(true, "ENC_KEY", new String[] { "_key_id", "uid", "enc_key", "salt" },
					"_key_id" + "=" + app.keyId, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			// The activity manages the cursor's lifecycle, so it is not closed here.
			this.startManagingCursor(cursor);
			app.encKeyAndSalt[0] = cursor.getString(cursor.getColumnIndexOrThrow("enc_key"));
			app.encKeyAndSalt[1] = cursor.getString(cursor.getColumnIndexOrThrow("salt"));
		}
		else {
			RecordDatabase database = app.getDatabase();
			Map<String, EncKey> map = database.loadKeys();
			if (map.size() > 0) {
				app.encKeyAndSalt = new String[2];
				EncKey accountEntry = null;
				// uid is empty, so the lookup by uid is skipped and the first value from the map's
				// iteration is used.
				String uid = "";
				if (!StringUtil.isEmpty(uid)) {
					accountEntry = map.get(uid);
				}

				if (accountEntry == null) {
					accountEntry = map.values().iterator().next();
				}
				app.encKeyAndSalt[0] = accountEntry.encKey;
				app.encKeyAndSalt[1] = accountEntry.salt;
				// Setting the id here is what makes onCreate choose password-only mode.
				app.keyId = accountEntry.keyId;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate read the id back after recreation, e.g. rotation, instead of taking it
		// from the intent.
		outState.putSerializable("_key_id", app.keyId);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads hash and salt on every resume so the shared pair matches the row for the current
		// id.
		loadEncKey();
	}

}
