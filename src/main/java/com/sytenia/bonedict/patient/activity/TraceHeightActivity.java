/*
 * Runs one leg-lift height exercise: it binds BluetoothService, writes the action order to the
 * device, plays a countdown, then turns each height notification into an on-screen value and a
 * chart point. dealHeight moves each attempt through three phases: waiting for the start height
 * (with spoken cheers and a timeout), recording mTotalTimes + 1 points, and scoring in dealData.
 * dealData saves the result on a worker thread and shows a dialog that leads through resetData to
 * the next attempt. mStartDownTimerIsFinish gates every notification: the countdown or a reconnect
 * sets it, and a disconnect, the finished attempt, the finish button or leaving clears it. A
 * disconnect starts a 20-second reconnect timer, and rediscovered services resend the orders.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.ble.BluetoothUtils;
import com.sytenia.bonedict.patient.ble.SampleGattAttributes;
import com.sytenia.bonedict.patient.db.ExerciseValueTable;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.DateUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.SpeechUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 抬腿高度练习（侧卧抬腿、坐位抬腿、平躺抬腿，跳转类型1200）：倒计时后，设备收到高度命令（fa03）进入高度模式，
 * 腿抬起的高度从高度特征值（fa02）的通知取得，显示在文字和曲线上；抬到起始高度后记录10秒，按最大高度评分并保存。
 */
@InjectLayer(R.layout.activity_trace_height)
public class TraceHeightActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TraceHeightActivity.class.getSimpleName();
    /**
     * Milliseconds the reconnect timer runs; its loading text shows elapsed whole seconds, e.g. 5
     * when 15000 ms are left.
     */
    private static final int TIME_WAIT_RECONNECT = 20000;
    private static final int TIME_SHOW_DIALOG_LOADING = 2;
    /** 设备每秒通知4次 */
    private static final int RATE_DATA = 4;
    /** 通知的前两个字节是高度×100 */
    private static final int RATE_CONVERT = 100;
    /** 等待抬腿时每5秒（20个数据）语音提示一次 */
    private static final int INTERVAL_PROMPT_VOICE = 5 * RATE_DATA;

    @InjectView(R.id.tv_02)
    private TextView mTv_currentHeightText;
    @InjectView(R.id.tv_currentHeight)
    private TextView mTv_currentHeight;
    @InjectView(R.id.tv_unitHeight2)
    private TextView mTv_unitCurrent;
    @InjectView(R.id.tv_targetHeight)
    private TextView mTv_targetHeight;
    @InjectView(R.id.monitoring_lineChart)
    private LineChart mChart;
    @InjectView(R.id.ll_downTimer)
    private RelativeLayout mLl_downTimerView;
    @InjectView(R.id.tv_dowTimer)
    private TextView mTv_downTimerView;
    @InjectView(R.id.bt_exercise_finish)
    private Button mBt_exerciseFinish;
    @InjectView(R.id.bt_video_watch)
    private Button mBt_watchVideo;

    private ActionEntity mActionEntity;
    private String mActionName;
    private SpeechUtil mSpeechUtil;
    private AnimationSet mAnimationSet;
    private AlphaAnimation mAlphaAnimation;
    private PromptDialog mDialog;
    private Handler mHandler;
    private DbUtils mDbUtils;
    private BluetoothService mBluetoothService;
    private String mTeamId = "";

    /**
     * Drawn as the target limit line; the first charted value at or above it triggers the spoken
     * "hold" prompt, and maxValue is twice it.
     */
    private int mTargetValue;
    /** 开始绘制曲线的高度 */
    private int mDrawChartValue;
    /** 纵轴最大值：目标的两倍 */
    private float maxValue;
    /**
     * Number of below-start-height notifications allowed before the attempt ends, e.g. 20 s × 4 =
     * 80.
     */
    private int mWaitTimes;
    /**
     * Charted points per attempt minus one, e.g. 10 s × 4 = 40, giving x labels 0..40 and 41
     * points.
     */
    private int mTotalTimes;
    /** 从mTotalTimes倒数，第n个绘制的数据在x = mTotalTimes - mChartCounter */
    private int mChartCounter;
    /**
     * Counts notifications still below the start height; every 20th one speaks a cheer or ends the
     * attempt.
     */
    private int mSpeechCounter;
    /**
     * Set once a value reaches mDrawChartValue; from then on every value is charted even if the
     * leg drops again.
     */
    private boolean mIsReachChartValue;
    private boolean mIsFirstReachTarget = true;
    /**
     * Peak of the charted values in this attempt; only this peak is scored.
     */
    private int mExerciseMaxValue;
    /**
     * Set in dealData; still 0 if the finish button is pressed before an attempt completes.
     */
    private int mScore;
    /**
     * Spoken attempt number, starting one past the entity's finishedCount and raised by resetData.
     */
    private int mExerciseCount;
    /** 倒计时结束后才接收数据 */
    private boolean mStartDownTimerIsFinish;
    /** 0: 下次按结束键显示分数；1: 下次按键开始下一次练习 */
    private int mBtnState = 0;

    /**
     * Decides whether the next writeOrderToDevice plays the countdown: stays true when the first
     * connection needed a reconnect, false after a mid-exercise disconnect so data resumes at
     * once.
     */
    private boolean mIsFirstReconnect = true;
    /**
     * True while mReconnectDownTimer runs, so repeated disconnects don't restart the timer or the
     * speech.
     */
    private boolean mReconnectIsShowing = false;
    /**
     * Set on service discovery; the reconnect timer's onFinish picks the success or failure
     * message from it.
     */
    private boolean isReconnectSuccess;
    /**
     * Set on the first back press so the teardown in onBackPressed runs once.
     */
    private boolean mIsBackDown = false;

    @InjectInit
    private void initData() {
        mTeamId = SPUtils.getString("sp_key_id_team_doctor");
        mSpeechUtil = new SpeechUtil(this);
        mDbUtils = App.appDbUtils;
        // Main-looper handler, so the delayed countdown and the automatic next attempt run on the
        // UI thread.
        mHandler = new Handler(getMainLooper());
        // The cast needs the zoom resource to have a set as its root; fill-after keeps the zoomed
        // state after each tick.
        mAnimationSet = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.animation_zoom);
        mAnimationSet.setFillAfter(true);
        mAlphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.animation_alpha);
        // The fade starts when the countdown shows "start"; when it ends, the overlay is hidden.
        mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLl_downTimerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The entity must be in the extras; the next line dereferences it.
        mActionEntity = (ActionEntity) getIntent().getSerializableExtra("extra_action_entity");
        mActionName = mActionEntity.name;
        mExerciseCount = mActionEntity.finishedCount + 1;
        setmTitleText(mActionName);

        // 类型9、10、11：等待20秒，绘制10秒，起始高度20，目标30（ActionEntity.VALUE_DEFAULT_TARGET_HEIGHT）
        mWaitTimes = mActionEntity.getTimeForWait() * RATE_DATA;
        // Seconds are converted to notification counts at 4 per second.
        mTotalTimes = mActionEntity.getTimeForDrawChart() * RATE_DATA;
        // The counter runs down from mTotalTimes, so the first charted value lands at x = 0.
        mChartCounter = mTotalTimes;
        mTargetValue = mActionEntity.getTargetValue();
        mDrawChartValue = mActionEntity.getStarTraceValue();
        // Used both as the y-axis maximum and as the clamp for incoming heights, e.g. target 30
        // gives 60.
        maxValue = mTargetValue * 2;

        mBt_exerciseFinish.setOnClickListener(this);
        mBt_watchVideo.setOnClickListener(this);
        // Shows height 0 and the target text until data arrives.
        showCurrentData(0);

        initBluetooth();
        initLineChart();
    }

    /**
     * 背景线（x处填充到maxValue）在前，高度线在后，addData按这个顺序取
     */
    private void initLineChart() {
        // The font file must exist in assets, or creating the typeface fails.
        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(getResources().getInteger(R.integer.trace_chart_label_font_size));
        xAxis.setTextColor(Color.GRAY);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Skipping 3 labels shows every fourth one, i.e. one label per second at 4 notifications
        // per second.
        xAxis.setLabelsToSkip(3);
        xAxis.setLabelContinuousEnable(true);

        LimitLine targetLine = new LimitLine(mTargetValue, "目标值");
        targetLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
        targetLine.setLineColor(getResources().getColor(R.color.color_green));
        targetLine.setTextColor(getResources().getColor(R.color.color_green));
        targetLine.setTextSize(getResources().getInteger(R.integer.calendar_chart_label_font_size));
        targetLine.setLineWidth(1f);
        // An unlabelled line at maxValue marks the top of the chart in the axis color.
        LimitLine maxLine = new LimitLine(maxValue, "");
        maxLine.setLineWidth(0.5f);
        maxLine.setLineColor(mChart.getAxisLeft().getAxisLineColor());

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMaxValue(maxValue);
        leftAxis.setAxisMinValue(0);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        // Limit lines are drawn behind the data so the filled areas cover them.
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.addLimitLine(maxLine);
        leftAxis.addLimitLine(targetLine);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);

        // The labels run from "0" to mTotalTimes; both data sets start empty and addData fills
        // them by index.
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i <= mTotalTimes; i++) {
            xVals.add(i + "");
        }
        List<LineDataSet> sets = new ArrayList<LineDataSet>();
        addLineSets(sets);

        mChart.setDrawGridBackground(false);
        mChart.setBackgroundColor(Color.WHITE);
        mChart.getLegend().setEnabled(false);
        mChart.setDescription("");
        mChart.setNoDataText("");
        mChart.setData(new LineData(xVals, sets));
        mChart.setDragEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setScaleEnabled(false);
        mChart.setExtraLeftOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_left));
        mChart.setExtraRightOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_right));
        // The window is 40 points wide, i.e. 10 seconds of data.
        mChart.setVisibleXRangeMaximum(40);
        mChart.moveViewToX(-mTotalTimes);
    }

    /**
     * Both sets have transparent lines and show only their fills: the first is a background band,
     * the second the measured height.
     */
    private void addLineSets(List<LineDataSet> sets) {
        LineDataSet bgSet = new LineDataSet(null, "DataSet 1");
        bgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        bgSet.setColor(Color.TRANSPARENT);
        bgSet.setFillAlpha(65);
        bgSet.setFillColor(getResources().getColor(R.color.color_chart_bg));
        bgSet.setDrawCircles(false);
        bgSet.setDrawFilled(true);
        bgSet.setDrawValues(false);

        LineDataSet valueSet = new LineDataSet(null, "DataSet 1");
        valueSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        valueSet.setColor(Color.TRANSPARENT);
        valueSet.setFillAlpha(65);
        valueSet.setFillColor(getResources().getColor(R.color.color_chart_value));
        valueSet.setDrawCircles(false);
        valueSet.setDrawFilled(true);
        valueSet.setDrawValues(false);

        sets.add(bgSet);
        sets.add(valueSet);
    }

    /**
     * 曲线图添加一个高度值，最新的值保持在40个数据宽的窗口右边
     */
    private void addData(int value, int index) {
        List<LineDataSet> sets = mChart.getData().getDataSets();
        // clearValues清空了数据线
        if (sets.size() == 0) {
            addLineSets(sets);
        }
        // Each background entry sits at maxValue at the same index, so the band fills the whole
        // height behind every value.
        sets.get(0).addEntry(new Entry(maxValue, index));
        sets.get(1).addEntry(new Entry(value, index));
        // Dragging is enabled only once more points exist than the window shows, so earlier ones
        // can be scrolled back to.
        if (index > 40) {
            mChart.setDragEnabled(true);
        }
        mChart.setVisibleXRangeMaximum(40);
        // The left edge is kept 40 before the newest index, e.g. index 50 shows 10..50; below 40
        // the left edge is negative and the view stays at the start.
        mChart.moveViewToX(index - 40);
        // Added entries need this call before the chart recomputes its ranges and redraws.
        mChart.notifyDataSetChanged();
    }

    /**
     * 先注册广播再绑定服务，绑定后发出的广播不会漏掉
     */
    private void initBluetooth() {
        App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
        // BIND_AUTO_CREATE starts the service if needed; the result arrives in mServiceConnection.
        bindService(new Intent(mContext, BluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only because the service returns its LocalBinder in this process.
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
            // If the device is already connected, the orders go out at once; otherwise they wait
            // for the discovery broadcast after reconnecting.
            if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                writeOrderToDevice();
            } else {
                // Passing true keeps the countdown for when the services are discovered.
                reconnectDevice(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onBackPressed checks for null before writing the stop order.
            mBluetoothService = null;
        }
    };

    /**
     * 打开高度通知，下发伸直角度（如已测量）和动作命令；只有第一次连接显示倒计时，重连后直接继续接收数据
     */
    private void writeOrderToDevice() {
        // Height notifications are enabled first, then the orders are written; this runs on the
        // first connection and again after every rediscovery.
        mBluetoothService.setCharacteristicNotification(SampleGattAttributes.UUID_KEY_DATA_HEIGHT, true);
        // 伸直测量（MeasureAngelActivity）按用户和腿保存的伸直角度，抬腿以它为准：在命令前再下发一次
        if (AuthManager.getInstance().isAuthenticated()) {
            String userId = AuthManager.getInstance().getAccessToken().getUserId();
            // The plan leg is stored per user and is part of the stretched-angle keys.
            String leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
            if (SPUtils.getBoolean("sp_key_flag_stretched" + userId + leg)) {
                // 以byte保存，大于127的角度读出为负数
                int stretchedAngle = SPUtils.getInt("sp_key_max_angle_ShenTui" + userId + leg) & 0xFF;
                mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, stretchedAngle);
            }
        }
        mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, mActionEntity.getActionOrder());
        Log.e(TAG, "orderValue:  " + mActionEntity.getActionOrder());

        // First connection: countdown. Reconnect mid-exercise: open the gate so the attempt
        // continues where it stopped.
        if (mIsFirstReconnect) {
            startDownTimer();
        } else {
            mStartDownTimerIsFinish = true;
        }
    }

    /**
     * 正在显示提示框时，倒计时晚2秒开始
     */
    private void startDownTimer() {
        if (LoadingDialog.static_isShowing) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDownTimer();
                }
            }, 2000);
        } else {
            showDownTimer();
        }
    }

    private void showDownTimer() {
        mLl_downTimerView.setVisibility(View.VISIBLE);
        // Announces the action and the attempt number, e.g. the 3rd attempt after two recorded
        // ones.
        mSpeechUtil.speak(mActionName + "第" + mExerciseCount + "次练习");
        // start() always restarts the full 6500 ms.
        mStartDownTimer.start();
    }

    // 倒计时：显示5..1，然后“开始”
    private CountDownTimer mStartDownTimer = new CountDownTimer(6500, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks come about every second with about 6500, 5500 … 1500 ms left. Whole seconds
            // 6..2 show 5..1, the tick with about 1500 ms left shows "start", and onFinish follows
            // about 1.5 s later.
            int time = (int) (millisUntilFinished / 1000);
            // The zoom replays on every tick.
            mTv_downTimerView.startAnimation(mAnimationSet);
            if (time > 1) {
                mTv_downTimerView.setTextSize(300);
                mTv_downTimerView.setText((time - 1) + "");
            } else {
                mSpeechUtil.speak("开始");
                mTv_downTimerView.setTextSize(120);
                mTv_downTimerView.setText(getString(R.string.start));
                mLl_downTimerView.startAnimation(mAlphaAnimation);
            }
        }

        @Override
        public void onFinish() {
            // Only from here are height notifications processed.
            mStartDownTimerIsFinish = true;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.e(TAG, "Statues: disconnect");
                // Passing false means no new countdown once the device is rediscovered.
                reconnectDevice(false);
            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e(TAG, "Statues: discovered");
                // 设备断开后丢失了命令，重新下发
                isReconnectSuccess = true;
                // Cancelling stops onFinish from running, so the failure message can't follow a
                // success.
                if (mReconnectIsShowing) {
                    mReconnectDownTimer.cancel();
                    mReconnectIsShowing = false;
                }
                String connectSuccessString = getString(R.string.reconnect_device_success);
                LoadingDialog.showInViewWithoutIndicator(mContext, connectSuccessString, TIME_SHOW_DIALOG_LOADING);
                // Hides any countdown left over; on the first connection writeOrderToDevice shows
                // it again.
                mLl_downTimerView.setVisibility(View.GONE);
                mSpeechUtil.speak(connectSuccessString);
                writeOrderToDevice();
            } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
                // 只取高度特征值的通知（角度练习打开的fa01通知可能还在）
                if (mStartDownTimerIsFinish && SampleGattAttributes.UUID_KEY_DATA_HEIGHT
                        .equals(intent.getStringExtra(BluetoothService.EXTRA_UUID))) {
                    byte[] result = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
                    // Integer division truncates, e.g. raw 2399 becomes 23 before the entity's own
                    // mapping.
                    int data = mActionEntity.getFinalTraceValue(BluetoothUtils.bytes2ToInt(result) / RATE_CONVERT);
                    // Values above the chart top are clamped, e.g. 75 with a target of 30 becomes
                    // 60.
                    if (data > maxValue) {
                        data = (int) maxValue;
                    }
                    dealHeight(data);
                }
            }
        }
    };

    /**
     * 处理一个高度值：等待抬到起始高度（超过等待时间则本次练习结束），之后绘制mTotalTimes + 1个值，结束后评分
     */
    private void dealHeight(int data) {
        // The current value is shown even while waiting for the start height.
        showCurrentData(data);
        if (!mIsReachChartValue) {
            // The value that reaches the start height falls through and is charted as the first
            // point.
            if (data >= mDrawChartValue) {
                mIsReachChartValue = true;
            } else {
                // The check runs at counts 20, 40, 60 …; the attempt ends at the first such count
                // at or above mWaitTimes, e.g. 80 when mWaitTimes is 80, or 100 when it is 90.
                if (mSpeechCounter > 0 && mSpeechCounter % INTERVAL_PROMPT_VOICE == 0) {
                    if (mSpeechCounter >= mWaitTimes) {
                        showStopExerciseDialog();
                        return;
                    }
                    // Count/20 odd (20, 60 …) gives the short cheer; even (40 …) gives the longer
                    // "not at target yet" prompt.
                    mSpeechUtil.speak(mSpeechCounter / INTERVAL_PROMPT_VOICE % 2 == 0 ? "还没有达到目标，加油！" : "加油");
                }
                // Only below-start values advance the counter, so the wait is measured in
                // notifications, not clock time.
                mSpeechCounter++;
                return;
            }
        }

        // The peak includes every charted value, including those after the leg drops.
        mExerciseMaxValue = mExerciseMaxValue > data ? mExerciseMaxValue : data;
        // The target prompt is spoken at most once per attempt.
        if (mIsFirstReachTarget && data >= mTargetValue) {
            mSpeechUtil.speak("达到目标，请保持");
            mIsFirstReachTarget = false;
        }
        // x index grows from 0, e.g. with mTotalTimes 40 the 41st value goes to x = 40.
        addData(data, mTotalTimes - mChartCounter);
        mChartCounter--;
        // After mTotalTimes + 1 values the counter is -1; the gate closes before scoring so no
        // more points are added.
        if (mChartCounter < 0) {
            mStartDownTimerIsFinish = false;
            dealData();
        }
    }

    private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick redraws the loading text with the elapsed seconds.
            LoadingDialog.showInView(mContext, getString(R.string.reconnect_device) + (TIME_WAIT_RECONNECT - millisUntilFinished) / 1000, true);
        }

        @Override
        public void onFinish() {
            // Reached only when discovery didn't cancel the timer. The data gate stays closed
            // until a later discovery broadcast.
            if (!isReconnectSuccess) {
                String failedString = getString(R.string.reconnect_device_failed);
                LoadingDialog.showInViewWithoutIndicator(mContext, failedString, TIME_SHOW_DIALOG_LOADING);
                mSpeechUtil.speak(failedString);
            } else {
                LoadingDialog.dismiss(mContext);
            }
            // Clearing the flag lets a later disconnect start a new reconnect timer.
            mReconnectIsShowing = false;
        }
    };

    /**
     * 停止接收数据后重新连接；重连的计时和语音正在进行时不再重新开始
     */
    private void reconnectDevice(boolean isFirst) {
        // Kept for writeOrderToDevice after discovery: true replays the countdown, false resumes
        // directly.
        mIsFirstReconnect = isFirst;
        // Cancelling the countdown keeps its onFinish from reopening the gate during the
        // reconnect.
        mStartDownTimer.cancel();
        mLl_downTimerView.setVisibility(View.GONE);
        mStartDownTimerIsFinish = false;
        isReconnectSuccess = false;
        // The result comes back as the discovery or disconnect broadcasts handled by
        // mGattUpdateReceiver.
        mBluetoothService.connect();
        if (!mReconnectIsShowing) {
            mReconnectIsShowing = true;
            mSpeechUtil.speak("正在重新连接设备，请稍候。");
            mReconnectDownTimer.start();
        }
    }

    private void showStopExerciseDialog() {
        // No score is computed here; mScore stays 0 and confirming the dialog starts the next
        // attempt through resetData.
        mStartDownTimerIsFinish = false;
        mSpeechUtil.cancel();
        String promptString = "此次练习已结束，没有达到目标，请加强练习！";
        mSpeechUtil.speak(promptString);
        showDialog(promptString);
    }

    /**
     * 按最大高度评分，在工作线程保存；对话框10秒内没有选择则自动开始下一次练习
     */
    private void dealData() {
        // Scrolls the chart back to the start before the dialog.
        mChart.moveViewToX(-mTotalTimes);
        mScore = mActionEntity.getFinalScore(mExerciseMaxValue);
        // Final copies are needed for the worker thread and are also used in the spoken text.
        final int score = mScore;
        final int height = mExerciseMaxValue;
        // The database update and the upload request run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveData(score, height);
            }
        }).start();

        String promptString = "您本次练习，最大高度为" + height + getString(R.string.unitHeight) + "，得分为\n" + score + "分，即将开始下次练习！";
        mSpeechUtil.cancel();
        mSpeechUtil.speak(promptString);
        showDialog(promptString);
        // After 10 s the next attempt starts only if this dialog is still open, i.e. neither
        // button was pressed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    resetData();
                    mDialog.dismiss();
                }
            }
        }, 10000);
    }

    private void showDialog(String promptString) {
        // "Continue" starts the next attempt; "Back" leaves through onBackPressed.
        mDialog = new PromptDialog(mContext, "提示", promptString, "继续练习", "返回", false, new PromptDialog.ConfirmCallBack() {
            @Override
            public void onConfirm() {
                mSpeechUtil.cancel();
                resetData();
            }

            @Override
            public void onCancel() {
                mSpeechUtil.cancel();
                onBackPressed();
            }
        });
        mDialog.show();
    }

    /**
     * 保存练习结果：动作保留最高分（练习页显示为“最高分”），上传最大高度和分数（type 2，日历按分数画图）；
     * 连不上服务器时，提高了的成绩存到ExerciseValueTable，由主页面以后上传
     */
    private void saveData(final int score, final int height) {
        // When not signed in, nothing is saved or uploaded.
        if (AuthManager.getInstance().isAuthenticated()) {
            final String date = DateUtils.getFormatDate("yyyy-MM-dd", System.currentTimeMillis());
            final String userId = AuthManager.getInstance().getAccessToken().getUserId();
            final String leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
            // True only when the score beats the stored best, e.g. best 70 and score 85 stores 85;
            // a score of 60 leaves 70 and skips the local fallback.
            final boolean isNeedSaveLocal = mActionEntity.value < score;
            if (isNeedSaveLocal) {
                mActionEntity.value = score;
            }
            // finishedCount stops at targetCount.
            if (mActionEntity.finishedCount < mActionEntity.targetCount) {
                mActionEntity.finishedCount++;
            }
            mDbUtils.update(mActionEntity);
            Log.e(TAG, "optRecord   height: " + height + "  score: " + score + "  leg  " + leg + "   teamId:  " + mTeamId);
            // Sends the peak height and the score with type 2, the plan leg and the team id.
            RecoveryManager.getInstance().requestOptRecord(mActionEntity.gid, date, height, score, 2, leg, mTeamId,
                    new HttpCallBack() {
                        @Override
                        public void success(ServiceResult result) {
                            Log.e(TAG, "data uploading success");
                        }

                        @Override
                        public void failure(ServiceError error) {
                            Log.e(TAG, "data uploading failed: " + error.getMessage());
                            // Only an improved score is kept locally when the upload fails.
                            if (isNeedSaveLocal) {
                                saveExerciseValueToDB(new ExerciseValueTable(userId, mTeamId, leg, mActionEntity.gid, date,
                                        height, score, 2));
                            }
                        }
                    });
        }
    }

    /**
     * 同一天同一动作只有一行（id由用户、团队、腿、动作和日期组成）：有则更新，无则插入
     */
    private void saveExerciseValueToDB(final ExerciseValueTable table) {
        // A new thread is used because the thread the failure callback runs on is not known here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mDbUtils.findById(ExerciseValueTable.class, table.id) == null) {
                    mDbUtils.save(table);
                } else {
                    mDbUtils.update(table);
                }
            }
        }).start();
    }

    /**
     * Swaps the labels to score mode and hides the target; the closed gate keeps new heights from
     * overwriting it until resetData.
     */
    private void showScore(int score) {
        mTv_currentHeightText.setText(getString(R.string.grade));
        mTv_targetHeight.setVisibility(View.INVISIBLE);
        mTv_currentHeight.setText(score + "");
        mTv_unitCurrent.setText(getString(R.string.unitScore));
    }

    /**
     * Restores height mode; called for every processed value and on each reset.
     */
    private void showCurrentData(int data) {
        mTv_currentHeightText.setText(getString(R.string.currentHeight));
        mTv_targetHeight.setVisibility(View.VISIBLE);
        mTv_targetHeight.setText(String.format(getString(R.string.targetHeight), mTargetValue));
        mTv_currentHeight.setText(data + "");
        mTv_unitCurrent.setText(getString(R.string.unitHeight));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_video_watch:
                // Opens the video for the same action.
                Intent intent = new Intent(mContext, VideoWatchActivity.class);
                intent.putExtra("extra_action_entity", mActionEntity);
                startActivity(intent);
                break;
            case R.id.bt_exercise_finish:
                // 第一次按下停止接收数据并显示本次分数，第二次开始下一次练习
                if (mBtnState == 0) {
                    // Closing the gate freezes the attempt; the score shown is 0 unless an attempt
                    // was completed.
                    mStartDownTimerIsFinish = false;
                    showScore(mScore);
                    mBt_exerciseFinish.setText(R.string.continueExercise);
                    mBtnState = 1;
                } else {
                    resetData();
                }
                break;
        }
    }

    /**
     * 每次练习的计数和标志恢复初值，再开始倒计时
     */
    private void resetData() {
        mChart.moveViewToX(-mTotalTimes);
        // clearValues drops the data sets, so addData rebuilds them on the next value.
        mChart.clearValues();
        mChart.setDragEnabled(false);
        mChartCounter = mTotalTimes;
        mExerciseMaxValue = 0;
        mScore = 0;
        mSpeechCounter = 0;
        mIsReachChartValue = false;
        mIsFirstReachTarget = true;
        mBt_exerciseFinish.setText(R.string.finishedExercise);
        mBtnState = 0;
        // Raises the spoken attempt number for the coming countdown.
        mExerciseCount++;
        // The gate stays closed until the countdown's onFinish.
        mStartDownTimerIsFinish = false;
        showCurrentData(0);
        startDownTimer();
    }

    @Override
    public void onBackPressed() {
        // 只执行一次：再次注销广播或解绑同一连接会抛出异常
        if (!mIsBackDown) {
            mIsBackDown = true;
            // The receiver is unregistered first so no more broadcasts reach the activity during
            // teardown.
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
            mSpeechUtil.cancel();
            mStartDownTimerIsFinish = false;
            // 服务还没有连上时没有设备可停
            if (mBluetoothService != null) {
                // Tells the device to leave the exercise mode.
                mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, SampleGattAttributes.ORDER_STOP);
            }
            mStartDownTimer.cancel();
            mReconnectDownTimer.cancel();
            LoadingDialog.dismiss(mContext);
            unbindService(mServiceConnection);
            // A system-wide broadcast, not the local manager, carrying the updated entity
            // (finishedCount and best value).
            Intent intent = new Intent("dataChanged_plan");
            intent.putExtra("extra_action_entity", mActionEntity);
            sendBroadcast(intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
