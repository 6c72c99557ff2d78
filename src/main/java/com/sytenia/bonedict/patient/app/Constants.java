package com.sytenia.bonedict.patient.app;

import android.os.Environment;

/**
 * 全局常量与状态
 */
public class Constants {

    /** 蓝牙设备是否已连接，由 BluetoothService 维护 */
    public static boolean FLAG_DEVICE_BLUETOOTH_CONNECTED = false;

    /** 应用文件的根目录（视频等下载到其下） */
    public static final String FILE_DIRECTORY_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/bonedict";
}
