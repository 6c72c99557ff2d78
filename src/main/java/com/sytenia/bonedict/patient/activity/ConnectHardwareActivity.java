/*
 * Walks the user through finding a Bluetooth LE gait device, connecting to it, and then forwarding
 * to the next exercise screen. The step is held in mStatus (0 idle, 1 searching, 2 connecting, 3
 * connected). From 0, onClickNext starts a six-second scan. The scan callback keeps the last
 * matching device and can end the timer early. The timer's finish then either connects or asks the
 * user what to do. Connecting starts and binds BluetoothService, whose local GATT broadcasts move
 * the status to 3, retry after a disconnect, or reset it to 0. At 3, the next tap picks the target
 * screen from the launching intent's extras.
 */
package com.sytenia.bonedict.patient.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.ble.BluetoothUtils;
import com.sytenia.bonedict.patient.db.DeviceTable;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResultData;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;

@InjectLayer(R.layout.activity_connect_hardware)
public class ConnectHardwareActivity extends BaseActivity {
    private static final String TAG = "ConnectHardwareActivity";
    /**
     * Upper bound on automatic reconnects after a GATT disconnect: with 2, the first two
     * disconnects are retried and the third shows the failure message and returns to status 0.
     * mReconnectNum counts them for the life of this activity.
     */
    private static final int RECONNECTTIMES = 2;

    @InjectView(R.id.connect_iv_status)
    private ImageView mIv_status;
    @InjectView(R.id.connect_tv_status)
    private TextView mTv_status;
    @InjectView(R.id.connect_bt_next)
    private Button mBt_next;

    /**
     * Screen step that onClickNext and resetConnectStatus branch on: 0 not connected, 1 searching,
     * 2 connecting, 3 connected.
     */
    private int mStatus = 0;
    private int mReconnectNum;
    private Handler mHandler = new Handler();
    /**
     * Address this user last connected, read in init under the user id plus a fixed suffix. If it
     * is empty there is no preference, so any matching device found by the scan is connected.
     */
    private String mDefaultDeviceAddress = "";
    private String mUserId = "";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mConnectDevice;
    /**
     * Strongest RSSI seen in the current scan, reset to -100 before each search. It is only
     * recorded; the device chosen is simply the last match.
     */
    private int mStrongRSII = -100;
    private BluetoothService mService;
    private PromptDialog mDialog;
    /**
     * False while a scan runs. onBackPressed ignores the back key until the timer's finish sets
     * this true, so the scan is always stopped before the screen can close.
     */
    private boolean mIsSearchStoped = true;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { // filter
            Log.e(TAG, "deviceName:  " + device.getName() + "  deviceAddress: " + device.getAddress() + "  Rssi:  " + rssi);
            // Accepts devices whose name starts with the expected prefix, or that report no name
            // at all, at -100 dBm or stronger. Each match overwrites mConnectDevice, so the last
            // match heard in the scan wins.
            if (device != null
                    && (device.getName() != null && device.getName().startsWith("Neo-Gait")
                    || device.getName() == null) && rssi >= -100) { // 属于自己的计步器
                mStrongRSII = rssi > mStrongRSII ? rssi : mStrongRSII;
                mConnectDevice = device;
                // A signal of -50 or stronger ends the search early. The finish logic is posted to
                // the UI thread and the pending countdown is cancelled. For example, rssi -45
                // connects at once, while rssi -70 waits out the full six seconds.
                if (rssi >= -50) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTimer.onFinish();
                            mTimer.cancel();
                        }
                    });
                }
            }
        }
    };
    /**
     * Six-second scan window; the one-second ticks do nothing, so only onFinish matters.
     */
    private CountDownTimer mTimer = new CountDownTimer(6 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        	mIsSearchStoped = true;
            LoadingDialog.dismiss(mContext);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // No match shows the "no device" dialog. A match is connected when no address is
                // saved or when it equals the saved one. A device at a different address makes the
                // dialog offer to connect it anyway or to search again.
                if (mConnectDevice == null) {
                    showTipDialog(true);
                } else if (TextUtils.isEmpty(mDefaultDeviceAddress)
                            || (!TextUtils.isEmpty(mDefaultDeviceAddress) && mConnectDevice.getAddress().equals(mDefaultDeviceAddress))) {
                    // 连接前的判断机制
                    connectDevice();
                } else {
                    showTipDialog(false);
                }
            }
        }
    };
    /**
     * Run by the injection framework. Loads the signed-in user's id and saved device address, then
     * registers the GATT receiver that onBackPressed later unregisters. Without a token, both
     * values stay empty.
     */
    @InjectInit
    private void init() {
        AccessToken accessToken = AuthManager.getInstance().getAccessToken();
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (accessToken != null) {
            mUserId = accessToken.getUserId();
            mDefaultDeviceAddress = SPUtils.getString(mUserId + "sp_key_device_address");
        }
        setmTitleText(getString(R.string.hardwareConnect));
        App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
    }

    /**
     * From status 0 this starts a search. At status 3 it forwards the launching intent, with all
     * its extras, to the next screen and closes this one. Taps at status 1 or 2 do nothing.
     */
    public void onClickNext(View v) {
        if (mStatus == 0) {
            mStatus = 1; // 设备搜索中
            resetConnectStatus();
            researchBlueDevice();
        } else if (mStatus == 3) { // 连接完成
            Intent intent = getIntent();
            Class clazz = (Class) intent.getSerializableExtra("extra_name_class");
            // The class extra is only tested for null. When present, the target is
            // SportsAmountActivity, and only after the device firmware version check passes.
            if (clazz != null) {
                // Compared part by part as numbers. Example: "0.3.7" and "0.3.10" pass, "0.3.5"
                // shows the update dialog.
                if (AndTools.isVersionAtLeast(App.deviceVersion, "0.3.6")) {
                    intent.setClass(mContext, SportsAmountActivity.class);
                    startActivity(intent);
                    // Closing goes through onBackPressed, so the receiver and service binding are
                    // released on the way out.
                    onBackPressed();
                } else {
                    showUpdateDeviceVersionDialog();
                }
            } else {
                // Otherwise the action entity's skip type picks the exercise screen, e.g. 1101
                // opens ShortTraceAngelActivity. An unlisted type leaves the intent's component
                // unchanged.
                ActionEntity actionEntity = (ActionEntity) intent.getSerializableExtra("extra_action_entity");
                switch (actionEntity.getActionSkipType()) {
                case 1100:
                    intent.setClass(mContext, TraceAngelActivity.class);
                    break;
                case 1101:
                    intent.setClass(mContext, ShortTraceAngelActivity.class);
                    break;
                case 1102:
                    intent.setClass(mContext, LongTraceAngelActivity.class);
                    break;
                case 1200:
                    intent.setClass(mContext, TraceHeightActivity.class);
                    break;
                case 2000:
                    intent.setClass(mContext, MeasureAngelActivity.class);
                    break;
                default:
                    break;
                }
                startActivity(intent);
                onBackPressed();
            }
        }
    }

    /**
     * 提示更新固件信息
     */
    private void showUpdateDeviceVersionDialog() {
        // Either button closes this screen; confirm first opens MyDeviceActivity.
        new PromptDialog(mContext,
                getString(R.string.title_dialog_prompt),
                getString(R.string.content_dialog_updateDevice),
                getString(R.string.update_immediately),
                getString(R.string.update_later),
                false,
                new PromptDialog.ConfirmCallBack() {
                    @Override
                    public void onConfirm() {
                        startActivity(new Intent(mContext, MyDeviceActivity.class));
                        onBackPressed();
                    }

                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }
                }).show();
    }

    /**
     * 根据状态改变来更改显示内容
     */
    private void resetConnectStatus() {
        // Status 1 changes only the text and keeps the previous image. Status 3 also renames the
        // button and calls bindDoctorTeam, so every transition to 3 repeats that check.
        if (mStatus == 0) { // 未连接
            mIv_status.setImageResource(R.mipmap.bg_connect_unconnect);
            mTv_status.setText(getString(R.string.pleaseConnect));
        } else if (mStatus == 1) { // 搜索中
            mTv_status.setText(getString(R.string.blueTooth_search_running));
        } else if (mStatus == 2) { // 连接中
            mIv_status.setImageResource(R.mipmap.bg_connect_connecting);
            mTv_status.setText(getString(R.string.blueTooth_connect_running));
        } else if (mStatus == 3) { // 连接完成
            mIv_status.setImageResource(R.mipmap.bg_connect_connected);
            mTv_status.setText(getString(R.string.connectFinished));
            mBt_next.setText(getString(R.string.finished));
            bindDoctorTeam();
        }
    }

    /**
     * bind personal team after the device of user have been connected;
     */
    private void bindDoctorTeam() {
        // Does nothing once a team id is stored. Otherwise, if this user has a main plan id, it
        // binds the plan on a background thread. On success it fetches and stores the team id, so
        // later connections skip this step.
        String teamId = SPUtils.getString("sp_key_id_team_doctor");
        if (TextUtils.isEmpty(teamId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String planId = SPUtils.getString("sp_key_id_plan_main" + mUserId);
                    if (!TextUtils.isEmpty(planId)) {
                        RecoveryManager.getInstance().bindingDoctorTeam(planId, "1", new HttpCallBack() {
                            @Override
                            public void success(ServiceResult result) {
                                LogUtils.e("Binding team of doctor is success!");
                                queryDoctorTeamId();
                            }

                            @Override
                            public void failure(ServiceError error) {
                                LogUtils.e("Binding team of doctor is failed!");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 查询你主管医生团队的id
     */
    private void queryDoctorTeamId() {
        // Saves the returned team id only when it differs from the stored one.
        RecoveryManager.getInstance().queryDoctorTeam(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                DoctorTeamResult doctorTeamResult = (DoctorTeamResult) result;
                DoctorTeamResultData teamResultData = doctorTeamResult.result_data;
                String oldTeamId = SPUtils.getString("sp_key_id_team_doctor");
                Log.e(TAG, "oldTeamId:    " + oldTeamId + "   currentRequestTeamId:     " + teamResultData.teamId);
                if (!oldTeamId.equals(teamResultData.teamId)) {
                    SPUtils.save("sp_key_id_team_doctor", teamResultData.teamId);
                }
            }

            @Override
            public void failure(ServiceError error) {
                Log.e(TAG, "It is failed that query id of team!");
            }
        });
    }

    /**
     * 搜索设备
     */
    private void researchBlueDevice() {
    	// Clearing the flag blocks back presses until the timer finishes. The previous device and
    	// RSSI are reset so a device from an earlier scan cannot be connected.
    	mIsSearchStoped = false;
        // start research device
        LoadingDialog.showInView(this, "设备搜索中...", true);
        mConnectDevice = null;
        mStrongRSII = -100;
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Switches the adapter on directly if it is off, without showing a system prompt,
            // before starting the scan.
            mBluetoothAdapter.enable();
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback); // 开启搜索
        mTimer.start(); // 6s后关闭蓝牙搜索
    }

    /**
     * 提示对话框
     *
     * @param deviceIsNull 检测到的蓝牙设备是否为空
     */
    private void showTipDialog(final boolean deviceIsNull) {
        // With no device, confirm searches again and cancel leaves the screen. With a device at
        // another address, confirm searches again and cancel connects that device anyway.
        // Cancelling the dialog itself resets status to 0.
        String title = getString(R.string.title_dialog_prompt);
        String content;
        String confirmContent;
        String cancelContent;
        if (deviceIsNull) {
            content = getString(R.string.dialog_content_bluetooth_device_null);
            cancelContent = getString(R.string.dialog_cancel);
            confirmContent = getString(R.string.dialog_confirm);
        } else {
            content = getString(R.string.dialog_content_bluetooth_device_inconformity);
            cancelContent = getString(R.string.dialog_connect);
            confirmContent = getString(R.string.dialog_search);
        }
        mDialog = new PromptDialog(mContext, title, content, confirmContent, cancelContent,
                true, new PromptDialog.ConfirmCallBack() {
                    @Override
                    public void onConfirm() {
                        mStatus = 1;
                        resetConnectStatus();
                        researchBlueDevice();
                    }

                    @Override
                    public void onCancel() {
                        if (deviceIsNull) {
                            onBackPressed();
                        } else {
                            connectDevice();
                        }
                    }
                });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mStatus = 0;
                resetConnectStatus();
            }
        });
        mDialog.show();
    }

    /**
     * 连接选中的设备
     */
    private void connectDevice() {
        // The address reaches BluetoothService as an intent extra. Starting the service keeps it
        // running after unbinding, and binding sets mService, which reconnects need. Progress
        // returns only through mGattUpdateReceiver.
        Intent serviceIntent = new Intent(mContext, BluetoothService.class);
        serviceIntent.putExtra("deviceAddress", mConnectDevice.getAddress());
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        //连接之后默认通过这个Mac地址来连接
        mStatus = 2;
        resetConnectStatus();
        LoadingDialog.showInView(mContext, "硬件连接中...", true);
    }

    @Override
    public void onBackPressed() {
    	// Ignored while a scan runs, so the scan and its timer finish first. Otherwise it releases
    	// the receiver from init and, if bound, the service connection before closing.
    	if(mIsSearchStoped){
    		App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
    		if (mService != null) {
    			unbindService(mConnection);
    		}
    		LoadingDialog.dismiss(mContext);
    		super.onBackPressed();
    	}     
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.e(TAG, "Statues: connected");
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.e(TAG, "Statues: reconnected......................");
                // 尝试重新连接
                // reconnect
                if (mReconnectNum < RECONNECTTIMES) {
                    mReconnectNum++;
                    mService.connect();
                } else {
                    LoadingDialog.showInViewWithoutIndicator(mContext, "设备连接失败，请重试", 2);
                    mStatus = 0;
                    resetConnectStatus();
                }
            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e(TAG, "Statues: discovered");
                // Service discovery, not the connect event, is what marks the device as connected.
                mStatus = 3;
                resetConnectStatus();
                LoadingDialog.dismiss(mContext);
                DbUtils dbUtils = App.appDbUtils;
                // For a signed-in user, records the device once under the user id plus the device
                // address. It also saves the address and name, so the next search accepts only
                // this device without asking.
                if (!TextUtils.isEmpty(mUserId)) {
                    final String id = mUserId + mConnectDevice.getAddress();
                    DeviceTable deviceTable = new DeviceTable(id, mConnectDevice.getName(), false);
                    if (dbUtils.findById(DeviceTable.class, id) == null) {
                        dbUtils.save(deviceTable);
                    }

                    SPUtils.save(mUserId + "sp_key_device_address", mConnectDevice.getAddress());
                    SPUtils.save(mUserId + "sp_key_device_name", mConnectDevice.getName());
                }
            } else if (BluetoothService.ACTION_GATT_SERVICES_MISMATCHING.equals(action)) {
                // The service reports a device that lacks the expected services, so the status
                // returns to 0 for a fresh search.
                LoadingDialog.showInViewWithoutIndicator(mContext, "当前设备不匹配，请连接应用专属设备", 2);
                mStatus = 0;
                resetConnectStatus();
            }
        }
    };

    /**
     * mService stays null until binding completes and again after the service dies; the disconnect
     * branch of the receiver calls through it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BluetoothService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
}
