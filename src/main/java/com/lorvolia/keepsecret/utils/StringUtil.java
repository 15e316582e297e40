package com.lorvolia.keepsecret.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class StringUtil {

	public static boolean isEmpty(String value) {
		boolean isEmpty;

		// Null and whitespace-only strings both count as empty.
		if (value != null && !"".equalsIgnoreCase(value.trim())) {
			isEmpty = false;
		} else {
			isEmpty = true;
		}

		return isEmpty;
	}

	public static String format(String fullFormat, String... params) {
		// At least one parameter is required, and only the first is substituted; later
		// placeholders are escaped so that they come out as text for the strip below.
		String outputString = String.format(fullFormat.replaceAll("%([2-9])\\$s", "%%$1\\$s"), params[0]);

		// Strips any leftover positional "%N$s" text from the output.
		if (outputString.indexOf("$s") != -1)
			outputString = outputString.replaceAll("%[0-9]\\$s", "");

		return outputString;
	}

	/**
	 * Replaces "%20" with underscores and lowercases the name; if the name
	 * contains other characters, only the extension is lowercased.
	 */
	public static String normalizeFileName(String original) {
		String resource = original;

		if (original != null && original.length() > 0) {
			resource = original.replace("%20", "_");
			if (Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\\\/]+",
					resource
							.indexOf("file://") != -1 ? resource
							.substring(7) : resource)) {
				resource = resource.toLowerCase();
			} else {
				// Names with other characters keep their case except the extension; "Ä.JPG"
				// becomes "Ä.jpg". A trailing dot leaves the case unchanged.
				if (resource.indexOf('.') != -1) {
					int lastIndexOfDot = resource.lastIndexOf('.');
					if (lastIndexOfDot != -1
							&& resource.length() > lastIndexOfDot + 1) {
						resource = resource.substring(0,
								lastIndexOfDot + 1)
								+ resource.substring(lastIndexOfDot + 1)
										.toLowerCase();
					}
				}
			}
		}

		return resource;
	}

	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" in UTC; on any parse failure the input is returned unchanged.
	 */
	public static String convertUtcToLocal(String utcTimeString) {
		String value = utcTimeString;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date myDate = sdf.parse(utcTimeString);
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss z");
			sdf2.setTimeZone(TimeZone.getDefault());
			value = sdf2.format(myDate.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

}
