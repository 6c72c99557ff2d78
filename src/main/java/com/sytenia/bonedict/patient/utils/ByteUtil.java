package com.sytenia.bonedict.patient.utils;

/**
 * 蓝牙数据的字节转换。设备一律使用小端字节序：低字节在前
 * （BluetoothService 以 buildUint16(data[1], data[0]) 读取升级头，即 data[0] 为低字节）。
 */
public class ByteUtil {

    /**
     * 小端字节转 int：src[0] 为最低字节，最多读取 4 个字节
     */
    public static int bytesToInt(byte[] src) {
        int value = 0;
        for (int i = 0; i < 4 && i < src.length; i++) {
            value |= (src[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * int 转小端字节：返回 offset + 4 个字节，value 从 offset 处开始写入，低字节在前
     */
    public static byte[] intToBytes(int value, int offset) {
        byte[] src = new byte[offset + 4];
        src[offset] = (byte) (value & 0xFF);
        src[offset + 1] = (byte) ((value >> 8) & 0xFF);
        src[offset + 2] = (byte) ((value >> 16) & 0xFF);
        src[offset + 3] = (byte) ((value >> 24) & 0xFF);
        return src;
    }

    /**
     * 由高、低两个字节组成 16 位数
     */
    public static short buildUint16(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    /**
     * 字节转字符串（设备的固件版本号为 ASCII 文本，如 "0.3.6"）
     */
    public static String bytesToString(byte[] src) {
        return new String(src);
    }
}
