/*
 * Static helpers: an IntentFilter for the actions BluetoothService broadcasts, and a decoder for
 * little-endian 16-bit values.
 */
package com.sytenia.bonedict.patient.ble;

import android.content.IntentFilter;

/**
 * 蓝牙的工具方法
 */
public class BluetoothUtils {

	/**
	 * BluetoothService发出的全部广播
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothService.ACTION_GATT_SERVICES_MISMATCHING);
		intentFilter.addAction(BluetoothService.ACTION_CHECK_DEVICE_VERSION);
		intentFilter.addAction(BluetoothService.ACTION_GATT_SUCCESS_WRITE);
		intentFilter.addAction(BluetoothService.ACTION_GATT_FAILED_WRITE);
		intentFilter.addAction(BluetoothService.ACTION_UPDATE_DEVICE_VERSION);
		return intentFilter;
	}

	/**
	 * 前两个字节组成的无符号16位整数，低字节在前（与设备的升级头相同）。例：{0x28, 0x23} = 0x2328 = 9000。
	 */
	public static int bytes2ToInt(byte[] data) {
		// Each byte is masked with 0xFF so 0x80 counts as 128, not -128; the array needs at least
		// two bytes, and anything after the second is ignored.
		return ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
	}
}
