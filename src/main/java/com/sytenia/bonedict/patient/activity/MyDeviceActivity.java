/*
 * Shows the user's saved Bluetooth LE device and its firmware version, and lets the user connect,
 * disconnect and update that firmware. A tap on the connect button either closes the live
 * connection or starts a 6 s LE scan; when the scan ends, the timer shows a prompt dialog or
 * starts and binds BluetoothService for the chosen device. Status broadcasts from that service,
 * received through the app's local broadcast manager, drive the screen: they retry dropped links,
 * store the device under a user-keyed preference and link a doctor team once services are
 * discovered. A firmware update runs through BluetoothUpdateUtil in two phases, download then
 * programming, reported through mUpdateCallback. State is shared with the rest of the app through
 * Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED, App.deviceVersion, BluetoothUpdateUtil's static
 * version fields and SPUtils keys.
 */
package com.sytenia.bonedict.patient.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.ble.BluetoothUpdateUtil;
import com.sytenia.bonedict.patient.ble.BluetoothUtils;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResultData;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;

@InjectLayer(R.layout.activity_my_device)
public class MyDeviceActivity extends BaseActivity {

    private static final int RECONNECTTIMES = 2;
    private BluetoothUpdateUtil mUpdateUtil;
    private String TAG = "MyDeviceActivity";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
     * binding completes; the update, disconnect and retry paths all check it first.
     */
    private BluetoothService mService;
    /**
     * Counts automatic reconnect attempts in a row; it is reset to 0 on service discovery, after a
     * user disconnect and on a device mismatch.
     */
    private int mReconnectNum;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * The most recent scan result that passed the name and signal filters, not necessarily the
     * strongest one; researchBlueDevice resets it to null, and the timer's onFinish and
     * connectDevice read it.
     */
    private BluetoothDevice mConnectDevice;

    @InjectView(R.id.device_iv_status)
    private ImageView mIv_status;
    @InjectView(R.id.device_tv_name)
    private TextView mTv_name;
    @InjectView(R.id.device_tv_address)
    private TextView mTv_address;
    @InjectView(R.id.device_bt_connect)
    private Button mBt_connect;
    @InjectView(R.id.device_bt_update)
    private Button mBt_update;
    @InjectView(R.id.device_tv_version)
    private TextView mTv_version;
    @InjectView(R.id.device_newestVersion)
    private TextView mTv_newestVersion;
    @InjectView(R.id.device_progress)
    private ProgressBar mPb_updateProgress;
    @InjectView(R.id.device_progress_text)
    private TextView mTv_progressText;

    private String mUserId = "";
    private String mDefaultDeviceAddress = "";
    private String mDefaultDeviceName = "";
    /**
     * Highest RSSI seen in the current scan, starting from the -100 floor; it is only logged when
     * connecting.
     */
    private int mStrongRSII = -100;
    /**
     * Marks a disconnect the user asked for, so the next DISCONNECTED broadcast is not treated as
     * a dropped link and retried.
     */
    private boolean mSendDisconnectFlag = false;
    /**
     * False only between researchBlueDevice and the timer's onFinish; back presses are ignored
     * while it is false, and queued scan runnables check it.
     */
    private boolean mIsSearchStoped = true;
    /**
     * Records that bindService was called, so onDestroy unbinds only in that case.
     */
    private boolean mIsBound = false;

    @InjectInit
    private void init() {
        // Only the manager is fetched here; the adapter is taken from it lazily when the first
        // search starts.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        setmTitleText(getString(R.string.setting_myDevice));
        // The user id prefixes the device preference keys, so each account keeps its own saved
        // device.
        mUserId = AuthManager.getInstance().getAccessToken().getUserId();
        // This call loads mDefaultDeviceAddress, so it must come before the empty check below;
        // with no saved device, the button text it sets is replaced by the binding label.
        setDeviceConnectStatus();//初始化蓝牙连接状态
        if (TextUtils.isEmpty(mDefaultDeviceAddress))
            mBt_connect.setText(getString(R.string.device_binding));
        // Registered on the app's local broadcast manager; onDestroy unregisters it.
        App.mLocalBroadcastManger.registerReceiver(mDeviceStatusReceiver, BluetoothUtils.makeGattUpdateIntentFilter());

        //绑定服务
        if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
            // An existing connection is bound without startService, only to obtain the service
            // handle needed for update and disconnect.
            Intent bindIntent = new Intent(mContext, BluetoothService.class);
            bindIntent.putExtra("deviceAddress", mDefaultDeviceAddress);
            bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
            mIsBound = true;
        }

        mBt_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a loading dialog is up, for example during a search, a
                // connect or a disconnect.
                if (!LoadingDialog.static_isShowing) {
                    Log.e(TAG, "onClick................................");
                    if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                        // The flag is set before close so that the resulting DISCONNECTED
                        // broadcast takes the user-disconnect branch instead of a retry.
                        mSendDisconnectFlag = true;
                        LoadingDialog.showInView(MyDeviceActivity.this, "正在断开连接...", true);
                        if (mService != null)
                            mService.close();
                        else
                            stopService(new Intent(MyDeviceActivity.this, BluetoothService.class));
                    } else {
                        researchBlueDevice();
                    }
                }
            }
        });

        mBt_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An update needs both a bound service and a live connection; each missing
                // condition shows the same toast.
                if (mService == null)
                    showToast("请连接设备后更新");
                else if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                    mTv_newestVersion.setVisibility(View.VISIBLE);
                    mTv_newestVersion.setText(getString(R.string.device_update_readying));
                    mBt_update.setVisibility(View.GONE);
                    // Set before the download starts, so a disconnect during the update is
                    // reported as a failure and a back press asks for confirmation first.
                    mIsUpdating = true;
                    // A new util is made for each update with the current service handle.
                    mUpdateUtil = new BluetoothUpdateUtil(mService, mUpdateCallback);
                    mUpdateUtil.downloadFirmware();
                } else
                    showToast("请连接设备后更新");
            }
        });
    }

    private void setDeviceConnectStatus() {
        // Saved values are re-read on every call, so the labels reflect a device stored after a
        // later discovery.
        mDefaultDeviceAddress = SPUtils.getString(mUserId + "sp_key_device_address");
        mDefaultDeviceName = SPUtils.getString(mUserId + "sp_key_device_name");

        if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
            mIv_status.setImageResource(R.mipmap.bg_connect_connected);
            mBt_connect.setText(getString(R.string.device_connect_cancel));
        } else {
            mIv_status.setImageResource(R.mipmap.bg_connect_unconnect);
            mBt_connect.setText(getString(R.string.device_connect));
        }
        mTv_name.setText(TextUtils.isEmpty(mDefaultDeviceName) ? getString(R.string.device_name_default) : mDefaultDeviceName);
        mTv_address.setText(TextUtils.isEmpty(mDefaultDeviceAddress) ? getString(R.string.device_name_default) : mDefaultDeviceAddress);
        mTv_version.setText(TextUtils.isEmpty(App.deviceVersion) ? getString(R.string.device_version_default) : App.deviceVersion);
    }

    private boolean mIsFirstConnectAfterUpdateSuccess = false;
    private boolean mIsUpdating = false;
    /**
     * The download phase (any type other than TYPE_PROGRAMMING) chains into programming from
     * finish; a finished programming phase sets mIsFirstConnectAfterUpdateSuccess so the next
     * services-discovered broadcast shows the success text.
     */
    private BluetoothUpdateUtil.UpdateInfoCallback mUpdateCallback = new BluetoothUpdateUtil.UpdateInfoCallback() {
        @Override
        public void start(int type) {
            if (type == BluetoothUpdateUtil.TYPE_PROGRAMMING)
                updateUIStatus(View.VISIBLE, View.VISIBLE, View.GONE, getString(R.string.device_updating), 0);
            else
                updateUIStatus(View.VISIBLE, View.VISIBLE, View.GONE, getString(R.string.device_downloading), 0);
        }

        @Override
        public void finish(int type) {
            if (type == BluetoothUpdateUtil.TYPE_PROGRAMMING) {
                mIsFirstConnectAfterUpdateSuccess = true;
                mIsUpdating = false;
                updateUIStatus(View.GONE, View.VISIBLE, View.GONE, getString(R.string.device_update_success_wait), 0);
            } else {
                // A percent of -1 leaves the bar's value as it is, because updateUIStatus only
                // applies values of 0 or more.
                updateUIStatus(View.VISIBLE, View.VISIBLE, View.GONE, getString(R.string.device_download_success_wait), -1);
                // Programming starts right after the download reports finished, through the same
                // util and callback.
                mUpdateUtil.startProgramming();
            }
        }

        @Override
        public void failed(int type) {
            mIsUpdating = false;
            if (type == BluetoothUpdateUtil.TYPE_PROGRAMMING) {
                // After a programming failure, the update button comes back only while the device
                // is still connected.
                if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED)
                    updateUIStatus(View.GONE, View.VISIBLE, View.VISIBLE, getString(R.string.device_update_failed), 0);
                else
                    updateUIStatus(View.GONE, View.VISIBLE, View.GONE, getString(R.string.device_update_failed), 0);
            } else {
                updateUIStatus(View.GONE, View.VISIBLE, View.VISIBLE, getString(R.string.device_download_failed), 0);
            }
        }

        @Override
        public void progress(int type, int progressPercent) {
            // Integer.MAX_VALUE and an empty text mean leave unchanged, so progress(type, 40) only
            // sets the bar to 40 and the label to "40%".
            updateUIStatus(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, "", progressPercent);
        }
    };

    /**
     * Callbacks may arrive off the UI thread, so every change is posted with runOnUiThread; each
     * visibility argument may be Integer.MAX_VALUE to skip it, the text may be empty to skip it,
     * and a negative percent skips the progress.
     */
    private void updateUIStatus(final int progressUIStatus, final int updatePromptUIStatus, final int updateButtonUIStatus, final String updateStatusText, final int progressPercent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressUIStatus != Integer.MAX_VALUE) {
                    mPb_updateProgress.setVisibility(progressUIStatus);
                    mTv_progressText.setVisibility(progressUIStatus);
                }
                if (updatePromptUIStatus != Integer.MAX_VALUE)
                    mTv_newestVersion.setVisibility(updatePromptUIStatus);
                if (updateButtonUIStatus != Integer.MAX_VALUE) {
                    Log.e(TAG, "updateUIStatus: Visible:   " + updateButtonUIStatus);
                    mBt_update.setVisibility(updateButtonUIStatus);
                }
                if (progressPercent >= 0) {
                    mPb_updateProgress.setProgress(progressPercent);
                    mTv_progressText.setText(progressPercent + "%");
                }
                if (!TextUtils.isEmpty(updateStatusText))
                    mTv_newestVersion.setText(updateStatusText);
            }
        });
    }

    /**
     * 重新搜索设备
     */
    private CountDownTimer mTimer = new CountDownTimer(6000, 1000) {
        // The timer caps a search at 6 s; its 1 s ticks do nothing, and all the work is done in
        // onFinish.
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            mIsSearchStoped = true;
            LoadingDialog.dismiss(mContext);
            // No device found shows the "not found" dialog; a device whose address differs from a
            // non-empty saved address offers a new search or connecting anyway; otherwise it
            // connects. For example, with saved AA and found BB the mismatch dialog shows, and
            // with no saved address any found device is connected.
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (mConnectDevice == null)
                    showTipDialog(true);
                else if (!TextUtils.isEmpty(mDefaultDeviceAddress) && !mConnectDevice.getAddress().equals(mDefaultDeviceAddress))
                    showTipDialog(false);
                else
                    connectDevice();
            }
        }

    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "deviceName:  " + device.getName() + "  deviceAddress: " + device.getAddress() + "  Rssi:  " + rssi);
            // Only devices whose name starts with "Neo-Gait", or that report no name, are
            // considered; all others are ignored.
            if (device != null && ((device.getName() != null && device.getName().startsWith("Neo-Gait")) || device.getName() == null)) {
                if (rssi < -100) { //信号弱控制，小于-100时认为未连接到设备
                    return;
                }
                // Keeps the maximum while mConnectDevice follows the latest reading: readings of
                // -80, -70 and -90 leave mStrongRSII at -70 and mConnectDevice on the -90 device.
                mStrongRSII = rssi > mStrongRSII ? rssi : mStrongRSII;
                mConnectDevice = device;

                // A reading of -50 or stronger ends the search at once. onFinish runs on the UI
                // thread, and cancel() keeps the timer from calling onFinish again when the 6 s
                // run out; runnables posted by later readings find the search stopped.
                if (rssi >= -50) { //有一个信号强的马上停止搜索
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsSearchStoped)
                                return;
                            mTimer.onFinish();
                            mTimer.cancel();
                        }
                    });
                }
            }
        }
    };

    /**
     * Resets the per-search state before scanning, so results from an earlier search cannot leak
     * into this one.
     */
    private void researchBlueDevice() {
        LoadingDialog.showInView(MyDeviceActivity.this, "设备搜索中...", true);
        mIsSearchStoped = false;
        mConnectDevice = null;
        mStrongRSII = -100;
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.enable();

        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // The scan is stopped only by the timer's onFinish, either when the 6 s end or earlier on
        // a strong reading.
        mTimer.start();
    }

    /**
     * 提示用户连接其他设备对话框
     */
    private PromptDialog mDialog;

    /**
     * With deviceIsNull true, confirm searches again and cancel just closes the dialog. With
     * false, the confirm button is labelled search and the cancel button is labelled connect, so
     * cancel connects to the found device despite the mismatch.
     */
    private void showTipDialog(boolean deviceIsNull) {
        String tipContent, cancelString, confirmString;
        if (deviceIsNull) {
            tipContent = getString(R.string.dialog_content_bluetooth_device_null);
            cancelString = getString(R.string.dialog_cancel);
            confirmString = getString(R.string.dialog_confirm);
        } else {
            confirmString = getString(R.string.dialog_search);
            cancelString = getString(R.string.dialog_connect);
            tipContent = getString(R.string.dialog_content_bluetooth_device_inconformity);
        }
        mDialog = new PromptDialog(mContext, getString(R.string.title_dialog_prompt), tipContent, confirmString, cancelString, true, new PromptDialog.ConfirmCallBack() {
            @Override
            public void onConfirm() {
                researchBlueDevice();
            }

            @Override
            public void onCancel() {
                if (!deviceIsNull)
                    connectDevice();
            }
        });
        mDialog.show();
    }

    /**
     * 建立设备连接
     */
    private void connectDevice() {
        // Requires mConnectDevice to be non-null; both callers reach this method only after a
        // device was found.
        Log.e(TAG, "RSSI: " + mStrongRSII + "  deviceAddress: " + mConnectDevice.getAddress());
        //开启蓝牙服务，连接特定设备
        Intent bindIntent = new Intent(mContext, BluetoothService.class);
        bindIntent.putExtra("deviceAddress", mConnectDevice.getAddress());
        // Starting the service keeps it running after this screen unbinds, and binding provides
        // mService through mConnection.
        startService(bindIntent);
        bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        // This dialog is dismissed when the services-discovered broadcast arrives.
        LoadingDialog.showInView(mContext, "硬件连接中...", true);
    }

    /**
     * 广播接收器，监听Gatt状态
     */
    private BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) { //连接到设备
                Log.e(TAG, "Statues: connected......................");
            } else if (BluetoothService.ACTION_GATT_SUCCESS_WRITE.equals(action)) {
                // 写入成功，无需处理
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) { //与设备断开连接
                // Refreshes the labels from the shared connected flag and hides the update
                // controls, since an update cannot go on without a link.
                setDeviceConnectStatus();
                mBt_update.setVisibility(View.GONE);
                mTv_newestVersion.setVisibility(View.GONE);
                mPb_updateProgress.setVisibility(View.GONE);
                Log.e(TAG, "Statues: disconnected......................");
                // Disconnects are handled in priority order. During an update, the disconnect is
                // reported as a failed update. After a user-requested disconnect, the flag and
                // retry count are reset. Otherwise mService.connect() is retried up to
                // RECONNECTTIMES (2) times in a row (a discovered connection resets the count)
                // before failure is shown.
                if (mIsUpdating) {
                    LoadingDialog.showInViewWithoutIndicator(MyDeviceActivity.this, "连接已中断，请连接设备后重新尝试更新", 2f);
                    mTv_newestVersion.setText(getString(R.string.device_update_failed));
                } else if (mSendDisconnectFlag) {
                    LoadingDialog.showInViewWithoutIndicator(MyDeviceActivity.this, "设备已断开", 2f);
                    mSendDisconnectFlag = false;
                    mReconnectNum = 0;
                } else {
                    Log.e(TAG, "Statues: reconnected......................");
                    // Without a bound service, no retry is possible and failure is shown at once.
                    if (mService != null && mReconnectNum < RECONNECTTIMES) {
                        mReconnectNum = mReconnectNum + 1;
                        mService.connect();
                    } else {
                        LoadingDialog.showInViewWithoutIndicator(MyDeviceActivity.this, "设备连接失败，请重试", 2f);
                    }
                }
            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) { //发现服务，开始通信
                // Service discovery is the point at which the connection counts as complete here:
                // the loading dialog closes and the retry count resets.
                setDeviceConnectStatus();
                if (mIsFirstConnectAfterUpdateSuccess) {
                    mTv_newestVersion.setVisibility(View.VISIBLE);
                    mTv_newestVersion.setText(getString(R.string.device_update_success));
                    mIsFirstConnectAfterUpdateSuccess = false;
                } else {
                    mTv_newestVersion.setVisibility(View.GONE);
                }
                Log.e(TAG, "Statues: discovered............................");
                LoadingDialog.dismiss(mContext);
                mReconnectNum = 0;

                // Saves only a device connected through this screen's scan; when the screen bound
                // to an existing connection, mConnectDevice is null and the saved values stay.
                if (mConnectDevice != null) {
                    SPUtils.save(mUserId + "sp_key_device_address", mConnectDevice.getAddress());
                    SPUtils.save(mUserId + "sp_key_device_name", mConnectDevice.getName());
                }
                bindDoctorTeam(); //绑定医生团队

            } else if (BluetoothService.ACTION_CHECK_DEVICE_VERSION.equals(action)) {
                Log.e(TAG, "BluetoothService.ACTION_CHECK_DEVICE_VERSION.........................");
                // This check is the same as the one in onServiceConnected, so the update button
                // appears whichever of the two events comes last.
                if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED && BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl != null && !mIsUpdating) {
                    mBt_update.setText(String.format(getString(R.string.updateVersion), BluetoothUpdateUtil.mNewVersion));
                    mBt_update.setVisibility(View.VISIBLE);
                }
            } else if (BluetoothService.ACTION_UPDATE_DEVICE_VERSION.equals(action)) {
                setDeviceConnectStatus();
            } else if (BluetoothService.ACTION_GATT_SERVICES_MISMATCHING.equals(action)) {
                LoadingDialog.showInViewWithoutIndicator(mContext, "当前设备不匹配，请连接应用专属设备", 2f);
                // A mismatched device ends the attempt, so the disconnect flag and retry count are
                // cleared for the next try.
                mSendDisconnectFlag = false;
                mReconnectNum = 0;
            }
        }
    };

    /*服务连接状态*/
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes a local, same-process binding to BluetoothService.
            mService = ((BluetoothService.LocalBinder) service).getService();

            // A newer firmware is offered only when its download URL is known, the device is
            // connected and no update is running.
            if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED && BluetoothUpdateUtil.mDeviceFirmwareDownloadUrl != null && !mIsUpdating) {
                mBt_update.setText(String.format(getString(R.string.updateVersion), BluetoothUpdateUtil.mNewVersion));
                mBt_update.setVisibility(View.VISIBLE);
            }

            Log.e(TAG, "onServiceConnected..............................................");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service's connection is lost unexpectedly, not on
            // unbindService.
            mService = null;
            Log.e(TAG, "onServiceDisconnected..............................................");
        }
    };

    /**
     * Keeps super.onBackPressed from running twice on repeated presses.
     */
    private boolean mIsBackDown = false;

    @Override
    public void onBackPressed() {
        // During an update, the user is asked first; confirm stops the update, clears mIsUpdating
        // and calls onBackPressed again, which then takes the normal path.
        if (mIsUpdating)
            new PromptDialog(mContext, getString(R.string.title_dialog_prompt), "正在更新设备固件，是否停止更新并返回？", new PromptDialog.ConfirmCallBack() {
                @Override
                public void onConfirm() {
                    mUpdateUtil.stopUpdate();
                    mIsUpdating = false;
                    onBackPressed();
                }

                @Override
                public void onCancel() {

                }
            }).show();
        else if (!mIsBackDown) {
            // Back presses are ignored while a search is running, until the timer finishes.
            if (mIsSearchStoped) {
                mIsBackDown = true;
                LoadingDialog.dismiss(mContext);
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // However the screen closes, the receiver goes, and the binding once bindService was called.
        App.mLocalBroadcastManger.unregisterReceiver(mDeviceStatusReceiver);
        if (mIsBound)
            unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * 绑定当前患者服务医生团队
     */
    private void bindDoctorTeam() {
        // Linking runs only when no team id is saved yet; the team key is not user-prefixed,
        // unlike the plan key read below.
        String teamId = SPUtils.getString("sp_key_id_team_doctor");
        if (TextUtils.isEmpty(teamId))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without a saved main plan id for this user, nothing is sent.
                    String planId = SPUtils.getString("sp_key_id_plan_main" + mUserId); //获取当前设备主计划的ID
                    if (!TextUtils.isEmpty(planId)) {
                        RecoveryManager.getInstance().bindingDoctorTeam(planId, "1", new HttpCallBack() {
                            @Override
                            public void success(ServiceResult result) {
                                LogUtils.e("Binding team of doctor is success!");
                                // After a successful link, the team id is queried so that it can
                                // be stored.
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

    /**
     * 查询服务医生团队ID
     */
    private void queryDoctorTeamId() {
        RecoveryManager.getInstance().queryDoctorTeam(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                DoctorTeamResult teamResult = (DoctorTeamResult) result;
                DoctorTeamResultData data = teamResult.result_data;
                String oldTeamId = SPUtils.getString("sp_key_id_team_doctor");
                Log.e(TAG, "oldTeamId:    " + oldTeamId + "   currentRequestTeamId:     " + data.teamId);
                // The team id is written only when it differs from the stored one.
                if (!oldTeamId.equals(data.teamId))
                    SPUtils.save("sp_key_id_team_doctor", data.teamId);
            }

            @Override
            public void failure(ServiceError error) {
                Log.e(TAG, "It is failed that query id of team!");
            }
        });
    }

}
