/*
 * Runs one timed angle-tracking exercise against a Bluetooth sensor and scores it. initData reads
 * the action from the intent, builds the chart and binds BluetoothService. Once bound, the device
 * gets the action's command and a countdown starts. After that, angle samples arriving as local
 * broadcasts are clamped, prompted on by voice, shown on the dial and the line chart, and counted
 * down until the round ends. A round whose peak reached the target is scored, stored and uploaded,
 * then restarted from a dialog or after a delay; otherwise a stop dialog offers another try.
 * Disconnects pause sampling and open a timed reconnect window, and the flag
 * mStartDownTimerIsFinish gates all sample handling.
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
import com.github.mikephil.charting.utils.ColorTemplate;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.ble.BluetoothUtils;
import com.sytenia.bonedict.patient.ble.SampleGattAttributes;
import com.sytenia.bonedict.patient.custom.DialChartView;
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

@InjectLayer(R.layout.activity_trace_angle)
public class TraceAngelActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG=TraceAngelActivity.class.getSimpleName();
    /**
     * Length of the reconnect window in milliseconds; the progress dialog shows its elapsed
     * seconds.
     */
    private static final int TIME_WAIT_RECONNECT = 20000;
    private static final int TIME_SHOW_DIALOG_LOADING = 2;
    /**
     * Turns the action's time values into sample counts, for the wait length and the chart length,
     * and sets the voice prompt period to 5 * 4 = 20 samples.
     */
    private static final int RATE_DATA = 4;
    /**
     * The raw sensor integer is divided by this before mapping, with integer division, so 4530
     * becomes 45.
     */
    private static final int RATE_CONVERT = 100;

    private static final int INTERVAL_PROMPT_VOICE = 5;

    /**
     * Ceiling applied to every sample and to the uploaded value.
     */
    private static final int LIMIT_ANGLE_MAX = 150;
    /**
     * Number of samples during which the periodic voice prompts may fire; it is the action's wait
     * time times 4.
     */
    private int mWaitTimes;
    @InjectView(R.id.bt_exercise_finish)
    private Button mBt_exerciseFinish;
    @InjectView(R.id.bt_video_watch)
    private Button mBt_watchVideo;
    @InjectView(R.id.monitoring_dialChartView)
    private DialChartView mDialChartView;
    @InjectView(R.id.tv_currentAngle)
    private TextView mTv_currentAngle;
    @InjectView(R.id.tv_targetAngle)
    private TextView mTv_targetAngle;
    @InjectView(R.id.tv_unitAngle1)
    private TextView mTv_unit1;
    @InjectView(R.id.tv_unitAngle2)
    private TextView mTv_unit2;
    @InjectView(R.id.tv_unitAngle3)
    private TextView mTv_unit3;
    @InjectView(R.id.tv_01)
    private TextView mTv_targetScale;
    @InjectView(R.id.tv_02)
    private TextView mTv_currentAngleText;
    @InjectView(R.id.tv_unitScore)
    private TextView mTv_unitScore;

    @InjectView(R.id.monitoring_lineChart)
    private LineChart mChart;
    @InjectView(R.id.ll_downTimer)
    private RelativeLayout mLl_downTimerView;
    @InjectView(R.id.tv_dowTimer)
    private TextView mTv_downTimerView;

    /**
     * X labels "0" to mTotalTimes, one per chart slot.
     */
    private ArrayList<String> xVals;

    private ActionEntity mActionEntity;
    private String mActionName;
    private SpeechUtil mSpeechUtil;
    private AnimationSet mAnimationSet;
    private AlphaAnimation mAlphaAnimation;
    private PromptDialog mDialog;

    private String mUUIDKey;

    /**
     * Target angle; the y axis and the dial both run up to twice this value.
     */
    private int mTargetValue;

    private String currentValueString;
    private String targetValueString;

    //开始绘制曲线的角度阈值
    private int mDrawChartValue;
    /**
     * Bound to the main looper; it carries the delayed countdown start and the auto-continue, and
     * onDestroy clears both.
     */
    private Handler mHandler;
    /**
     * Samples left to draw. It starts at mTotalTimes and counts down, and the round ends once it
     * drops below zero, so a full round draws mTotalTimes + 1 samples.
     */
    private int mChartCounter;
    /**
     * Value of mChartCounter when the target was first reached; 0 means not reached yet.
     */
    private int mReachTargetTime;
    /**
     * Samples received since the countdown finished, including those before charting starts; it
     * drives the voice prompts.
     */
    private int mSpeechCounter;
    /**
     * Gate for sample handling: only while it is true does the receiver process data.
     */
    private boolean mStartDownTimerIsFinish;
    private DbUtils mDbUtils;
    /**
     * Bottom of the y axis, and the floor each sample is clamped to.
     */
    private int minValue = 0;
    private float maxValue;
    /**
     * True while the reconnect window runs, so a second disconnect does not start it again.
     */
    private boolean mReconnectIsShowing = false;
    private boolean isReconnectSuccess;
    /**
     * Chooses between countdown and immediate resume once a connect succeeds; see
     * writeOrderToDevice.
     */
    private boolean mIsFirstReconnect = true;
    private int mScore = 0;
    /**
     * Set to 0 on reset, 1 when charting starts and 2 when the round ends.
     */
    private int mExerciseFlag = 0;
    /**
     * Peak of the charted samples in this round; both scoring and the pass check use it.
     */
    private int mExerciseMaxValue;

    /**
     * Set by the first sample at or above mDrawChartValue. Only after that are samples charted and
     * counted toward the peak.
     */
    private boolean mIsReachChartValue;

    private int mTotalTimes;
    /**
     * 0 while exercising; 1 once the finish button has shown the score.
     */
    private int mBtnState = 0;
    /**
     * Round number that is spoken; it starts at finishedCount + 1 and grows on every reset.
     */
    private int mExerciseCount;
    /**
     * Set when the uploaded value beats the action's stored best; only then does a failed upload
     * fall back to a local row.
     */
    private boolean mIsNeedSaveLocal;
    private String mTeamId = "";

    @InjectInit
    private void initData() {

        // Team id from preferences; it is sent with each upload and with each local fallback row.
        mTeamId = SPUtils.getString("sp_key_id_team_doctor");
        mSpeechUtil = new SpeechUtil(this);

        mDbUtils = App.appDbUtils;

        mHandler = new Handler(getMainLooper());
        // The zoom resource is cast to AnimationSet, so its root must be a set. fillAfter keeps
        // each digit at its final frame.
        mAnimationSet = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.animation_zoom);//加载动画
        mAnimationSet.setFillAfter(true);
        mAlphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.animation_alpha);
        // When the fade of the countdown overlay ends, the overlay is hidden, so "start" vanishes
        // only after fading out.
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
        if (getIntent() != null) {
            mActionEntity = (ActionEntity) getIntent().getSerializableExtra("extra_action_entity");
            mActionName = mActionEntity.name;
            // The first round is numbered one past the rounds already finished for this action.
            mExerciseCount = mActionEntity.finishedCount + 1;
            setmTitleText(mActionName);
        }
        // Both lengths are in samples: a draw time of 10 gives mTotalTimes 40, so the counter runs
        // from 40 down.
        mWaitTimes = mActionEntity.getTimeForWait() * RATE_DATA;
        mTotalTimes = mActionEntity.getTimeForDrawChart() * RATE_DATA;
        mChartCounter = mTotalTimes;

        mTargetValue = mActionEntity.getTargetValue();
        currentValueString = getString(R.string.currentAngle);
        targetValueString = getString(R.string.targetAngle);

        mUUIDKey = SampleGattAttributes.UUID_KEY_DATA_ANGLE;
        mDrawChartValue = mActionEntity.getStarTraceValue();

        // A target of 90 gives a y axis of 0 to 180, and the dial shows data / 180.
        maxValue = mTargetValue * 2;
        mBt_exerciseFinish.setOnClickListener(this);
        mBt_watchVideo.setOnClickListener(this);
        mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
        mTv_targetScale.setText("" + mTargetValue);
        mTv_currentAngleText.setText(currentValueString);

        // The receiver is registered before the bind, so broadcasts sent once the service starts
        // connecting are heard.
        initBluetooth();

        //LineChart
        initLineChart();

    }

    private void initLineChart() {

        // initAxis must run first: it fills xVals, which the LineData built below needs.
        initAxis();
        initLineSet();

        mChart.setTouchEnabled(false);

        mChart.setDrawGridBackground(false);

        // enable scaling and dragging
        mChart.setPinchZoom(true);

        mChart.setBackgroundColor(Color.WHITE);

        mChart.getLegend().setEnabled(false);

        mChart.setDescription("");
        mChart.setNoDataText("");
        // create a data object with the datasets
        LineData data = new LineData(xVals, sets);

        // set data
        mChart.setData(data);
        // Touch is back on, but drag, pinch and scale are off, so the chart takes no gestures
        // until addData turns drag on past slot 40.
        mChart.setTouchEnabled(true);

        mChart.setDragEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setScaleEnabled(false);

        mChart.setExtraLeftOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_left));
        mChart.setExtraRightOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_right));

        // Shows a window of 40 slots, scrolled to the left end.
        mChart.setVisibleXRangeMaximum(40);
        mChart.moveViewToX(-mTotalTimes);

    }

    LineDataSet valueSet;
    LineDataSet bgSet;

    private void initAxis() {


        int xAxisTextSize = getResources().getInteger(R.integer.trace_chart_label_font_size);
        int yAxisTextSize = getResources().getInteger(R.integer.calendar_chart_label_font_size);

        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(xAxisTextSize);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Skipping 3 labels draws one x label in four.
        xAxis.setLabelsToSkip(3);
        xAxis.setLabelContinuousEnable(true);
        xAxis.setTextColor(Color.GRAY);


        // Green line at the target, with the target label on its left.
        LimitLine ll_target = new LimitLine(mTargetValue, "目标值");
        ll_target.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
        ll_target.setLineColor(getResources().getColor(R.color.color_green));
        ll_target.setTextColor(getResources().getColor(R.color.color_green));
        ll_target.setTextSize(yAxisTextSize);
        ll_target.setLineWidth(1f);

        // Thin line at the top of the axis, in the axis line color.
        LimitLine llMax = new LimitLine(maxValue, "");
        llMax.setLineWidth(0.5f);
        llMax.setLineColor(mChart.getAxisLeft().getAxisLineColor());

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The left axis is fixed to minValue to maxValue, so the bands never rescale.
        leftAxis.setAxisMaxValue(maxValue);
        leftAxis.setAxisMinValue(minValue);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);

        leftAxis.setStartAtZero(false);
        leftAxis.setDrawLimitLinesBehindData(true);

        leftAxis.addLimitLine(llMax);
        leftAxis.addLimitLine(ll_target);


        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);

        // With mTotalTimes 40 this gives 41 labels, "0" to "40".
        xVals = new ArrayList<String>();
        for (int i = 0; i <= mTotalTimes; i++) {
            xVals.add(i + "");
        }
    }

    List<LineDataSet> sets = new ArrayList<>();

    /**
     * Both sets start empty and draw only their fills, since their line color is transparent.
     * bgSet gets an entry at maxValue in each slot, which fills the full column height; valueSet
     * fills up to the angle.
     */
    private void initLineSet() {

        valueSet = new LineDataSet(null, "DataSet 1");
        valueSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        valueSet.setColor(Color.TRANSPARENT);

        valueSet.setFillAlpha(65);
        valueSet.setFillColor(getResources().getColor(R.color.color_chart_value));

        valueSet.setDrawCircles(false);
        valueSet.setDrawFilled(true);
        valueSet.setDrawValues(false);

        bgSet = new LineDataSet(null, "DataSet 1");
        bgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        bgSet.setColor(Color.TRANSPARENT);
        bgSet.setLineWidth(2f);

        bgSet.setFillAlpha(65);
        bgSet.setFillColor(getResources().getColor(R.color.color_chart_bg));

        bgSet.setDrawCircles(false);
        bgSet.setDrawFilled(true);
        bgSet.setDrawValues(false);

        // Order matters: addData reads the background set at position 0 and the value set at
        // position 1.
        sets.add(bgSet);
        sets.add(valueSet);
    }

    /**
     * Appends one slot, at x index index, to both sets. It rebuilds the two sets if the chart's
     * list is empty.
     */
    private void addData(int value, final int index) {
        LineData data = mChart.getData();
        if (data != null) {
            sets = data.getDataSets();
            if (sets == null || sets.size() == 0) {
                initLineSet();
            }
            bgSet = sets.get(0);
            valueSet = sets.get(1);

            bgSet.addEntry(new Entry(maxValue, index));
            valueSet.addEntry(new Entry(value, index));
        }

        // Drag is turned on only once more than 40 slots exist to scroll through.
        if (index > 40){
            mChart.setDragEnabled(true);
        }
        mChart.setVisibleXRangeMaximum(40);
        // Keeps the newest slot at the right edge: index 55 shows slots 15 to 55.
        mChart.moveViewToX(index - 40);

        // Makes the chart recompute its bounds from the new entries.
        mChart.notifyDataSetChanged();
    }

    private BluetoothService mBluetoothService;

    private void initBluetooth() {


        //注册广播
        App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
        //开启蓝牙服务
        bindService(new Intent(mContext, BluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            Log.e(TAG, "onServiceConnected execute................");
            // If the device is already connected, the command goes out now. Otherwise
            // reconnectDevice(true) connects, and the discovery broadcast later calls
            // writeOrderToDevice with the countdown.
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
            if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                writeOrderToDevice();
            } else {
                reconnectDevice(true);
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            Log.e(TAG, "onServiceDisConnected execute................");
            mBluetoothService = null;
        }
    };

    /**
     * Enables notifications, then sends the action's command. Only a first connection runs the
     * countdown; after a mid-exercise reconnect, samples are accepted again at once, unless the
     * score is shown or the round has ended.
     */
    private void writeOrderToDevice() {

        // Notification on the angle characteristic is turned on before the command, so samples can
        // arrive once the device starts sending.
        mBluetoothService.setCharacteristicNotification(mUUIDKey, true);
        mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, mActionEntity.getActionOrder());
        Log.e(TAG, "orderValue:  " + mActionEntity.getActionOrder());

        if (mIsFirstReconnect) {
            startDownTimer();
        } else {
            mStartDownTimerIsFinish = mBtnState == 0 && mChartCounter >= 0;
        }
    }

    private void startDownTimer() {

        // If a loading dialog is up, such as the reconnect success message, the overlay and the
        // countdown wait 2000 ms; otherwise they start at once.
        if (LoadingDialog.static_isShowing) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLl_downTimerView.setVisibility(View.VISIBLE);
                    // Spoken as the action name plus the round number.
                    String speechString = mActionName + "第" + mExerciseCount + "次练习";
                    mSpeechUtil.speak(speechString);
                    mStartDownTimer.start();
                }
            }, 2000);
        } else {

            mLl_downTimerView.setVisibility(View.VISIBLE);
            String speechString = mActionName + "第" + mExerciseCount + "次练习";
            mSpeechUtil.speak(speechString);
            mStartDownTimer.start();
        }

    }

    // 倒计时
    private CountDownTimer mStartDownTimer = new CountDownTimer(6500, 1000) {

        // Over 6500 ms with 1000 ms ticks, the first tick sees about 6500 ms, so time is 6 and it
        // shows 5. Later ticks show about 4, 3, 2 and 1. Near 1500 ms left, time is 1, which says
        // and shows "start" and fades the overlay.
        @Override
        public void onTick(long millisUntilFinished) {

            int time = (int) (millisUntilFinished / 1000);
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
            // Samples are accepted only from here on.
            mStartDownTimerIsFinish = true;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.e(TAG, "Statues: connected");
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
                //重新连接上一个Device
                Log.e(TAG, "Statues: disconnect");
                // Any disconnect pauses sampling and opens a reconnect window that resumes without
                // a countdown.
                reconnectDevice(false);
            } else if (BluetoothService.ACTION_GATT_SUCCESS_WRITE.equals(action)) {
                int order = intent.getIntExtra(BluetoothService.EXTRA_ORDER, -1);
                Log.e(TAG, "BluetoothService.ACTION_GATT_SUCCESS_WRITE------ order.........................." + order);

            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e(TAG, "Statues: discovered");
                // Service discovery is treated as a successful connect. It ends a running
                // reconnect window, announces success and sends the command again.
                isReconnectSuccess = true;
                if (mReconnectIsShowing) {
                    mReconnectDownTimer.cancel();
                    mReconnectIsShowing = false;
                }
                String connectSuccessString = getString(R.string.reconnect_device_success);
                LoadingDialog.showInViewWithoutIndicator(mContext, connectSuccessString, TIME_SHOW_DIALOG_LOADING);
                mLl_downTimerView.setVisibility(View.GONE);
                mSpeechUtil.speak(connectSuccessString);

                writeOrderToDevice();

            } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Samples that arrive during the countdown, a reconnect, the score view or after
                // the round ends are dropped.
                if (mStartDownTimerIsFinish) {
                    final byte[] result = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);

                    // The integer is divided by 100, then mapped by the action into the traced
                    // value.
                    int originalData = BluetoothUtils.bytes2ToInt(result) / RATE_CONVERT;

                    int data =  mActionEntity.getFinalTraceValue(originalData);

                    Log.e(TAG, "数据接收中.........mChartCounter: " + mChartCounter + ".......originalData:   " + originalData + "........data:    " + data);

                    // Clamps the sample to the range 0 to 150.
                    if (data > LIMIT_ANGLE_MAX) {
                        data = LIMIT_ANGLE_MAX;
                    }
                    if (data < minValue) {
                        data = minValue;
                    }

                    // Runs every 20 samples while the counter is at most mWaitTimes. With
                    // mWaitTimes 40, counters 0, 20 and 40 give intervals 0 (silent), 1 and 2.
                    if (mSpeechCounter <= mWaitTimes && mSpeechCounter % (INTERVAL_PROMPT_VOICE * RATE_DATA) == 0) {
                        speechBeforeChartPromptForAngle(data, mSpeechCounter / (INTERVAL_PROMPT_VOICE * RATE_DATA));
                    }

                    mSpeechCounter++;

                    // Charting starts at the first sample at or above mDrawChartValue. The
                    // near-target cheer then plays only when more than 12 samples remain.
                    if (!mIsReachChartValue) {
                        if (data >= mDrawChartValue) {
                            mIsReachChartValue = true;
                            mExerciseFlag = 1;
                            if (data >= mTargetValue - 15 && mChartCounter - 12 > 0) {
                                //快到目标时语音提示
                                mSpeechUtil.speak("即将达到目标，加油");
                            }
                        }
                    }

                    // Fraction of maxValue for the dial: 45 of 180 gives 0.25.
                    float percent = data / maxValue;
                    mDialChartView.setCurrentStatus(percent);
                    mDialChartView.invalidate();
                    // Each sample redraws the angle view, which also undoes the score layout.
                    showCurrentData(data);

                    if (mIsReachChartValue) {
                        mExerciseMaxValue = (mExerciseMaxValue > data ? mExerciseMaxValue : data);

                        // Eight samples after the target was first reached, the counter is forced
                        // to 0. That sample lands in the last slot and the round ends: reaching it
                        // at 30 jumps to 0 at 22.
                        if (mReachTargetTime - mChartCounter == 8) {
                            mChartCounter = 0;
                        }
                        if (data >= mTargetValue && mReachTargetTime == 0) {
                            mSpeechUtil.speak("达到目标");
                            mReachTargetTime = mChartCounter;
                        }

                        // The slot counts up as the counter counts down: with mTotalTimes 40, the
                        // first charted sample goes to slot 0.
                        addData(data, mTotalTimes - mChartCounter);
                        mChartCounter--;

                        if (mChartCounter < 0) {
                            //角度曲线绘制结束
                            mStartDownTimerIsFinish = false;
                            mExerciseFlag = 2;
                            // Below the target nothing is saved: the round ends with the stop
                            // dialog (the wait for the target is as long as the chart).
                            if (mExerciseMaxValue >= mTargetValue) {
                                dealData();
                            } else {
                                showStopExerciseDialog();
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Reconnect window of 20 s that ticks each second. Discovery cancels it while it runs, so
     * onFinish reports the outcome only when the window expires.
     */
    private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {


        @Override
        public void onTick(long millisUntilFinished) {

            // The seconds shown run up from 0 as time passes.
            LoadingDialog.showInView(mContext, getString(R.string.reconnect_device) + (TIME_WAIT_RECONNECT - millisUntilFinished) / 1000, true);//重新连接中

        }

        @Override
        public void onFinish() {

            if (!isReconnectSuccess) {
                String failedString = getString(R.string.reconnect_device_failed);
                LoadingDialog.showInViewWithoutIndicator(mContext, failedString, TIME_SHOW_DIALOG_LOADING);
                mSpeechUtil.speak(failedString);
            } else {
                LoadingDialog.dismiss(mContext);
            }
            // Clears the flag so a later disconnect can open a new window.
            mReconnectIsShowing = false;
        }
    };


    /**
     * Interval 0 stays silent. Within 15 degrees of the target it says the target is near;
     * otherwise even intervals say it is not reached yet and odd ones just cheer.
     */
    private void speechBeforeChartPromptForAngle(int data, int interval) {
        Log.e(TAG, "interval:  " + interval);
        if (interval != 0) {
            String promptString;
            if (data >= mTargetValue - 15) {

                promptString = "即将达到目标，加油！";
            } else {
                if (interval % 2 == 0) {

                    promptString = "还没有达到目标，加油！";
                } else {
                    promptString = "加油";
                }
            }
            mSpeechUtil.speak(promptString);
        }
    }

    private void showStopExerciseDialog() {
        // Sampling stops and current speech is cut before the failure message. Continue starts a
        // new round and back leaves the screen.
        mStartDownTimerIsFinish = false;
        mSpeechUtil.cancel();
        String promptString = "此次练习已结束，没有达到目标，请加强练习！";
        mSpeechUtil.speak(promptString);
        mDialog = new PromptDialog(mContext, "提示", promptString, "继续练习", "返回", false, new PromptDialog.ConfirmCallBack() {
            @Override
            public void onConfirm() {
                mSpeechUtil.cancel();
                resetData();
            }

            @Override
            public void onCancel() {
                onBackPressed();
            }
        });
        mDialog.show();
    }

    private void reconnectDevice(boolean isFirst) {
        // Stored so that writeOrderToDevice, after discovery, picks a countdown (first connect) or
        // an immediate resume.
        mIsFirstReconnect = isFirst;
        mStartDownTimer.cancel();
        mLl_downTimerView.setVisibility(View.GONE);
        mStartDownTimerIsFinish = false;
        isReconnectSuccess = false;
        mBluetoothService.connect();
        // Only one window runs at a time; a repeated disconnect just calls connect again.
        if (!mReconnectIsShowing) {
            mReconnectIsShowing = true;
            mSpeechUtil.speak("正在重新连接设备，请稍候。");
            mReconnectDownTimer.start();
        }

    }

    private void dealData() {
        // Scrolls the chart back to its start, then takes the score from the round's peak.
        mChart.moveViewToX(-mTotalTimes);

        mScore = mActionEntity.getFinalScore(mExerciseMaxValue);

        // saveData writes to the database and starts an upload, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveData();
            }
        }).start();

        String promptString = "您本次练习，最大角度为\n" + mExerciseMaxValue + "度，即将开始下次练习！";
        mSpeechUtil.cancel();
        mSpeechUtil.speak(promptString);
        mDialog = new PromptDialog(this, "提示", promptString, "继续练习", "返回", false, new PromptDialog.ConfirmCallBack() {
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

        // If the dialog is still open after 10 s, the next round starts by itself.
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

    /**
     * 保存图形值到服务器
     */
    private void saveData() {
        // Only a signed-in user's rounds are stored or uploaded.
        if (AuthManager.getInstance().isAuthenticated()) {
            // Formatted as "yyyy-MM-dd HH"; substring(0, 10) keeps the date part.
            final String time = DateUtils.getFormatDate("yyyy-MM-dd HH", System.currentTimeMillis());
            final int value = getActionValue();
            // Kept for the reply: the next round clears mScore.
            final int score = mScore;
            final String userId = AuthManager.getInstance().getAccessToken().getUserId();
            // The action keeps its best value; a better round raises it and marks it for the local
            // fallback.
            if (mActionEntity.value < value) {
                mActionEntity.value = value;
                mIsNeedSaveLocal = true;
            }

            // finishedCount grows by one per passed round, up to targetCount.
            if (mActionEntity.finishedCount < mActionEntity.targetCount) {

                mActionEntity.finishedCount++;
            }

            mDbUtils.update(mActionEntity);
            final String leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
            Log.e(TAG, "optRecord   value: " + value + "  score: " + mScore + "  leg  " + leg + "   teamId:  " + mTeamId);
            RecoveryManager.getInstance().requestOptRecord(mActionEntity.gid, time.substring(0, 10), value,
                    mScore, 1, leg, mTeamId, new HttpCallBack() {
                        @Override
                        public void success(ServiceResult result) {
                            Log.e(TAG, "data uploading success");
                        }

                        @Override
                        public void failure(ServiceError error) {
                            Log.e(TAG, "data uploading failed: " + error.getMessage());
                            // A failed upload is kept locally only when this round improved the
                            // best value; the flag is then cleared.
                            if (mIsNeedSaveLocal) {
                                saveExerciseValueToDB(userId, mTeamId, leg, mActionEntity.gid, time.substring(0, 10), value, score, 1);
                                mIsNeedSaveLocal = false;
                            }
                        }
                    });
        }
    }

    /**
     * Inserts the row, or updates it if a row of this id already exists, on its own thread.
     */
    private void saveExerciseValueToDB(final String userId, final String teamId, final String leg, final String actionId, final String date, final int quantity, final int score, final int type) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "saveExerciseValueToDB run......................");
                ExerciseValueTable table = new ExerciseValueTable(userId, teamId, leg, actionId, date, quantity, score, type);
                if (mDbUtils.findById(ExerciseValueTable.class, table.id) == null) {
                    mDbUtils.save(table);
                    Log.e(TAG, "save exerciseValueTable");
                } else {
                    mDbUtils.update(table);
                    Log.e(TAG, "update exerciseValueTable");
                }
            }
        }).start();
    }

    /**
     * Caps the peak at 150: a peak of 160 gives 150.
     */
    private int getActionValue() {

        return mExerciseMaxValue <= LIMIT_ANGLE_MAX ? mExerciseMaxValue : LIMIT_ANGLE_MAX;
    }

    /**
     * 显示分数
     *
     * @param score
     */
    private void showScore(int score) {

        // Switches the big number to score mode. The next sample through showCurrentData switches
        // it back.
        mTv_currentAngleText.setText(getString(R.string.grade));
        mTv_targetAngle.setVisibility(View.GONE);
        mTv_targetScale.setVisibility(View.INVISIBLE);
        mTv_currentAngle.setText(score + "");
        mTv_unitScore.setVisibility(View.VISIBLE);
        mTv_unitScore.setText(getString(R.string.unitScore));

        mTv_unit1.setVisibility(View.GONE);
        mTv_unit2.setVisibility(View.GONE);
        mTv_unit3.setVisibility(View.GONE);
    }

    /**
     * 显示当前角度
     *
     * @param data
     */
    private void showCurrentData(int data) {
        // Restores angle mode, which showScore changed.
        mTv_targetScale.setVisibility(View.VISIBLE);
        mTv_targetScale.setText("" + mTargetValue);
        mTv_targetAngle.setVisibility(View.VISIBLE);
        mTv_unitScore.setVisibility(View.GONE);

        mTv_unit1.setVisibility(View.VISIBLE);
        mTv_unit2.setVisibility(View.VISIBLE);
        mTv_unit3.setVisibility(View.VISIBLE);
        mTv_currentAngleText.setText(currentValueString);
        mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
        mTv_currentAngle.setText(data + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_video_watch:

                Intent intent = new Intent(mContext, VideoWatchActivity.class);
                // The video screen gets the same action entity.
                intent.putExtra("extra_action_entity", mActionEntity);
                startActivity(intent);
                break;
            case R.id.bt_exercise_finish:
                // The first press stops sampling and shows the score of the round's peak so far.
                // The second press starts a new round.
                if (mBtnState == 0) {
                    mStartDownTimerIsFinish = false;
                    showScore(mActionEntity.getFinalScore(mExerciseMaxValue));
                    mBt_exerciseFinish.setText(R.string.continueExercise);
                    mBtnState = 1;
                } else {
                    Log.e(TAG, "mActivityEntity.targetCount: " + mActionEntity.targetCount + "  mActivityEntity.finishedCount:  " + mActionEntity.finishedCount);
                    resetData();
                }
                break;
        }
    }

    private void resetData() {
        // Prepares a fresh round: it empties the chart, resets the counters and peak, and raises
        // the round number. The sample gate stays off until the restarted countdown finishes.
        mChart.moveViewToX(-mTotalTimes);
        mChartCounter = mTotalTimes;
        mExerciseMaxValue = 0;
        mChart.clearValues();
        mChart.setDragEnabled(false);
        mExerciseFlag = 0;
        mScore = 0;
        mBt_exerciseFinish.setText(R.string.finishedExercise);
        mBtnState = 0;
        mSpeechCounter = 0;
        mExerciseCount++;
        mStartDownTimerIsFinish = false;
        mReachTargetTime = 0;
        mIsReachChartValue = false;
        startDownTimer();
    }

    private boolean mIsBackDown = false;

    @Override
    public void onBackPressed() {

        // mIsBackDown makes this teardown run once and tells onDestroy not to repeat it.
        if (!mIsBackDown) {
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
            mIsBackDown = true;
            mSpeechUtil.cancel();
            mStartDownTimerIsFinish = false;
            // Writing 0 to the command characteristic is sent before unbinding, while the service
            // reference is still held (none before the service connected).
            if (mBluetoothService != null) {
                mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, 0);
            }
            mStartDownTimer.cancel();
            mReconnectDownTimer.cancel();
            LoadingDialog.dismiss(mContext);
            unbindService(mServiceConnection);
            // Sends the possibly updated action as a global broadcast, not a local one.
            Intent intent = new Intent("dataChanged_plan");
            intent.putExtra("extra_action_entity", mActionEntity);
            sendBroadcast(intent);
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Closed other than by back, which lets go of these itself.
        if (!mIsBackDown) {
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mStartDownTimer.cancel();
            mReconnectDownTimer.cancel();
        }
        // Drops any pending countdown start or auto-continue so neither runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
