/*
 * Exercises file browsing, encryption, decryption and viewing end to end on a temporary folder.
 * browse taps from the root down to a folder in AddActivity. encrypt and decrypt tap a row and a
 * dialog button, then poll until the background task is done or the error dialog shows. close
 * hands the result back to home, which Robolectric does not do by itself. Each test starts with
 * b.txt in the folder, and most set up a password first, because encryption needs a logged-in key.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * JUnit creates a fresh folder for every test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final KeepSecretApplication app = (KeepSecretApplication) RuntimeEnvironment.getApplication();
	/**
	 * The word "secret" in these bytes is what the ciphertext check below searches for.
	 */
	private final byte[] secret = "a secret, for no one else".getBytes(StandardCharsets.UTF_8);
	/**
	 * Canonical, so the path that browse taps through and that the location label is compared with
	 * has no symlinked or relative parts.
	 */
	private File dir;
	/**
	 * Set by browse and used by close, which returns the result for this same request to home.
	 */
	private ShadowActivity.IntentForResult addRequest;

	@Before
	public void folder() throws Exception {
		dir = tmp.getRoot().getCanonicalFile();
		Files.write(new File(dir, "b.txt").toPath(), secret);
	}

	/** Home's Select, then a tap on each folder from / down to the one given. */
	private AddActivity browse(HomeActivity home, File to) {
		// Select starts AddActivity for a result; the request is kept so that the activity can be
		// built from its intent.
		home.findViewById(R.id.Select).performClick();
		addRequest = shadowOf(home).getNextStartedActivityForResult();
		AddActivity add = Robolectric.buildActivity(AddActivity.class, addRequest.intent).setup().get();
		// substring(1) drops the leading slash, so split does not give an empty first name; for
		// example "/tmp/x" gives "tmp" and "x", tapped as "tmp/" and "x/", since folders are
		// listed with a trailing slash.
		for (String name : to.getPath().substring(1).split("/")) {
			tap(add, name + "/");
		}
		return add;
	}

	private static void tap(BaseActivity activity, String name) {
		// Matches rows by their item string and clicks the first match; a name that is not listed
		// fails the test.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				Flow.click(list, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Taps the file, then Encrypt, and waits for the task. */
	private void encrypt(AddActivity add, String name) throws InterruptedException {
		tap(add, name);
		Flow.clickButton(DialogInterface.BUTTON_POSITIVE);
		// A null progressPoller means the task has ended. A null pendingFile then means success;
		// otherwise the test waits for the error dialog.
		Flow.waitFor(() -> add.progressPoller == null && (add.pendingFile == null || errorShown()));
	}

	private void close(HomeActivity home, AddActivity add) {
		// Close only finishes AddActivity. The test delivers RESULT_CANCELED to home itself, and
		// home then reloads its list of records.
		add.findViewById(R.id.close).performClick();
		assertTrue(add.isFinishing());
		shadowOf(home).receiveResult(addRequest.intent, android.app.Activity.RESULT_CANCELED, null);
		Flow.idle();
	}

	/** Taps the first home row, then the given dialog button, and waits for the task. */
	private void decrypt(HomeActivity home, int button) throws InterruptedException {
		// Row 0 is the newest record. The positive button decrypts it in place, and the neutral
		// button decrypts a copy to view.
		Flow.click(home.getListView(), 0);
		Flow.clickButton(button);
		// The same end condition as in encrypt, using home's ticker and selected file.
		Flow.waitFor(() -> home.progressTicker == null && (home.selectedFile == null || errorShown()));
	}

	private static boolean errorShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog titled error_in_process counts, so an earlier dialog that is still
		// the latest does not pass.
		return dialog != null && dialog.isShowing() && RuntimeEnvironment.getApplication()
				.getString(R.string.error_in_process).equals(shadowOf(dialog).getTitle().toString());
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void registerViewer(String type) throws IntentFilter.MalformedMimeTypeException {
		// A made-up viewer activity is registered for ACTION_VIEW on file and content data of one
		// MIME type, so resolving a view intent finds it. Without it, the decrypt in
		// encryptThenDecryptGivesTheBytesBack ends with the no_open_package message.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataScheme("content");
		filter.addDataType(type);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void browseListsFoldersFirstWithIconsAndOpensAFolder() throws Exception {
		new File(dir, "pics").mkdir();
		Files.write(new File(dir, "pics/a.jpg").toPath(), secret);
		new File(dir, "docs").mkdir();
		// zgone points to a file that does not exist, so it is a dangling link.
		Files.createSymbolicLink(new File(dir, "zgone").toPath(), new File(dir, "nowhere").toPath());
		AddActivity add = browse(Flow.acceptEula(), dir);

		ListView list = add.getListView();
		ListAdapter adapter = list.getAdapter();
		// "/" goes to the root and "../" goes up a level. Folders follow in name order, then
		// files; the dangling link is listed as a file, without a slash.
		String[] names = { "/", "../", "docs/", "pics/", "b.txt", "zgone" };
		int[] icons = { R.drawable.home, R.drawable.up_arrow, R.drawable.folder, R.drawable.folder,
				R.drawable.file, R.drawable.file };
		assertEquals(names.length, adapter.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], adapter.getItem(i));
			ImageView icon = (ImageView) adapter.getView(i, null, list).findViewById(R.id.labelImage);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			// Every row, including the dangling link, stays clickable.
			assertTrue(adapter.isEnabled(i));
		}
		TextView pics = (TextView) adapter.getView(3, null, list).findViewById(R.id.rowtext);
		TextView docs = (TextView) adapter.getView(2, null, list).findViewById(R.id.rowtext);
		TextView gone = (TextView) adapter.getView(5, null, list).findViewById(R.id.rowtext);
		// pics, which holds a file, is bold, while the empty docs is not.
		assertEquals(Typeface.BOLD, pics.getTypeface().getStyle());
		assertFalse(docs.getTypeface() != null && docs.getTypeface().isBold());
		// The dangling link is drawn grey.
		assertEquals(Color.GRAY, gone.getCurrentTextColor());

		tap(add, "pics/");
		// The location label is title_location followed directly by the absolute path, with no
		// separator added.
		assertEquals(add.getString(R.string.title_location) + dir + "/pics",
				((TextView) add.findViewById(R.id.path)).getText().toString());
		// Inside pics the list holds "/", "../" and a.jpg.
		assertEquals(3, list.getCount());
		assertEquals("a.jpg", list.getItemAtPosition(2));
	}

	@Test
	public void encryptThenDecryptGivesTheBytesBack() throws Exception {
		HomeActivity home = Flow.setUp("pw");
		AddActivity add = browse(home, dir);
		encrypt(add, "b.txt");

		File plain = new File(dir, "b.txt");
		// The encrypted copy goes to the app's files folder as "enc." plus the original name.
		File stored = new File(add.getFilesDir(), "enc.b.txt");
		// keepOrg was not ticked at setup, so the original is deleted.
		assertFalse(plain.exists());
		assertTrue(stored.exists());
		// ISO_8859_1 maps each byte to one char, so any plain ASCII run of the input would show up
		// in this string.
		assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1)
				.contains("secret"));
		assertEquals(add.getString(R.string.success_encrypt, plain.getPath()), ShadowToast.getTextOfLatestToast());
		// With b.txt gone, only "/" and "../" remain listed.
		assertEquals(2, add.getListView().getCount());

		close(home, add);
		assertEquals(1, home.getListView().getCount());
		decrypt(home, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(secret, Files.readAllBytes(plain.toPath()));
		// keepDec is off, so decrypting removes both the stored copy and its record.
		assertFalse(stored.exists());
		assertEquals(0, Flow.rows("ENC_RECORD"));
		assertEquals(home.getString(R.string.no_open_package), latestMessage());
	}

	@Test
	public void keepChoicesKeepFilesAndNamesAreNumbered() throws Exception {
		HomeActivity home = Flow.acceptEula();
		// Both keep boxes are ticked at setup: the original stays after each encrypt, and the
		// encrypted copy stays after a decrypt.
		Flow.authenticate(home, "pw", "pw", R.id.keepOrg, R.id.keepDec);
		AddActivity add = browse(home, dir);
		encrypt(add, "b.txt");
		encrypt(add, "b.txt");
		encrypt(add, "b.txt");
		// A name that is already taken gets a number in front: the second copy is 1enc.b.txt and
		// the third 2enc.b.txt.
		for (String name : new String[] { "enc.b.txt", "1enc.b.txt", "2enc.b.txt" }) {
			assertTrue(name, new File(add.getFilesDir(), name).exists());
		}
		close(home, add);

		// b.txt is removed, so the bytes read back below come from the decrypt and not from the
		// kept original.
		new File(dir, "b.txt").delete();
		decrypt(home, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(secret, Files.readAllBytes(new File(dir, "b.txt").toPath()));
		// keepDec keeps every record, and home still lists all three.
		assertEquals(3, Flow.rows("ENC_RECORD"));
		assertEquals(3, home.getListView().getCount());
	}

	@Test
	public void notLoggedInEncryptShowsTheErrorToast() throws Exception {
		// The EULA is accepted but no password was entered, so no key is loaded.
		AddActivity add = browse(Flow.acceptEula(), dir);
		tap(add, "b.txt");
		Flow.clickButton(DialogInterface.BUTTON_POSITIVE);
		// The error toast is formatted with an empty argument; the next check makes sure no format
		// placeholder is left in it.
		assertEquals(add.getString(R.string.encrypt_error, ""), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowToast.getTextOfLatestToast().contains("%"));
		assertTrue(new File(dir, "b.txt").exists());
		assertEquals(0, Flow.rows("ENC_RECORD"));
	}

	@Test
	public void failuresShowTheErrorDialog() throws Exception {
		HomeActivity home = Flow.setUp("pw");
		Files.write(new File(dir, "c.txt").toPath(), secret);
		AddActivity add = browse(home, dir);
		// a file gone between the listing and Encrypt
		new File(dir, "b.txt").delete();
		encrypt(add, "b.txt");
		// The message starts with encrypt_error filled with the exception's class name.
		assertTrue(latestMessage().startsWith(add.getString(R.string.encrypt_error, "java.io.FileNotFoundException")));
		assertEquals(0, Flow.rows("ENC_RECORD"));

		// an encrypted file that was damaged
		encrypt(add, "c.txt");
		close(home, add);
		// Overwriting the stored copy with plain bytes makes it fail to decrypt.
		Files.write(new File(add.getFilesDir(), "enc.c.txt").toPath(), secret);
		decrypt(home, DialogInterface.BUTTON_POSITIVE);
		assertTrue(errorShown());
		assertTrue(latestMessage().startsWith(add.getString(R.string.decrypt_error, "")));
		// A failed decrypt leaves the record in place.
		assertEquals(1, Flow.rows("ENC_RECORD"));
	}

	@Test
	public void viewPlainFileStartsAViewer() throws Exception {
		registerViewer("text/plain");
		AddActivity add = browse(Flow.setUp("pw"), dir);
		tap(add, "b.txt");
		// The neutral button on a plain file opens it directly, with no decrypt.
		Flow.clickButton(DialogInterface.BUTTON_NEUTRAL);
		Intent view = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// text/plain matches the ".txt" name and the viewer registered above.
		assertEquals("text/plain", view.getType());
		assertEquals(new File(dir, "b.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void viewEncryptedFileDecryptsToATempFileThatHomeDeletes() throws Exception {
		registerViewer("text/plain");
		HomeActivity home = Flow.setUp("pw");
		AddActivity add = browse(home, dir);
		encrypt(add, "b.txt");
		close(home, add);

		decrypt(home, DialogInterface.BUTTON_NEUTRAL);
		// The temporary copy is named "ks2_tmp." plus the stored name and stays in the private
		// files folder.
		File temp = new File(home.getFilesDir(), "ks2_tmp.enc.b.txt");
		assertArrayEquals(secret, Files.readAllBytes(temp.toPath()));
		// the viewer gets a read grant for the private copy, not a file path
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The read goes through the content resolver, so it is served by TempFileProvider's
		// openFile.
		try (InputStream in = home.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(secret, in.readAllBytes());
		}
		// Viewing keeps the record.
		assertEquals(1, Flow.rows("ENC_RECORD"));

		// Creating a new HomeActivity deletes the temporary copy.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertFalse(temp.exists());
	}

	@Test
	public void unwritableTargetAsksOnceThenFollowsTheChoice() throws Exception {
		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.write(new File(sub, "d.txt").toPath(), secret);
		HomeActivity home = Flow.setUp("pw");
		AddActivity add = browse(home, sub);
		encrypt(add, "d.txt");
		close(home, add);
		// sub is empty once d.txt is encrypted, so the delete succeeds and the original folder no
		// longer exists to decrypt into.
		sub.delete();

		// asked once: no choice saves false, and the decrypt then fails
		Flow.click(home.getListView(), 0);
		Flow.clickButton(DialogInterface.BUTTON_POSITIVE);
		// Decrypting into a missing folder first starts DecryptToExternalActivity for a result.
		ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(DecryptToExternalActivity.class.getName(), ask.intent.getComponent().getClassName());
		Robolectric.buildActivity(DecryptToExternalActivity.class, ask.intent).setup().get()
				.findViewById(R.id.confirm).performClick();
		assertFalse(app.prefs.getBoolean(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL, true));
		decrypt(home, DialogInterface.BUTTON_POSITIVE);
		assertTrue(errorShown());
		ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		// With the choice stored, home does not start the question again, for which it uses
		// request code 4.
		assertTrue(next == null || next.requestCode != 4);

		// no choice stored yet (as on a fresh install), and this time: decrypt to external storage
		app.prefs.edit().remove(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL).commit();
		Flow.click(home.getListView(), 0);
		Flow.clickButton(DialogInterface.BUTTON_POSITIVE);
		DecryptToExternalActivity choice = Robolectric.buildActivity(DecryptToExternalActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		choice.findViewById(R.id.decryptToExternal).performClick();
		choice.findViewById(R.id.confirm).performClick();
		assertTrue(app.prefs.getBoolean(PrefsActivity.PREF_DECRYPT_TO_EXTERNAL, false));

		// External storage has to be mounted for the decrypt to write there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		decrypt(home, DialogInterface.BUTTON_POSITIVE);
		// The file is restored under its own name in the app's external files folder, and the
		// record is removed.
		assertArrayEquals(secret, Files.readAllBytes(new File(app.getExternalFilesDir(null), "d.txt").toPath()));
		assertEquals(0, Flow.rows("ENC_RECORD"));
	}
}
