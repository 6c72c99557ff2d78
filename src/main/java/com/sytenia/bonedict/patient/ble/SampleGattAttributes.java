package com.sytenia.bonedict.patient.ble;

import java.util.HashMap;

/**
 * GATT UUIDs and command codes used by the device, plus a small lookup table of attribute names.
 */
public class SampleGattAttributes {
	
	/**
	 * Standard Bluetooth base UUIDs are written in lowercase, and lookup() matches keys by exact
	 * string, so keep any new entries in this form.
	 */
	public static final String UUID_SERVICE_TIME_OR_SPORTS = "0000fa40-0000-1000-8000-00805f9b34fb";	//双模块设备 生命体征是时间读取和设置的服务UUID
	public static final String UUID_CHARACTERISTIC_TIME_SET = "0000fa42-0000-1000-8000-00805f9b34fb";	//双模块设备 生命体征是时间读取和设置的UUID
	
    public static final String UUID_SERVICE_MAIN = "0000fa00-0000-1000-8000-00805f9b34fb";				// 双模块设备 生命体征的服务UUID
    public static final String UUID_KEY_DATA_ANGLE = "0000fa01-0000-1000-8000-00805f9b34fb";			// 双模块设备 生命体征的角度设置
    public static final String UUID_KEY_DATA_HEIGHT = "0000fa02-0000-1000-8000-00805f9b34fb";			// 双模块设备 生命体征的高度设置
    public static final String UUID_KEY_DATA_WRITE = "0000fa03-0000-1000-8000-00805f9b34fb";			// 双模块设备 生命体征的数据
    public static final String UUID_KEY_DATA_WRITE_DEVICE_STATUS_BINDING = "0000fa06-0000-1000-8000-00805f9b34fb"; //双模块设备 生命体征的设备状态
    public static String UUID_KEY_DATA_STEPS = "0000fa45-0000-1000-8000-00805f9b34fb";			// 双模块设备 计步的数据
    public static String UUID_KEY_ORDER_STEPS = "0000fa43-0000-1000-8000-00805f9b34fb";			// 双模块设备 计步的命令
    public static final String UUID_CHARACTERISTIC_DEVICE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";		// 双模块设备 设备版本号
    public static final String UUID_SERVICE_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";		// 双模块设备 设备信息服务
    
    /**
     * This is a vendor 128-bit UUID rather than one on the Bluetooth base UUID, so it cannot be
     * shortened to a 16-bit form.
     */
    public static final String UUID_SERVICE_OAD = "f000ffc0-0451-4000-b000-000000000000";// 双模块设备 无线升级
    
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; notifications from a
     * characteristic arrive only after this descriptor is written.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";// 双模块设备 数据接收描述符
    
    public static final byte ORDER_ANGLE_ZUOWEIBAOXI = 0x07; // 设置角度 坐位抱膝
    public static final byte ORDER_ANGLE_HAUYIQUXI = 0x08; // 设置角度 后椅屈膝
    public static final byte ORDER_ANGLE_FUWOQUXI = 0x09;	// 设置角度 俯卧屈膝
    public static final byte ORDER_ANGLE_ZHANLIWAIZHANTUI = 0x0B;// 设置角度 站立外展腿

    public static final byte ORDER_HEIGHT_CEWOTAITUI_LEFT = 0x03;// 设置高度 侧卧抬腿
    public static final byte ORDER_HEIGHT_CEWOTAITUI_RIGHT = 0x04;// 设置高度 侧卧抬腿
    public static final byte ORDER_HEIGHT_PINGTANGTAITUI = 0x06;// 设置高度 平躺抬腿
    
    /**
     * Several codes share 0x00 and 0x01 (stop, steps start, unbind); a code means something only
     * together with the characteristic it is written to.
     */
    public static final byte ORDER_STOP = 0x00;// 停止
    
    public static final byte ORDER_STEPS = 0x00;// 计步运动开始
    public static final byte ORDER_STEPS_STOP  = 0x01;// 计步运动暂停
    
    public static final byte ORDER_DEVICE_UNBIND = 0x00;//设备解绑
    public static final byte ORDER_DEVICE_BINDINGORREADVERSION = 0x01;//设备绑定或读取版本
    
    
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        // Services.
        attributes.put("0000fff0-0000-1000-8000-00805f9b34fb", "基于自定义通信协议的蓝牙服务");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access Profile Service");
        
        
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute Profile Service");
    }

    /**
     * Returns defaultName for any uuid not in the table, including null.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
