/*
 * Loads a firmware file into memory, then writes it to the device through two GATT
 * characteristics, each step on a thread of its own. downloadFirmware fills mFirmware and program
 * reads it, so programming only has data after a download has completed; before that, program
 * reports failure at once. stopUpdate sets a volatile flag that both worker threads poll between
 * reads and between writes, so it can be called from any thread.
 */
package com.sytenia.bonedict.patient.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 设备固件的无线升级：downloadFirmware下载服务器给出的新固件，startProgramming把它写进设备。
 * <p>
 * 固件文件从第4个字节起是12字节的镜像头：ver（2字节）、len（2字节，镜像长度，以4字节为单位）、
 * uid（4字节）、保留（4字节），低字节在前。升级时先把镜像头写到升级服务的第一个characteristic
 * （image identify），再把整个文件每16字节一块写到第二个characteristic（image block），
 * 每块前面是2字节的块序号（低字节在前），最后一块不足16字节的用0xFF补齐。
 * 每次写都等上一次写的回调（BluetoothService.waitIdle）。写完后设备用新固件重启，断开后重新连接。
 * <p>
 * 回调在下载/升级的线程中调用；type为TYPE_PROGRAMMING（20000）是写入设备，其他是下载。
 */
public class BluetoothUpdateUtil {
	private final static String TAG = BluetoothUpdateUtil.class.getSimpleName();

	public static final int TYPE_DOWNLOAD = 10000;// 下载固件
	public static final int TYPE_PROGRAMMING = 20000;// 写入设备

	/** 新固件的下载地址和版本号，BluetoothService向服务器检查版本后设置，断开连接时清空 **/
	public static String mDeviceFirmwareDownloadUrl;
	public static String mNewVersion;

	/**
	 * program rejects files shorter than 16 bytes (OAD_IMG_HDR_OFFSET + OAD_IMG_HDR_SIZE), since
	 * they cannot hold a whole header.
	 */
	private static final int OAD_IMG_HDR_OFFSET = 4;// 镜像头在文件中的位置
	private static final int OAD_IMG_HDR_SIZE = 12;// 镜像头的长度
	private static final int OAD_BLOCK_SIZE = 16;// 每块的数据长度

	private BluetoothService mService;
	private UpdateInfoCallback mCallback;
	private byte[] mFirmware;// 下载的固件
	/**
	 * Volatile because stopUpdate writes it on the caller's thread while the download or
	 * programming thread reads it; nothing here clears it, so an instance stays stopped once
	 * stopped.
	 */
	private volatile boolean mIsStoped = false;

	public interface UpdateInfoCallback {
		void start(int type);

		void finish(int type);

		void failed(int type);

		/** progressPercent: 0..100 **/
		void progress(int type, int progressPercent);
	}

	public BluetoothUpdateUtil(BluetoothService service, UpdateInfoCallback callback) {
		mService = service;
		mCallback = callback;
	}

	/**
	 * 下载mDeviceFirmwareDownloadUrl的固件（在新线程中）
	 */
	public void downloadFirmware() {
		// The URL is read on the calling thread, so a later change to the static field does not
		// affect a download already started.
		final String url = mDeviceFirmwareDownloadUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
			}
		}).start();
	}

	private void download(String url) {
		mCallback.start(TYPE_DOWNLOAD);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 fails the download before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "downloadFirmware failed, response code: " + connection.getResponseCode());
				mCallback.failed(TYPE_DOWNLOAD);
				return;
			}
			// getContentLength gives -1 when the server sends no length, and the total > 0 check
			// below then skips progress reports.
			int total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int lastPercent = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// A stop ends the loop silently: neither failed nor finish is called, and
				// mFirmware keeps whatever it held before.
				if (mIsStoped) {
					in.close();
					return;
				}
				out.write(buffer, 0, read);
				// 服务器没有给出长度时不报进度
				if (total > 0) {
					// The product is computed as a long, so files over about 21 MB cannot overflow
					// int; e.g. 1024 of 4096 bytes gives 25. A report is sent only when the whole
					// percent changes.
					int percent = (int) (out.size() * 100L / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						mCallback.progress(TYPE_DOWNLOAD, percent);
					}
				}
			}
			in.close();
			// mFirmware is replaced only after the whole body has arrived, so a failed download
			// leaves any earlier firmware in place.
			mFirmware = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "downloadFirmware failed: " + e.getMessage());
			mCallback.failed(TYPE_DOWNLOAD);
			return;
		} finally {
			// disconnect runs on every path, including the early returns for a bad status and for
			// a stop.
			if (connection != null)
				connection.disconnect();
		}
		Log.e(TAG, "downloadFirmware finished, length: " + mFirmware.length);
		mCallback.finish(TYPE_DOWNLOAD);
	}

	/**
	 * 把下载的固件写进设备（在新线程中）
	 */
	public void startProgramming() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				program();
			}
		}).start();
	}

	private void program() {
		// Both characteristics are read once at the start; a null in either calls failed without
		// start having been reported.
		BluetoothGattCharacteristic headerCharacteristic = mService.mUpdateHeaderCharacteristic;
		BluetoothGattCharacteristic blockCharacteristic = mService.mUpdateBlockCharacteristic;
		// 没有镜像头的文件，或设备没有升级服务
		if (mFirmware == null || mFirmware.length < OAD_IMG_HDR_OFFSET + OAD_IMG_HDR_SIZE
				|| headerCharacteristic == null || blockCharacteristic == null) {
			Log.e(TAG, "startProgramming failed: no firmware or no update characteristic");
			mCallback.failed(TYPE_PROGRAMMING);
			return;
		}
		mCallback.start(TYPE_PROGRAMMING);
		// 镜像头
		byte[] imgHeader = Arrays.copyOfRange(mFirmware, OAD_IMG_HDR_OFFSET, OAD_IMG_HDR_OFFSET + OAD_IMG_HDR_SIZE);
		// The header goes first and alone; if it cannot be written, no block is sent.
		if (!write(headerCharacteristic, imgHeader)) {
			programFailed();
			return;
		}
		// 逐块写入
		int blockNum = (mFirmware.length + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE;
		int lastPercent = 0;
		for (int i = 0; i < blockNum; i++) {
			byte[] block = new byte[2 + OAD_BLOCK_SIZE];
			// Block 300 (0x012C) is sent as 0x2C, 0x01.
			block[0] = (byte) (i & 0xFF);
			block[1] = (byte) ((i >> 8) & 0xFF);
			// The fill comes before the copy so the unused tail of a short last block keeps 0xFF.
			Arrays.fill(block, 2, block.length, (byte) 0xFF);
			int offset = i * OAD_BLOCK_SIZE;
			System.arraycopy(mFirmware, offset, block, 2, Math.min(OAD_BLOCK_SIZE, mFirmware.length - offset));
			if (!write(blockCharacteristic, block)) {
				programFailed();
				return;
			}
			// With 7 blocks the reports are 14, 28, 42, 57, 71, 85 and 100 after the last block.
			int percent = (i + 1) * 100 / blockNum;
			if (percent != lastPercent) {
				lastPercent = percent;
				mCallback.progress(TYPE_PROGRAMMING, percent);
			}
		}
		Log.e(TAG, "programming finished, blocks: " + blockNum);
		mCallback.finish(TYPE_PROGRAMMING);
	}

	/** 停止升级时不报失败 **/
	private void programFailed() {
		if (!mIsStoped) {
			Log.e(TAG, "programming failed");
			mCallback.failed(TYPE_PROGRAMMING);
		}
	}

	/**
	 * 等上一次请求完成后写入；已停止、等待超时或设备已断开时返回false
	 */
	private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mIsStoped || !mService.waitIdle())
			return false;
		characteristic.setValue(value);
		// Returns what writeCharacteristic reports, so a rejected request also ends programming.
		return mService.writeCharacteristic(characteristic);
	}

	/**
	 * 停止下载或写入（不报失败）
	 */
	public void stopUpdate() {
		// Takes effect after the current buffer read or before the next write request, not in the
		// middle of one.
		mIsStoped = true;
	}
}
