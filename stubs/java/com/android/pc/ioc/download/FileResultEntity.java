/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.download.FileResultEntity: the event that FileLoaderManager posts
 * on com.android.pc.ioc.event.EventBus about one download (its url, status, and progress in percent).
 */
package com.android.pc.ioc.download;

public class FileResultEntity {

	/** Bytes are arriving; getProgress() is the percent loaded so far. */
	public static final int STATUS_LOADING = 0;
	public static final int STATUS_START = 1;
	public static final int STATUS_FAIL = 2;
	public static final int STATUS_SUCCESS = 3;

	private final String url;
	private final int status;
	private final int progress;

	public FileResultEntity(String url, int status, int progress) {
		this.url = url;
		this.status = status;
		this.progress = progress;
	}

	public String getUrl() {
		return url;
	}

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}
}
