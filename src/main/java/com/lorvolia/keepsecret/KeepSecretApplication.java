/*
 * Holds application-wide state: the EULA, authentication and key fields that activities read, and
 * a single RecordDatabase opened at start. getDatabase reopens that database on demand after
 * closeDatabase. The class also supplies file-name helpers. nextEncryptedName queries existing
 * records to pick a numbered encrypted name, and tempFileName derives a temporary name beside the
 * original. hasMediaFile walks directories looking for a file whose extension is in a fixed list
 * of media and document types.
 */
package com.lorvolia.keepsecret;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvolia.keepsecret.utils.RecordDatabase;
import com.lorvolia.keepsecret.utils.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 应用缓存类
 * 
 */
public class KeepSecretApplication extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = KeepSecretApplication.class
			.getSimpleName();
	protected String[] paths;
	protected boolean eulaAccepted;
	protected Long keyId;
	protected boolean authenticated;
	// [0] the stored key hash, which is the AES key; [1] its salt, both Base64
	protected String[] encKeyAndSalt = new String[2];

	/**
	 * hasMediaFile compares against these in lower case, so each entry is lower case and has no
	 * leading dot.
	 */
	private static final String[] FILE_EXTENSIONS = { "bmp", "gif", "tif",
			"tiff", "thm", "jpg", "jpeg", "png", "svg", "avi", "mov", "flv",
			"mp4", "m4v", "mpg", "mpeg", "rm", "swf", "wmv", "doc", "docx",
			"rtf", "txt", "csv", "pps", "ppt", "pptx", "pdf", "xls", "xlsx",
			"mp3", "aiff", "m4a", "wav", "wma" };

	private static final List<String> extensionList = Arrays
			.asList(FILE_EXTENSIONS);

	private RecordDatabase database;

	SharedPreferences prefs;

	/**
	 * Reopens the database if closeDatabase has run, so callers get an instance even after a
	 * close.
	 */
	public final RecordDatabase getDatabase() {
		if (database == null) {
			openDatabase();
		}
		return database;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		openDatabase();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		closeDatabase();
	}

	/**
	 * Builds the instance in order: the wrapper, then a helper on the same context, then the
	 * writable handle. It is synchronized with closeDatabase so the two cannot interleave on the
	 * shared field.
	 */
	public synchronized final void openDatabase() {
		if (database == null) {
			database = new RecordDatabase(this);
			database.helper = new RecordDatabase.SecretDbHelper(
					database.context);
			database.db = database.helper.getWritableDatabase();
		}
	}

	public synchronized final void closeDatabase() {
		if (database != null) {
			database.helper.close();
		}
		// Cleared even when nothing was open, so the next getDatabase call builds a fresh
		// instance.
		database = null;
	}

	@Override
	public synchronized void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

	}

	/**
	 * we are assigning auto incremented numbers to our encrypted files.
	 * 
	 * @param original
	 * 
	 * @return 取得下一个加密文件名
	 */
	public final synchronized String nextEncryptedName(String original) {
		// Example: for "a.jpg" with stored names "enc.a.jpg" and "2enc.a.jpg", the loop parses 2,
		// sets max to 3 and returns "3enc.a.jpg". With no stored match the result is "enc.a.jpg".
		String cryptName = "enc." + original;

		List<String> names = database.findNewNames(cryptName);

		if (names.size() > 0) {
			// Starts at 1, so when only the unnumbered name is stored the result is "1enc." plus
			// the original.
			int max = 1;
			for (String name : names) {
				if (name.length() > cryptName.length()) {
					try {
						// The number is read only from the last path segment; a prefix that is not
						// an integer is skipped through the caught NumberFormatException.
						int idxOfParent = name.lastIndexOf(File.separator) == -1 ? 0
								: name.lastIndexOf(File.separator) + 1;
						int num = name.indexOf(cryptName) > idxOfParent ? Integer
								.parseInt(name.substring(idxOfParent,
										name.indexOf(cryptName)))
								: 0;
						// Keeps max one above the largest number seen so far.
						max = num >= max ? num + 1 : max;
					} catch (NumberFormatException nfe) {
					}
				}
			}

			return max + cryptName;
		} else {
			return cryptName;
		}
	}

	/**
	 * 取得临时文件名
	 * 
	 * @param original
	 *            原文件/目录名
	 * @return 完整文件名
	 */
	public static String tempFileName(String original) {
		String tempName = "";

		// Only '/' counts as a separator: "dir/a.jpg" becomes "dir/ks2_tmp.a.jpg" and "a.jpg"
		// becomes "ks2_tmp.a.jpg".
		if (original.indexOf('/') >= 0) {
			// this name includes a path
			int lastSlashIdx = original.lastIndexOf('/');
			String name = original.substring(lastSlashIdx + 1);
			String path = original.substring(0, lastSlashIdx + 1);
			tempName = path + "ks2_tmp." + name;
		} else {
			tempName = "ks2_tmp." + original;
		}

		return tempName;
	}

	/**
	 * 取得文件的扩展名
	 * 
	 * @param f
	 * @return
	 */
	public static String getExtension(File f) {
		String ext = null;
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// No dot or a trailing dot gives null: "a" and "a." have no extension, while "a.JPG"
			// gives "JPG".
			if (i != -1 && i < filename.length() - 1) {
				ext = filename.substring(i + 1);
				System.out.println("###do get extension " + ext + " for "
						+ filename);
			}
		}
		return ext;
	}

	/**
	 * check if there are media files
	 * 
	 * @param dir
	 * 
	 * @return 是否具有媒体文件
	 */
	public static boolean hasMediaFile(File dir) {
		boolean hasFile = false;
		// Each listing is scanned until a match, which returns true, or until the first
		// subdirectory, which the search then descends into. Files after that subdirectory in the
		// same listing are not checked. An empty or unreadable listing ends the search with false.
		outer: while (dir != null && dir.isDirectory()) {
			File[] list = dir.listFiles();

			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					File f = list[i];
					if (f.isDirectory()) {
						// continue the search in the first subdirectory found
						dir = f;
						continue outer;
					} else {
						String ext = getExtension(f);
						if (!StringUtil.isEmpty(ext)) {
							if (extensionList.indexOf(ext.toLowerCase()) != -1) {
								return true;
							}
						}
					}
				}
				// Reached only when this listing held no subdirectory and no matching file.
				return hasFile;
			} else {
				break;
			}
		}

		return hasFile;
	}
}
