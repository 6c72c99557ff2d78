/*
 * Keeps one Bluetooth LE GATT connection to the device whose address arrives in the start intent,
 * and relays its results to the app as local broadcasts. After connecting, discovery checks for
 * the main service, queues a time-set write and a version read, then finds the two OAD
 * characteristics and writes to the header. The header notification gives the running image type.
 * A server query for the other image type then fills the static update fields in
 * BluetoothUpdateUtil. GATT requests go one at a time through a single-thread executor, gated by
 * mIsDeviceBusy: it is set before each request and cleared in the matching callback or on
 * disconnect.
 */
package com.sytenia.bonedict.patient.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.entity.FirmwareInfo;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.DeviceVersionResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.ByteUtil;
import com.sytenia.bonedict.patient.utils.DateUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service {
	/**
	 * Log tag shared by every log line in this service.
	 */
	private final static String TAG = BluetoothService.class.getSimpleName();

	/**
	 * Fetched once in initialize() and kept for later calls.
	 */
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set from the "deviceAddress" extra of each start intent and read by connect().
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Stays null until discovery finds the main service, and every method that looks up
	 * characteristics by UUID alone searches only this service.
	 */
	private BluetoothGattService mMainBluetoothGattService;// 0000fa00-0000-1000-8000-00805f9b34fb
	/**
	 * Public so that code outside this class can write firmware blocks directly. They are null
	 * until the version read finds an OAD service with exactly two characteristics, and are nulled
	 * again on disconnect.
	 */
	public BluetoothGattCharacteristic mUpdateHeaderCharacteristic,// 用于升级
			mUpdateBlockCharacteristic;

	/**
	 * Every action below is sent through App.mLocalBroadcastManger, so only receivers registered
	 * with that same local manager get them.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.patient.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.patient.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.patient.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.patient.bluetooth.le.ACTION_DATA_AVAILABLE";// 其他通知
	/**
	 * EXTRA_DATA is a byte[] for characteristic broadcasts but a String for the RSSI broadcast,
	 * although both can use ACTION_DATA_AVAILABLE. RSSI intents carry no EXTRA_UUID, so that extra
	 * tells the two apart.
	 */
	public static final String EXTRA_DATA = "com.patient.bluetooth.le.EXTRA_DATA";
	public static final String EXTRA_UUID = "com.patient.bluetooth.le.EXTRA_UUID";
	public static final String EXTRA_ORDER = "com.patient.bluetooth.le.EXTRA_ORDER";
	// 自定义的action
	public static final String ACTION_GATT_SERVICES_MISMATCHING = "com.patient.bluetooth.le.action.DEVICE_MISMATCHING";// 设备不匹配
	public static final String ACTION_CHECK_DEVICE_VERSION = "com.patient.bluetooth.le.action.check_device_version";// 检查设备的版本，是否需要升级
	public static final String ACTION_GATT_SUCCESS_WRITE = "com.patient.bluetooth.le.action.gatt.write.success";// write成功
	public static final String ACTION_GATT_FAILED_WRITE = "com.patient.bluetooth.le.action.gatt.write.failed";// write 失败
	public static final String ACTION_UPDATE_DEVICE_VERSION = "com.patient.bluetooth.le.action.update_device_version";// 更新设备版本号

	/** 单线程池 **/
	private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Posts the delayed follow-up checks for the time-set write and the header write retry.
	 */
	private static Handler mHandler = new Handler();

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returned from onBind so that bound clients in the same process can call this service's
	 * public methods directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "service is onCreate....................");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand..........................");
		if (intent != null) {
			// The address is replaced on every start. A start without the extra sets it to null
			// and does not connect.
			mBluetoothDeviceAddress = intent.getStringExtra("deviceAddress");
			if (!TextUtils.isEmpty(mBluetoothDeviceAddress)) {
				connect();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind..........................");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.e(TAG, "onRebind.................");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind.................");
		return super.onUnbind(intent);
	}

	/**
	 * Volatile because it is set on the executor thread and cleared on GATT callback threads.
	 * While it is true, every queued task waits in waitIdle().
	 */
	private volatile boolean mIsDeviceBusy = false;
	/**
	 * Holds the device firmware version string from the version read; it is sent to the server in
	 * checkVersion().
	 */
	public String mCurrentVersion = null;
	/**
	 * '\0' means the image type is not yet known. Only while it is '\0' is a header notification
	 * parsed instead of broadcast.
	 */
	public Character mCurrentImgType = '\0';

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only newState is checked; the status argument is ignored, so a failed connect that
			// reports STATE_DISCONNECTED runs the same reset as a normal disconnect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// The connection flag, the versions and the update URL are all cleared, so the
				// next connection repeats the full time/version/image-type sequence and no stale
				// download link survives.
				Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = false; // 更新连接状态
				App.deviceVersion = ""; // 更新设备版本号
				mCurrentImgType = '\0'; // 清空数据
				mCurrentVersion = ""; // 清空版本号
				BluetoothUpdateUtil.mNewVersion = null; // 清空新版本号
				BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl = null; // 清空下载地址
				mUpdateHeaderCharacteristic = null; // 清空数据
				mUpdateBlockCharacteristic = null; // 清空数据
				// The handle is closed and dropped here, not in close() (connect() closes one it
				// replaces). Queued tasks that run afterwards see a null mBluetoothGatt and stop.
				mBluetoothGatt.close();// 关闭Gatt
				mBluetoothGatt = null;
				// Clearing busy lets any task still polling in waitIdle() go on at once; it then
				// finds mBluetoothGatt null and stops.
				mIsDeviceBusy = false;
				mSetTimeIsFinised = false;
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery only logs. No broadcast is sent, and the connected flag stays
			// false.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A device without this service is treated as the wrong device: no time, version
				// or flag is set.
				mMainBluetoothGattService = gatt.getService(UUID.fromString(SampleGattAttributes.UUID_SERVICE_MAIN));
				if (mMainBluetoothGattService == null) {// 设备不匹配
					broadcastUpdate(ACTION_GATT_SERVICES_MISMATCHING);
					return;
				}
				Log.e(TAG, "onServicesDiscovered.... success");
				// The executor runs tasks in order, so the time write is always issued before the
				// version read queued on the next line.
				setDeviceTime();
				getDeviceVersion();// 获取设备版本号,根据版本号，判断是否需要升级
				// The flag is set before the broadcast, so receivers already see the device as
				// connected.
				Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = true;// 更新连接状态
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);// 请求成功后广播出去
			} else {
				Log.e(TAG, "onServicesDiscovered .....failed");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "onCharacteristicRead................status:  " + status);
			// Busy is cleared even when the read fails, so the queue keeps moving.
			mIsDeviceBusy = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// UUID.toString() gives lower-case text, so the string constants compared here
				// must be in lower case too. Reads of any other characteristic get no broadcast.
				String uuid = characteristic.getUuid().toString();
				// 获取版本号
				if (uuid.equals(SampleGattAttributes.UUID_CHARACTERISTIC_DEVICE_VERSION)) {
					byte[] data = characteristic.getValue();
					mCurrentVersion = ByteUtil.bytesToString(data);
					Log.e(TAG, "deviceVersion:  " + mCurrentVersion);
					// Runs on every successful version read, whether or not a user is signed in.
					getUpdateCharacteristic();// 获取mUpdateHeaderCharacteristic，mUpdateBlockCharacteristic
					// App.deviceVersion is set only for a signed-in user with a non-empty user id
					// and a non-empty version; otherwise it keeps the "" left by the last
					// disconnect.
					if (AuthManager.getInstance().isAuthenticated()) {// 设置当前版本号，屏幕显示要用
						String userId = AuthManager.getInstance().getAccessToken().getUserId();
						if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(mCurrentVersion)) {
							App.deviceVersion = mCurrentVersion;// 赋值，设置展示数据用
							broadcastUpdate(ACTION_UPDATE_DEVICE_VERSION);
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The flag is set whatever the status, so the 200 ms check in setDeviceTime() treats a
			// failed time write as finished too.
			if (characteristic.getUuid().toString().equals(SampleGattAttributes.UUID_CHARACTERISTIC_TIME_SET))
				mSetTimeIsFinised = true;
			mIsDeviceBusy = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "--onCharacteristicWrite--success:    status:  " + status);
				// Success and failure both send the characteristic, so receivers get its value,
				// EXTRA_ORDER and UUID either way.
				broadcastUpdate(ACTION_GATT_SUCCESS_WRITE, characteristic);
			} else {
				Log.e(TAG, "--onCharacteristicWrite--failed:   value:     status:  " + status);
				broadcastUpdate(ACTION_GATT_FAILED_WRITE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications have no busy handling, because they are not requests from this side.
			String uuid = characteristic.getUuid().toString();
			// 升级头的通知：解析当前固件的版本和镜像类型
			if (mCurrentImgType == '\0' && mUpdateHeaderCharacteristic != null
					&& uuid.equals(mUpdateHeaderCharacteristic.getUuid().toString())) {
				// The value needs at least four bytes: two for the version and two for the length.
				byte[] data = characteristic.getValue();
				short ver = ByteUtil.buildUint16(data[1], data[0]);
				short len = ByteUtil.buildUint16(data[3], data[2]);
				// The image type comes from the lowest bit of ver, e.g. ver 3 (binary 11) gives
				// 'B' and ver 2 (binary 10) gives 'A'.
				mCurrentImgType = ((ver & 0x1) == 1) ? 'B' : 'A';
				// The server check runs only if the version read has already stored a version;
				// otherwise no check follows this notification.
				if (!TextUtils.isEmpty(mCurrentVersion) && mCurrentImgType != '\0')
					checkVersion();// 判断是否升级
				Log.e(TAG, "currentImgInfo......version: " + ver + ".....len: " + len + "...imgType: " + mCurrentImgType);
				return;
			}
			// Once the image type is set, later header notifications also take this path and reach
			// the pages as data.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);// 其他情况，直接将数据传递到调用的页面
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.w(TAG, "----onDescriptorRead status: " + status);
			// Descriptor reads are only logged; no broadcast is sent.
			byte[] data = descriptor.getValue();
			if (data != null)
				Log.w(TAG, "----onDescriptorRead value: " + new String(data));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Ends the wait started by setCharacteristicNotification's descriptor write, so the
			// queued header write can go out.
			mIsDeviceBusy = false;
			Log.e(TAG, "--onDescriptorWrite--: " + status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.w(TAG, "--onReadRemoteRssi--: " + status);
			// The RSSI is sent as text under EXTRA_DATA with no UUID extra.
			broadcastUpdate(ACTION_DATA_AVAILABLE, rssi);// 其他通知
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.w(TAG, "--onReliableWriteCompleted--: " + status);
		}
	};

	/**
	 * Set by the time-set write callback and reset on disconnect; the 200 ms check in
	 * setDeviceTime() reads it.
	 */
	private boolean mSetTimeIsFinised = false;

	// step one.设置设备时间，发出的值是从2000年1月1日起到现在的秒数
	private void setDeviceTime() {
		// The write value is five bytes: a leading 0x1, then the four bytes from
		// ByteUtil.intToBytes of the elapsed seconds.
		Log.e(TAG, "setDeviceTime()...............");
		BluetoothGattCharacteristic timeSetCharac = getCharacteristic(
				SampleGattAttributes.UUID_SERVICE_TIME_OR_SPORTS, SampleGattAttributes.UUID_CHARACTERISTIC_TIME_SET);
		if (timeSetCharac != null) {
			long startDateMillis = DateUtils.getTimestampFrom1970(2000);
			long currentMillis = System.currentTimeMillis();
			// The difference is in milliseconds and is divided by 1000 to give whole seconds, e.g.
			// 90,061,500 ms gives 90,061.
			int diff_secs = (int) ((currentMillis - startDateMillis) / 1000);// 获取时间差
			byte[] b_diff_sec = ByteUtil.intToBytes(diff_secs, 0);
			byte[] b_value = new byte[5];
			b_value[0] = 0x1;
			System.arraycopy(b_diff_sec, 0, b_value, 1, 4);
			timeSetCharac.setValue(b_value);
			asyncWriteCharacteristic(timeSetCharac);
			// If no time-set write callback has come within 200 ms, busy is cleared so the queued
			// version read is not held up. This can also clear a busy flag set by another request.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mSetTimeIsFinised == false)
						mIsDeviceBusy = false;
				}
			}, 200);
		} else {
			Log.e(TAG, "UUID_CHARACTERISTIC_TIME_SET is null ");
		}
	}

	// 向服务器查询另一个镜像类型的固件版本，判断是否需要升级
	private void checkVersion() {
		// The server is asked about the image type that is not running: running 'A' asks for "B",
		// and running 'B' asks for "A".
		String checkImgType = (mCurrentImgType == 'A') ? "B" : "A"; // 获取另一个版本文件的信息
		RecoveryManager.getInstance().getDeviceVersion(mCurrentVersion, checkImgType, new HttpCallBack() {
			@Override
			public void success(ServiceResult result) {
				// The result is cast without a check, so this callback expects a
				// DeviceVersionResult.
				DeviceVersionResult versionResult = (DeviceVersionResult) result;
				FirmwareInfo firmwareInfo = versionResult.result_data;
				// A null result_data means no update is offered; both static fields are then
				// cleared before the broadcast.
				if (firmwareInfo != null) {
					BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl = firmwareInfo.url;
					BluetoothUpdateUtil.mNewVersion = firmwareInfo.version;
				} else {
					BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl = null;
					BluetoothUpdateUtil.mNewVersion = null;
				}
				// Receivers of this broadcast read the outcome from the BluetoothUpdateUtil static
				// fields.
				broadcastUpdate(ACTION_CHECK_DEVICE_VERSION);
				Log.e(TAG, "DeviceFirmwareDownloadUrl: " + BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl);
			}

			@Override
			public void failure(ServiceError error) {
				// A failed query clears the fields but sends no broadcast.
				BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl = null;
				BluetoothUpdateUtil.mNewVersion = null;
				Log.e(TAG, "checkVersion is failed ..." + error.getMessage());
			}
		});
	}

	// step two,获取设备版本号，获取后，根据判断是否需要升级
	public void getDeviceVersion() {
		Log.e(TAG, "getDeviceVersion().................");
		// Looks up the version characteristic in the device-info service; the read is queued and
		// its value comes back in onCharacteristicRead.
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				SampleGattAttributes.UUID_SERVICE_DEVICE_INFO, SampleGattAttributes.UUID_CHARACTERISTIC_DEVICE_VERSION);
		if (characteristic != null)
			readCharacteristic(characteristic);
		else
			Log.e(TAG, "getDeviceVersion is failed.......characteristic is null ");
	}

	// step three,获取两个升级的characteristic
	private void getUpdateCharacteristic() {
		Log.e(TAG, "getUpdateCharacteristic()...........");
		List<BluetoothGattCharacteristic> versionCharacteristics = getServiceCharacteristics(SampleGattAttributes.UUID_SERVICE_OAD);
		// The OAD service must have exactly two characteristics, taken by position as header and
		// block. Any other count leaves both fields null and no header write happens.
		if (versionCharacteristics == null || versionCharacteristics.size() != 2) {
			Log.e(TAG, "versionCharacteristics is null or size is error.........");
			return;
		}
		mUpdateHeaderCharacteristic = versionCharacteristics.get(0);
		mUpdateBlockCharacteristic = versionCharacteristics.get(1);
		// The write type is set on the shared object, so every later write of the block
		// characteristic goes without a response.
		mUpdateBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);// 当操作block的时候写的方式是不需要应答
		// 读取data的时候，需要订阅
		setCharacteristicNotification(mUpdateHeaderCharacteristic, true);// 先订阅，然后再写数据过去
		// The value is set in the queued task, so the retry below cannot overwrite a 0 still waiting.
		asyncWriteCharacteristic(SampleGattAttributes.UUID_SERVICE_OAD, mUpdateHeaderCharacteristic.getUuid().toString(), 0);
		// The header is first written with 0. If no header notification has set the image type
		// within 100 ms, it is written again with 1 (unless the link dropped meanwhile).
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCurrentImgType == '\0' && mUpdateHeaderCharacteristic != null) {
					asyncWriteCharacteristic(SampleGattAttributes.UUID_SERVICE_OAD, mUpdateHeaderCharacteristic.getUuid().toString(), 0x1);
				}
			}
		}, 100);
	}

	/**
	 * 根据Service的UUID，获取Characteristics
	 * 
	 * @param targetServiceUUID
	 * @return
	 */
	private List<BluetoothGattCharacteristic> getServiceCharacteristics(String targetServiceUUID) {
		// Services are matched by lower-case UUID text, and the first match is returned. The
		// result is null when no service has that UUID.
		List<BluetoothGattService> services = getSupportedGattServices();
		for (BluetoothGattService s : services) {
			String uuid = s.getUuid().toString();
			if (targetServiceUUID.equals(uuid)) {
				return s.getCharacteristics();
			}
		}
		return null;
	}

	/**
	 * 根据Service的UUID，获取Characteristic
	 * 
	 * @param serviceUUID
	 * @param characteristicUUId
	 * @return
	 */
	private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String characteristicUUId) {
		BluetoothGattCharacteristic targetBluetoothGattCharacteristic = null;
		// Expects mBluetoothGatt to be set, because it is used without a null check. The result is
		// null if the service or characteristic is missing, and the first characteristic whose
		// UUID text matches wins.
		BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
		if (bluetoothGattService != null) {
			for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
				String uuid = bluetoothGattCharacteristic.getUuid().toString();
				if (uuid.equals(characteristicUUId)) {
					targetBluetoothGattCharacteristic = bluetoothGattCharacteristic;
					break;
				}
			}
		}
		return targetBluetoothGattCharacteristic;
	}

	/**
	 * 其他广播通知数据
	 * 
	 * @param action
	 * @param rssi
	 */
	private void broadcastUpdate(final String action, int rssi) {
		final Intent intent = new Intent(action);
		// The RSSI is sent as a decimal string.
		intent.putExtra(EXTRA_DATA, String.valueOf(rssi));
		App.mLocalBroadcastManger.sendBroadcast(intent);
	}

	/**
	 * 广播通知 service的操作结果
	 * 
	 * @param action
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		App.mLocalBroadcastManger.sendBroadcast(intent);
	}

	/**
	 * 操作部分characteristic回应的广播通知
	 * 
	 * @param action
	 * @param characteristic
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// The value is sent as the characteristic holds it at broadcast time.
		byte[] data = characteristic.getValue();
		// EXTRA_ORDER carries the first byte of the value read as unsigned, so it is in 0–255 (-1 for an empty value).
		Integer first = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		int order = first == null ? -1 : first;
		intent.putExtra(EXTRA_DATA, data);
		intent.putExtra(EXTRA_ORDER, order);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		App.mLocalBroadcastManger.sendBroadcast(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// The manager is fetched only once, but the adapter is fetched again on every call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/*
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 * connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth
	 * .BluetoothGatt, int, int)} callback.
	 */
	public boolean connect() {
		Log.e(TAG, "connect.......................");
		// initialize() runs on every connect. A missing address stops here with false and no GATT
		// client is made.
		if (!initialize() || mBluetoothAdapter == null || mBluetoothDeviceAddress == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// The connection outcome only arrives later in onConnectionStateChange; true here only
		// means connectGatt was called.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// A client still held from an earlier connection is closed first, so that its late
		// disconnect cannot close the new one; its unanswered request no longer holds the queue.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mIsDeviceBusy = false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void close() {
		// Only asks for a disconnect. The handle itself is closed in onConnectionStateChange,
		// while the connected flag is cleared here at once.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = false; // 更新connect的状态
			Log.e(TAG, "   bluetoothService BluetoothGatt is close................. ");
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		Log.e(TAG, "readCharacteristic(final BluetoothGattCharacteristic characteristic)..........");
		// The read is queued behind earlier requests. If waitIdle() runs out of polls, it is
		// dropped after a log line.
		mSingleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (waitIdle()) {
					if (mBluetoothAdapter == null || mBluetoothGatt == null) {
						Log.w(TAG, "readCharacteristic is failed ....BluetoothAdapter not initialized");
						return;
					}
					// Busy is set before the read is issued and cleared in onCharacteristicRead.
					mIsDeviceBusy = true;
					mBluetoothGatt.readCharacteristic(characteristic);
				} else {
					Log.e(TAG, "readCharacteristic is time out.................");
				}
			}
		});
	}

	/**
	 * Request a write for a given {@code BluetoothGattCharacteristic}. The
	 * write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * 
	 * @param characteristic
	 *            The characteristic to write to.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Bypasses the queue and waitIdle(): the write is issued at once on the calling thread,
		// even while another request is still waiting for its callback.
		Log.e(TAG, "writeCharacteristic(BluetoothGattCharacteristic characteristic)........");
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		// Busy is set before the result is known, so queued tasks wait for a write callback or for
		// their poll limit.
		mIsDeviceBusy = true;
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void asyncWriteCharacteristic(final BluetoothGattCharacteristic characteristic) {
		// Writes whatever value the characteristic object holds when the task runs, so the caller
		// sets the value first and should not change it before the write goes out.
		Log.e(TAG, "asyncWriteCharacteristic(final BluetoothGattCharacteristic characteristic)........");
		mSingleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (waitIdle()) {
					if (mBluetoothAdapter == null || mBluetoothGatt == null) {
						Log.w(TAG, "asyncWriteCharacteristic is failed ....BluetoothAdapter not initialized");
						return;
					}
					mIsDeviceBusy = true;
					mBluetoothGatt.writeCharacteristic(characteristic);
				} else {
					// The timeout log reads the value as four bytes; for a shorter value this
					// prints null.
					Log.e(TAG, " asyncWriteCharacteristic(final BluetoothGattCharacteristic characteristic) is time out.................value: "
							+ characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				}
			}
		});
	}

	public void asyncWriteCharacteristic(final String c_UUID, final int value) {
		// Finds the characteristic only in the main service, so this works only after a matching
		// discovery.
		Log.e(TAG, "asyncWriteCharacteristic(final String UUID, final int value)........");
		if (mMainBluetoothGattService == null || mBluetoothGatt == null) {
			Log.w(TAG, "asyncWriteCharacteristic is failed ....mMainBluetoothGattService or mBluetoothGatt is null");
			return;
		}
		// The lookup happens at once on the calling thread, but the value is set only when the
		// queued task runs.
		final BluetoothGattCharacteristic characteristic = mMainBluetoothGattService
				.getCharacteristic(UUID.fromString(c_UUID));
		if (characteristic == null) {
			Log.e(TAG, "asyncWriteCharacteristic(final String c_UUID, final int value)**********characteristic is null******* ");
			return;
		}
		// 该线程池一个一个执行任务
		mSingleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (waitIdle()) {
					// Read once: a disconnect on another thread may drop the field at any moment.
					final BluetoothGatt gatt = mBluetoothGatt;
					if (gatt == null) {
						Log.w(TAG, "asyncWriteCharacteristic is failed ....mBluetoothGatt is null");
						return;
					}
					// The value goes out as one unsigned byte at offset 0.
					characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					mIsDeviceBusy = true;
					gatt.writeCharacteristic(characteristic);
					Log.e(TAG, "writeCharacteristic.......UUID: " + characteristic.getUuid().toString()
							+ "........value:   " + value);
				} else {
					Log.e(TAG, "asyncWriteCharacteristic(final String UUID, final int value) is time out value:  "
							+ value);
				}
			}
		});
	}

	public void asyncWriteCharacteristic(final String s_UUID, final String c_UUID, final int value) {
		// Same as the overload above, except the service is named by UUID, so characteristics
		// outside the main service, such as the OAD header, can be written.
		Log.e(TAG, "asyncWriteCharacteristic(final String s_UUID, final String c_UUID, final int value)");
		if (mBluetoothGatt == null) {
			Log.w(TAG, "asyncWriteCharacteristic is failed ....mBluetoothGatt is null");
			return;
		}
		// A missing service or characteristic returns at once, and nothing is queued.
		BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(s_UUID));
		if (bluetoothGattService == null) {
			Log.w(TAG, "asyncWriteCharacteristic is failed ....bluetoothGattService  is null");
			return;
		}
		final BluetoothGattCharacteristic characteristic = bluetoothGattService
				.getCharacteristic(UUID.fromString(c_UUID));
		if (characteristic == null) {
			Log.e(TAG, "asyncWriteCharacteristic is failed ....characteristic is null");
			return;
		}
		// 该线程池一个一个执行任务
		mSingleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (waitIdle()) {
					// Read once: a disconnect on another thread may drop the field at any moment.
					final BluetoothGatt gatt = mBluetoothGatt;
					if (gatt == null) {
						Log.w(TAG, "asyncWriteCharacteristic is failed ....mBluetoothGatt is null");
						return;
					}
					// Setting the value inside the task keeps each queued write's own value, even
					// when the same characteristic is queued twice.
					characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					mIsDeviceBusy = true;
					gatt.writeCharacteristic(characteristic);
					Log.e(TAG, "writeCharacteristic.......UUID: " + characteristic.getUuid().toString()
							+ "........value:   " + value);
				} else {
					Log.e(TAG, "asyncWriteCharacteristic(final String UUID, final int value) is time out value:  "
							+ value);
				}
			}
		});
	}

	/** 等待设备空闲的最大轮询次数，每次10毫秒 **/
	private static final int GATT_WRITE_TIMEOUT = 300;

	public boolean waitIdle() {
		// The counter is decremented before the first check, so there are at most 299 checks with
		// a 10 ms sleep after each busy one, about 2.99 s in total. If busy is already false at
		// the first check, the loop breaks with timeout 299 and the method returns true.
		int timeout = GATT_WRITE_TIMEOUT;
		while (--timeout > 0) {
			Log.e(TAG, "timeout:  " + timeout + ".......mIsWriteBusy: " + mIsDeviceBusy);
			if (mIsDeviceBusy) {
				SystemClock.sleep(10);
			} else {
				break;
			}
		}
		// Reaching zero means busy never cleared, and the caller drops its request.
		return (timeout > 0);
	}

	/**
	 * Retrieves the RSSI for a given connection.
	 */
	public void readRssi() {
		// Not queued and does not set busy; the result comes back in onReadRemoteRssi.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristicUUID
	 *            characteristic的UUID
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(String characteristicUUID, boolean enabled) {
		Log.e(TAG, "setCharacteristicNotification(String characteristicUUID, boolean enabled).............");
		// Searches only the main service, like the two-argument write above.
		if (mMainBluetoothGattService == null || mBluetoothGatt == null) {
			Log.e(TAG, "mMainBluetoothGattService or mBluetoothGatt is null ......");
			return;
		}
		BluetoothGattCharacteristic characteristic = mMainBluetoothGattService.getCharacteristic(UUID
				.fromString(characteristicUUID));
		if (characteristic != null) {
			setCharacteristicNotification(characteristic, enabled);
		} else {
			Log.e(TAG, "setCharacteristicNotification(String characteristicUUID, boolean enabled) is failed....BluetoothGattCharacteristic is null...");
		}
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param serviceUUID
	 *            service的UUID
	 * @param characteristicUUID
	 *            characteristic的UUID
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) {
		Log.e(TAG, "setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) .............");
		// Any service can be named here; the work is passed to the characteristic overload, which
		// queues it.
		if (mBluetoothGatt == null) {
			Log.e(TAG, "mBluetoothGatt is null ......");
			return;
		}
		BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
		if (bluetoothGattService == null) {
			Log.w(TAG, "setCharacteristicNotification is failed ....bluetoothGattService  is null");
			return;
		}
		BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID
				.fromString(characteristicUUID));
		if (characteristic != null) {
			setCharacteristicNotification(characteristic, enabled);
		} else {
			Log.e(TAG, "setCharacteristicNotification is failed....BluetoothGattCharacteristic is null...");
		}
	}

	/** 为characteristic设定通知 **/
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		Log.e(TAG, "setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled).............");
		// The null check happens when queuing; the task checks the handle again, because a
		// disconnect may null it in the meantime.
		if (characteristic == null || mBluetoothGatt == null) {
			Log.w(TAG, "characteristic or mBluetoothGatt is null.................");
			return;
		}
		mSingleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (waitIdle()) {
					final BluetoothGatt gatt = mBluetoothGatt;
					if (gatt == null) {
						Log.w(TAG, "setCharacteristicNotification is failed ....mBluetoothGatt is null");
						return;
					}
					// The local enable always happens. Busy is set only if the characteristic has
					// the client configuration descriptor, because only that write gets an
					// onDescriptorWrite that clears it.
					gatt.setCharacteristicNotification(characteristic, enabled);
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
							.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
					if (descriptor != null) {
						if (enabled) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						} else {
							descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						}
						mIsDeviceBusy = true;
						gatt.writeDescriptor(descriptor);
					} else {
						Log.w(TAG, "The descriptor is null");
					}
				} else {
					Log.e(TAG, "setCharacteristicNotification  is time out............");
				}
			}
		});
	}

	/**
	 * Get the descriptor of the BluetoothGattCharacteristic.
	 * 
	 * @param descriptor
	 */
	public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
		// Reads the descriptor at once, outside the queue and without setting busy;
		// onDescriptorRead only logs the value.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readDescriptor(descriptor);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null while there is no GATT handle, including after a disconnect.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	@Override
	public void onDestroy() {
		// Only asks for a disconnect, so the GATT handle is closed later in the disconnect
		// callback, not here.
		close();
		Log.e(TAG, "   bluetoothService onDestroy................. ");
		super.onDestroy();
	}
}
