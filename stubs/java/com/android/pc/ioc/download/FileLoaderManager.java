/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.download.FileLoaderManager: download(url, path) fetches the url
 * over HttpURLConnection on a background thread into the file at path (making its folder), and posts
 * FileResultEntity events on com.android.pc.ioc.event.EventBus: start, then progress in percent as it changes
 * (when the length is known), then success (progress 100) or failure (an HTTP status below 200 or from 400, or
 * an I/O error).
 */
package com.android.pc.ioc.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

import com.android.pc.ioc.event.EventBus;

public class FileLoaderManager {

	private static final String TAG = "FileLoaderManager";
	private static final int TIMEOUT_MILLIS = 10000;

	public static void download(final String url, final String targetPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(url, FileResultEntity.STATUS_START, 0);
				try {
					load(url, new File(targetPath));
					post(url, FileResultEntity.STATUS_SUCCESS, 100);
				} catch (IOException e) {
					Log.e(TAG, "download of " + url + " failed", e);
					post(url, FileResultEntity.STATUS_FAIL, 0);
				}
			}
		}, "download " + url).start();
	}

	private static void load(String url, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 400) {
				throw new IOException("HTTP " + code);
			}
			long length = connection.getContentLength();
			File folder = target.getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("cannot make " + folder);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[4096];
				long loaded = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					loaded += n;
					if (length > 0) {
						int percent = (int) (loaded * 100 / length);
						if (percent != lastPercent) {
							lastPercent = percent;
							post(url, FileResultEntity.STATUS_LOADING, percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void post(String url, int status, int progress) {
		EventBus.getDefault().post(new FileResultEntity(url, status, progress));
	}
}
