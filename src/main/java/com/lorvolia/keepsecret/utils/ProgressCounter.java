package com.lorvolia.keepsecret.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * 加密/解密进度
 */
public final class ProgressCounter {
	private long processedBytes = 0;
	private long totalSize;
	public String sizeUnit;

	public final void encrypt(String key, InputStream stream,
			OutputStream outputstream, long totalbytes) throws IOException {
		totalSize = totalbytes;
		byte tempbuffer[] = new byte[1024];
		byte[] decodedkey = Base64Codec.decode(key);
		Cipher[] cipher = CryptoUtils.createCiphers(decodedkey);

		CipherOutputStream cipheroutputstream = new CipherOutputStream(
				outputstream, cipher[0]);
		int x;
		while ((x = stream.read(tempbuffer)) >= 0) {
			processedBytes += x;
			cipheroutputstream.write(tempbuffer, 0, x);
		}
		stream.close();
		cipheroutputstream.flush();
		cipheroutputstream.close();
		outputstream.close();
	}

	public final void decrypt(String key, InputStream stream,
			OutputStream outputstream, long totalbytes) throws IOException {
		totalSize = totalbytes;
		byte tempbuffer[] = new byte[1024];
		byte[] decodedkey = Base64Codec.decode(key);
		Cipher[] cipher = CryptoUtils.createCiphers(decodedkey);
		CipherInputStream cipherinputstream = new CipherInputStream(stream,
				cipher[1]);
		int x;
		while ((x = cipherinputstream.read(tempbuffer)) >= 0) {
			processedBytes += x;
			outputstream.write(tempbuffer, 0, x);
		}
		stream.close();
		outputstream.flush();
		outputstream.close();
	}

	public final void reset() {
		processedBytes = totalSize;
	}

	/**
	 * Scale a byte count to a display unit and remember the unit and the total,
	 * so that reset completes the progress even when the task failed early
	 */
	public final int scaleSize(long size) {
		int scaledSize;
		totalSize = size;
		if (size < 5 * 1024) {
			scaledSize = (int) size;
			sizeUnit = "";
		} else if (size < 5 * 1024 * 1024) {
			scaledSize = (int) (size / 1024.0);
			sizeUnit = "KB";
		} else if (size < 1024 * 1024 * 1024) {
			scaledSize = (int) (size / (1024 * 1024.0));
			sizeUnit = "MB";
		} else {
			scaledSize = (int) (size / (1024 * 1024 * 1024.0));
			sizeUnit = "GB";
		}
		return scaledSize;
	}

	/**
	 * scale the processed counter
	 */
	public final int scaledProcessed() {
		return totalSize < 5 * 1024 ? (int) processedBytes : totalSize < 5 * 1024 * 1024 ? (int) (processedBytes / 1024.0) : totalSize < 1024 * 1024 * 1024 ? (int) (processedBytes / (1024 * 1024.0))
				: (int) (processedBytes / (1024 * 1024 * 1024.0));
	}

	/**
	 * 
	 * Calculate percentage for progressbar display. if no file has been
	 * processed, return 0; an empty total is complete.
	 * 
	 * @param processed
	 *            processed size
	 * @param total
	 *            total size to process
	 * @return
	 */
	public static int percent(int processed, int total) {
		return total == 0 ? 100 : (int) Math.round((double) processed * 100 / total);
	}
}
