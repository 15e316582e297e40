/*
 * Serves files from the app's private files folder to other apps through a content URI. uriFor
 * puts a file name into the single path segment, and openFile reads that last segment back as a
 * name under the files folder. It always opens the file read-only and does not use the mode asked
 * for. Only openFile serves data: query, getType and insert return null, and delete and update
 * return 0.
 */
package com.lorvolia.keepsecret;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens the decrypted copy to view, kept private in the files folder, read-only for the viewer
 * that HomeActivity grants its URI to.
 */
public class TempFileProvider extends ContentProvider {

	/**
	 * The authority here has to match the one this provider is registered under, or a resolver
	 * cannot find openFile for the URI built.
	 */
	static Uri uriFor(String name) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority("com.lorvolia.keepsecret.files").appendPath(name).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last segment is used, so the URI carries just a file name and not a folder; the
		// file is always taken from getFilesDir().
		File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
