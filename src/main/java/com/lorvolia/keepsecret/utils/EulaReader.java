/*
 * Reads the raw eula resource into text, appending a newline after every line read.
 */
package com.lorvolia.keepsecret.utils;

import android.content.Context;

import com.lorvolia.keepsecret.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class EulaReader {

	public static CharSequence readEula(final Context context) {

		CharSequence eulaText;

		StringBuilder buf = new StringBuilder();
		eulaText = buf;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(context
					.getResources().openRawResource(R.raw.eula)));
			String line;
			while ((line = in.readLine()) != null)
				buf.append(line).append('\n');
		} catch (IOException e) {
			// A read failure discards any partly read text and yields an empty string, while a
			// close failure below is ignored.
			eulaText = "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return eulaText;
	}

}
