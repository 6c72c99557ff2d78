/*
 * Runs one timed angle exercise. It binds to a Bluetooth service, sends the action's order to the
 * device, and after a spoken countdown turns each notified sample into a dial reading, spoken
 * prompts and a scrolling filled line chart. Connection, discovery and data events arrive through
 * a receiver on the app's local broadcast manager and move the screen between reconnecting,
 * counting down and sampling, with mStartDownTimerIsFinish deciding whether a sample is processed.
 * A session is measured in samples, RATE_DATA per second, and mChartCounter counts it down; when
 * it passes zero the result is saved on a worker thread and a dialog offers the next session.
 * Leaving by back saves a long enough partial session, tells the device to stop, releases the
 * service and receiver, and broadcasts the updated action entity.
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

/**
 * 长度角度曲线绘制
 */
@InjectLayer(R.layout.activity_trace_angle)
public class LongTraceAngelActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TraceAngelActivity";
    @InjectView(R.id.tv_01)
    private TextView mTv_targetScale;
    @InjectView(R.id.tv_targetAngle)
    private TextView mTv_targetAngle;
    @InjectView(R.id.tv_currentAngle)
    private TextView mTv_currentAngle;

    @InjectView(R.id.tv_dowTimer)
    private TextView mTv_downTimerView;
    @InjectView(R.id.ll_downTimer)
    private RelativeLayout mLl_downTimerView;
    @InjectView(R.id.tv_02)
    private TextView mTv_currentAngleText;
    @InjectView(R.id.monitoring_dialChartView)
    private DialChartView mDialChartView;
    @InjectView(R.id.bt_exercise_finish)
    private Button mBt_exerciseFinish;
    @InjectView(R.id.bt_video_watch)
    private Button mBt_watchVideo;
    @InjectView(R.id.tv_unitAngle1)
    private TextView mTv_unit1;
    @InjectView(R.id.tv_unitAngle2)
    private TextView mTv_unit2;
    @InjectView(R.id.tv_unitAngle3)
    private TextView mTv_unit3;
    @InjectView(R.id.tv_unitScore)
    private TextView mTv_unitScore;

    @InjectView(R.id.monitoring_lineChart)
    private LineChart mChart;

    private BluetoothService mBluetoothService;

    /**
     * Phase marker: set to 1 once a sample reaches mDrawChartValue, set to 2 when the session's
     * samples run out, and reset to 0 by resetData.
     */
    private int mExerciseFlag = 0;
    /**
     * Angle a sample must reach before charting and the session countdown begin; samples before
     * that only move the dial and trigger prompts.
     */
    private int mDrawChartValue;
    /**
     * Samples counted as one second: sample counts are divided by this to get seconds, e.g. 240
     * samples make 60 seconds.
     */
    private static final int RATE_DATA = 4;
    private ActionEntity mActionEntity;
    /**
     * Full session length in samples; resetData restarts from this value.
     */
    private int mTotalTimes;
    /**
     * Length of the current session in samples, shorter than mTotalTimes when resuming seconds
     * already done; chart x indexes run from 0 to this value.
     */
    private int mCurrentTotalTimes;
    /**
     * Upper bound on mSpeechCounter for the periodic prompts, set equal to the session length.
     */
    private int mWaitTimes;
    /**
     * Samples still to chart, counting down from mCurrentTotalTimes; the session ends on the
     * sample that takes it below 0, so mCurrentTotalTimes + 1 samples are charted.
     */
    private int mChartCounter;
    /**
     * 0 while running, 1 while paused by the pause/continue button.
     */
    private int mBtnState = 0;
    private int mScore = 0;
    private DbUtils mDbUtils;
    private SpeechUtil mSpeechUtil;
    /**
     * Gate for incoming samples, which are ignored unless it is true. It is opened by the start
     * countdown finishing, by the continue button and on a resumed reconnect, and closed by pause,
     * reconnect, session end and exit.
     */
    private boolean mStartDownTimerIsFinish;
    private int mExerciseCount;
    /**
     * Samples processed since sampling began, used to schedule the periodic prompts.
     */
    private int mSpeechCounter;
    /**
     * Periodic prompts fall every RATE_DATA * INTERVAL_PROMPT_VOICE = 20 samples, which is every 5
     * seconds by RATE_DATA.
     */
    private static final int INTERVAL_PROMPT_VOICE = 5;
    /**
     * Ceiling for the shown and charted angle and for the reported maximum.
     */
    private static final int LIMIT_ANGLE_MAX = 150;
    /**
     * Highest mapped angle this session, taken before clamping; starts at 0 and is reported,
     * capped, for type 21.
     */
    private int mExerciseMaxValue = 0;
    /**
     * Lowest mapped angle this session, starting at 180; reported for type 22, so a session with
     * no samples reports 180.
     */
    private int mExerciseMinValue = 180;
    private int mTargetValue;
    /**
     * Set when this session beats the entity's stored value; only then does a failed upload fall
     * back to the local table.
     */
    private boolean mIsNeedSaveLocal;
    private String mActionName;
    // 断线重连的显示状态
    private boolean mReconnectIsShowing = false;
    private boolean mIsFirstReconnect = true;// 进入界面时第一次连接成功
    private String targetValueString;
    private String speechString;
    /**
     * Cleared by each reconnect attempt and set on service discovery; the reconnect timer's finish
     * reads it to choose between the failure message and a plain dismiss.
     */
    private boolean isReconnectSuccess;
    /**
     * Reconnect wait in milliseconds (20 s); its ticks show the elapsed seconds.
     */
    private static final int TIME_WAIT_RECONNECT = 20000;
    /**
     * Display time handed to LoadingDialog; also used, times 1000, as the delay before the
     * countdown starts while a loading dialog is still showing.
     */
    private static final int TIME_SHOW_DIALOG_LOADING = 2;
    /**
     * Chart data sets in a fixed order, with the background band at index 0 and the value fill at
     * index 1; addData reads them back by these indexes.
     */
    List<LineDataSet> sets = new ArrayList<LineDataSet>();
    LineDataSet valueSet;
    private LineData data;
    /**
     * Bottom of the left axis and floor for clamped samples.
     */
    private int minValue = 0;
    /**
     * Top of the left axis, height of the background band and full scale of the dial: twice the
     * target, or 180 for type 22. For example, a target of 60 gives 120, so a sample of 90 puts
     * the dial at 0.75.
     */
    private float maxValue;
    /**
     * Labels "0" to "N" for N = mCurrentTotalTimes, one for each x index addData can use.
     */
    private ArrayList<String> xVals;
    /**
     * Value of mChartCounter at the first charted sample at or above target; 0 means not yet
     * recorded.
     */
    private int mReachTargetTime;
    private String mTeamId = "";
    /**
     * Latches once a sample reaches mDrawChartValue; from then on every sample is charted and
     * counts the session down.
     */
    private boolean mIsReachChartValue;
    /**
     * One-shot flags for the reach and near-target prompts, set back to true by resetData.
     */
    private boolean mIsFirstReachTarget = true;
    private boolean mIsFirstCloseToTarget = true;
    LineDataSet bgSet;
    private AnimationSet mAnimationSet;
    private AlphaAnimation mAlphaAnimation;
    private Handler mHandler;
    private String mUUIDKey;
    private PromptDialog mDialog;
    /**
     * Divisor applied, with integer division, to the int decoded from the two notified bytes
     * before the entity maps it to an angle; e.g. 4550 becomes 45.
     */
    private static final int RATE_CONVERT = 100;
    /**
     * Charted samples, leaving out the one taken when mChartCounter is 0; cleared on reset.
     */
    private ArrayList<Integer> mValueList = new ArrayList<Integer>();
    /**
     * 6.5 s countdown ticking each second. While more than one whole second is left it shows that
     * count less one with the zoom animation, e.g. 6500 ms left gives 6 and shows 5. Otherwise it
     * speaks and shows the start text and fades the overlay, whose animation listener then hides
     * it.
     */
    private CountDownTimer mStartDownTimer = new CountDownTimer(6500, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int time = (int) (millisUntilFinished / 1000);
            mTv_downTimerView.startAnimation(mAnimationSet);
            if (time > 1) {
                mTv_downTimerView.setTextSize(300);
                mTv_downTimerView.setText("" + (time - 1));
            } else {
                mSpeechUtil.speak("开始");
                mTv_downTimerView.setTextSize(120);
                mTv_downTimerView.setText(getString(R.string.start));
                mLl_downTimerView.startAnimation(mAlphaAnimation);
            }
        }

        @Override
        public void onFinish() {
            // Opening the gate here is what lets ACTION_DATA_AVAILABLE samples through after the
            // countdown.
            mStartDownTimerIsFinish = true;
        }
    };
    /**
     * Once bound, an already connected device gets the order at once; otherwise a reconnect is
     * started with isFirst true, so the later service discovery plays the start countdown.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e(TAG, "onServiceConnected execute................");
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
            // Cleared so onBackPressed skips the stop write once the service is gone.
            mBluetoothService = null;
        }
    };
    /**
     * Drives the screen from BluetoothService broadcasts: a disconnect starts a reconnect, service
     * discovery ends it and resends the order, and data samples are processed only while the gate
     * is open.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.e(TAG, "Statues: connected");
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) { // 设备断开之后重新发出连接
                Log.e(TAG, "Statues: disconnect");
                // A reconnect after a dropped link passes false. When services are discovered
                // again, sampling then resumes immediately (unless paused or the session has
                // ended) instead of replaying the start countdown.
                reconnectDevice(false);
            } else if (BluetoothService.ACTION_GATT_SUCCESS_WRITE.equals(action)) {
                int order = intent.getIntExtra(BluetoothService.EXTRA_ORDER, -1);
                Log.e(TAG, "BluetoothService.ACTION_GATT_SUCCESS_WRITE------ order.........................."
                        + order);
            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e(TAG, "Statues: discovered");
                // Marked before the reconnect timer ends, so its finish dismisses the dialog
                // instead of reporting failure.
                isReconnectSuccess = true;
                // Stops a running reconnect timer so its failure message cannot appear after
                // success.
                if (mReconnectIsShowing) {
                    mReconnectDownTimer.cancel();
                    mReconnectIsShowing = false;
                }
                String connectSuccessString = getString(R.string.reconnect_device_success);
                LoadingDialog.showInViewWithoutIndicator(mContext, connectSuccessString,
                        TIME_SHOW_DIALOG_LOADING);
                // Hides a countdown overlay that a disconnect may have interrupted.
                mLl_downTimerView.setVisibility(View.GONE);
                mSpeechUtil.speak(connectSuccessString);
                // Re-enables notification and resends the order; writeOrderToDevice then chooses
                // between a fresh countdown and resuming.
                writeOrderToDevice();
            } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
                if (mStartDownTimerIsFinish) {
                    byte[] result = intent
                            .getByteArrayExtra(BluetoothService.EXTRA_DATA);
                    // 获取原始数据 计算角度
                    int originalData = BluetoothUtils.bytes2ToInt(result) / RATE_CONVERT;
                    // Maps the raw angle through the action entity before tracking, clamping or
                    // display.
                    int data = mActionEntity.getFinalTraceValue(originalData);
                    // Extremes are taken before clamping, which is why getActionValue caps the
                    // maximum itself.
                    mExerciseMaxValue = mExerciseMaxValue > data ? mExerciseMaxValue : data;
                    mExerciseMinValue = mExerciseMinValue < data ? mExerciseMinValue : data;
                    Log.e(TAG, "数据接收中.........mChartCounter: " + mChartCounter + "......." + "originalData:   " + originalData + "........data:    " + data);
                    // Clamps to [minValue, LIMIT_ANGLE_MAX], i.e. [0, 150], for the dial, labels,
                    // prompts and chart.
                    if (data > LIMIT_ANGLE_MAX) {
                        data = LIMIT_ANGLE_MAX;
                    }
                    if (data < minValue) {
                        data = minValue;
                    }
                    // While the counter is within mWaitTimes, every 20th sample (0, 20, 40, ...)
                    // prompts with interval counter / 20, e.g. counter 40 gives interval 2.
                    if (mSpeechCounter <= mWaitTimes) {
                        if (mSpeechCounter % (RATE_DATA * INTERVAL_PROMPT_VOICE) == 0) {
                            speechBeforeChartPromptForAngle(data, mSpeechCounter
                                    / (RATE_DATA * INTERVAL_PROMPT_VOICE));
                        }
                    }
                    mSpeechCounter++;
                    // maxValue is a float, so this is float division and gives a fraction of full
                    // scale.
                    float percent = (data / maxValue);
                    mDialChartView.setCurrentStatus(percent);
                    mDialChartView.invalidate();
                    showCurrentData(data);
                    // The first sample at or above the start value latches charting on for the
                    // rest of the session.
                    if (!mIsReachChartValue && data >= mDrawChartValue) {
                        mIsReachChartValue = true;
                        mExerciseFlag = 1;
                    }
                    // 当达到指定值之后，语音提示
                    if (mActionEntity.type == 22) {
                        // For type 22 lower is better: the target counts as reached at or below
                        // mTargetValue, and as near within 10 above it; e.g. with target 90, a
                        // sample of 100 says near and one of 90 says reached. Each prompt is
                        // spoken at most once a session.
                        if (mIsFirstReachTarget && data <= mTargetValue) {
                            mSpeechUtil.speak("达到目标，请保持");
                            mIsFirstReachTarget = false;
                        } else if (mIsFirstCloseToTarget
                                && data <= mTargetValue + 10) {
                            mSpeechUtil.speak("即将达到目标，加油");
                            mIsFirstCloseToTarget = false;
                        }
                    } else {
                        // For other types higher is better: reached at or above the target, near
                        // within 10 below it.
                        if (mIsFirstReachTarget && data >= mTargetValue) {
                            mSpeechUtil.speak("达到目标，请反复");
                            mIsFirstReachTarget = false;
                        } else if (mIsFirstCloseToTarget
                                && data >= mTargetValue - 10) {
                            mSpeechUtil.speak("即将达到目标，加油");
                            mIsFirstCloseToTarget = false;
                        }
                    }
                    if (mIsReachChartValue) {
                        if (mChartCounter > 0) {
                            mValueList.add(data);
                        }
                        // Records the first charted sample at or above the target; a later sample
                        // cannot overwrite it because the check needs it still 0.
                        if (data >= mTargetValue && mReachTargetTime == 0) {
                            mReachTargetTime = mChartCounter;
                        }
                        setCountDown(mChartCounter);
                        // The x index counts up as the counter counts down: with
                        // mCurrentTotalTimes 160, counter 160 plots at 0 and counter 0 plots at
                        // 160.
                        addData(data, mCurrentTotalTimes - mChartCounter);
                        mChartCounter--;
                        // Falling below 0 ends the session: the gate closes so later samples are
                        // dropped, and dealData saves and prompts.
                        if (mChartCounter < 0) {
                            mStartDownTimerIsFinish = false;
                            mExerciseFlag = 2;
                            dealData();
                        }
                    }
                }
            }
        }
    };
    /**
     * 20 s reconnect wait ticking each second; it runs alongside mBluetoothService.connect() and
     * is cancelled early when services are discovered.
     */
    private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows elapsed seconds rather than remaining ones, e.g. 17000 ms left shows 3.
            LoadingDialog.showInView(mContext, getString(R.string.reconnect_device)
                    + (TIME_WAIT_RECONNECT - millisUntilFinished) / 1000, true);
        }

        @Override
        public void onFinish() {
            // Reached only if discovery never came during the wait, so the failure is both shown
            // and spoken.
            if (!isReconnectSuccess) {
                String failedString = getString(R.string.reconnect_device_failed);
                LoadingDialog.showInViewWithoutIndicator(mContext, failedString,
                        TIME_SHOW_DIALOG_LOADING);
                mSpeechUtil.speak(failedString);
            } else {
                LoadingDialog.dismiss(mContext);
            }
            mReconnectIsShowing = false;
        }
    };
    private boolean mIsBackDown = false;

    /**
     * Reads the action entity from the intent, derives session lengths in samples, fills the
     * labels, then binds to Bluetooth and builds the chart. mTargetValue, maxValue and
     * mCurrentTotalTimes must be set before initLineChart, because the axes and x labels are built
     * from them.
     */
    @InjectInit
    private void initData() {
        mBt_exerciseFinish.setText(getString(R.string.pauseExercise));
        mTeamId = SPUtils.getString("sp_key_id_team_doctor");
        mSpeechUtil = new SpeechUtil(this);
        mDbUtils = App.appDbUtils;
        mHandler = new Handler(getMainLooper());
        mAnimationSet = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.animation_zoom);
        mAnimationSet.setFillAfter(true);
        mAlphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.animation_alpha);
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
            // The exercise number spoken and shown is one past the finished count.
            mExerciseCount = mActionEntity.finishedCount + 1;
            setmTitleText(mActionName);
        }
        // Example: 60 charted seconds with 20 already finished give 240 total, 80 finished and 160
        // samples left, i.e. 40 seconds.
        mTotalTimes = mActionEntity.getTimeForDrawChart() * RATE_DATA;
        int finishTimes = mActionEntity.finishedSeconds * RATE_DATA;
        mCurrentTotalTimes = (mTotalTimes - finishTimes) ;
        mWaitTimes = mCurrentTotalTimes;
        mChartCounter = mCurrentTotalTimes;
        mTargetValue = mActionEntity.getTargetValue();
        targetValueString = getString(R.string.targetAngle);
        mUUIDKey = SampleGattAttributes.UUID_KEY_DATA_ANGLE;
        mDrawChartValue = mActionEntity.getStarTraceValue();
        maxValue = mTargetValue * 2;
        mTv_targetScale.setText("" + mTargetValue);
        // Type 22 uses a fixed 0 to 180 scale with the scale label at 90, in place of twice the
        // target.
        if (mActionEntity.type == 22) {
            maxValue = 180;
            mTv_targetScale.setText("90");
        }
        setCountDown(mCurrentTotalTimes);
        mBt_exerciseFinish.setOnClickListener(this);
        mBt_watchVideo.setOnClickListener(this);
        mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
        initBluetooth();
        initLineChart();
    }

    /**
     * Shows the remaining time from a sample count in orange; it is called for every charted
     * sample but changes the text only on whole seconds.
     */
    private void setCountDown(int times) {
        mTv_currentAngleText.setTextColor(getResources().getColor(R.color.color_orange));
        mTv_currentAngleText.setTextSize(30);
        // Example: 260 samples give 65 seconds, so minute 1 and second 5 in the minute format; at
        // 3600 seconds or more the hour format is used.
        if (times % RATE_DATA == 0) {
            String timeString;
            int seconds = times / RATE_DATA;
            int hour = (seconds / 3600);
            int minute = ((seconds % 3600) / 60);
            int second = ((seconds % 3600) % 60);
            if (hour > 0) {
                timeString = String.format(getString(R.string.format_time_hour), hour, minute, second);
            } else {
                timeString = String.format(getString(R.string.format_time_minute), minute, second);
            }
            mTv_currentAngleText.setText(timeString);
        }
    }

    /**
     * Builds axes and data sets before LineData, which takes xVals and sets; the view shows at
     * most 40 x indexes. resetData calls it again to rebuild the chart for a new session.
     */
    private void initLineChart() {
        initAxis();
        initLineSet();
        mChart.setTouchEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setPinchZoom(true);
        mChart.setBackgroundColor(Color.WHITE);
        mChart.getLegend().setEnabled(false);//隐藏曲线上的显示区
        mChart.setDescription("");
        mChart.setNoDataText("");
        data = new LineData(xVals, sets);
        mChart.setData(data);
        mChart.setTouchEnabled(true); // 能否点击
        mChart.setDragEnabled(false);// 能否拖动
        mChart.setPinchZoom(false);// 双指放大
        mChart.setScaleEnabled(false); // 能否缩放
        mChart.setExtraLeftOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_left));
        mChart.setExtraRightOffset(getResources().getInteger(R.integer.calendar_chart_offset_extra_right));
        mChart.setVisibleXRangeMaximum(40);//X轴显示的个数范围
        mChart.moveViewToX(-mCurrentTotalTimes);
    }

    /**
     * Axes and labels are built for the current session: the left axis spans minValue to maxValue
     * with limit lines at the target and at maxValue, and the y labels and right axis are hidden.
     */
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
        xAxis.setLabelsToSkip(3);//x轴显示数据间隔
        xAxis.setLabelContinuousEnable(true);
        xAxis.setTextColor(Color.GRAY);
        LimitLine targetLimitLine = new LimitLine(mTargetValue, "目标值");
        targetLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);
        targetLimitLine.setLineColor(getResources().getColor(R.color.color_green));
        targetLimitLine.setTextColor(getResources().getColor(R.color.color_green));
        targetLimitLine.setTextSize(yAxisTextSize);
        targetLimitLine.setLineWidth(1);
        LimitLine llMax = new LimitLine(maxValue, "");
        llMax.setLineWidth(0.5f);
        llMax.setLineColor(mChart.getAxisLeft().getAxisLineColor());
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setAxisMaxValue(maxValue);
        leftAxis.setAxisMinValue(minValue);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.addLimitLine(llMax);
        leftAxis.addLimitLine(targetLimitLine);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        // One label per possible x index, 0 to mCurrentTotalTimes inclusive, matching the
        // mCurrentTotalTimes + 1 samples addData plots.
        xVals = new ArrayList<>();
        for (int i = 0; i <= mCurrentTotalTimes; i++) {
            xVals.add("" + i);
        }
    }

    /**
     * Creates two filled, transparent-line sets and adds them to sets in the order addData
     * expects: background first, then value.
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
        // Every entry in this set sits at maxValue, so its fill paints a full-height band over the
        // charted span, behind the value fill.
        bgSet = new LineDataSet(null, "DataSet 1");
        bgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        bgSet.setColor(Color.TRANSPARENT);
        bgSet.setLineWidth(2f);
        bgSet.setFillAlpha(65);
        bgSet.setFillColor(getResources().getColor(R.color.color_chart_bg));
        bgSet.setDrawCircles(false);
        bgSet.setDrawFilled(true);
        bgSet.setDrawValues(false);
        sets.add(bgSet);
        sets.add(valueSet);
    }

    /**
     * Appends one sample at x index index to both sets and scrolls so the newest point sits at the
     * right edge of a 40-point window.
     */
    private void addData(int value, int index) {
        LineData data = mChart.getData();
        if (data != null) {
            sets = data.getDataSets();
            if (sets == null || sets.size() == 0) {
                initLineSet();
            }
            bgSet = sets.get(0);
            valueSet = sets.get(1);
            // Example: with maxValue 120 and a sample of 45 at index 10, the band gets (120, 10)
            // and the value set gets (45, 10).
            bgSet.addEntry(new Entry(maxValue, index));
            valueSet.addEntry(new Entry(value, index));
        }
        // Dragging is allowed only once more than 40 points exist, so there is something
        // off-screen to drag to.
        if (index > 40) {
            mChart.setDragEnabled(true);
        }
        mChart.setVisibleXRangeMaximum(40);
        mChart.moveViewToX(index - 40);
        mChart.notifyDataSetChanged();
    }

    /**
     * The receiver is registered before binding so the events caused by onServiceConnected are not
     * missed.
     */
    private void initBluetooth() {
        App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(mContext, BluetoothService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Enables notification on the angle characteristic and writes the action's order; it needs
     * mBluetoothService bound. On the first connection it plays the countdown, and after a drop it
     * reopens the gate directly.
     */
    private void writeOrderToDevice() {
        mBluetoothService.setCharacteristicNotification(mUUIDKey, true);
        mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, mActionEntity.getActionOrder());
        Log.e(TAG, "orderValue:  " + mActionEntity.getActionOrder());
        if (mIsFirstReconnect) {
            startDownTimer();
        } else {
            mStartDownTimerIsFinish = mBtnState == 0 && mChartCounter >= 0;
        }
    }

    // 倒计时开始训练
    private void startDownTimer() {
        // A resumed session (some seconds already done) is announced as a continuation.
        if (mCurrentTotalTimes != mTotalTimes) {
            speechString = mActionName + "  " + "继续" + "  " + "第" + mExerciseCount + "次练习";
        } else {
            speechString = mActionName + "第" + mExerciseCount + "次练习";
        }
        // If a loading dialog is up, such as the reconnect success message, the overlay,
        // announcement and countdown wait 2 s so they follow it.
        if (LoadingDialog.static_isShowing) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mLl_downTimerView.setVisibility(View.VISIBLE);
                    mSpeechUtil.speak(speechString);
                    mStartDownTimer.start();
                }
            }, TIME_SHOW_DIALOG_LOADING * 1000);
        } else {
            mLl_downTimerView.setVisibility(View.VISIBLE);
            mSpeechUtil.speak(speechString);
            mStartDownTimer.start();
        }
    }

    /**
     * Speaks a periodic prompt for the given 5-second interval: a reached or near message when the
     * angle allows it, otherwise an encouragement.
     */
    private void speechBeforeChartPromptForAngle(int data, int interval) {
        Log.e(TAG, "interval:  " + interval);
        // The first and last intervals stay silent: with mWaitTimes 160 the last is 160 / 20 = 8,
        // so only intervals 1 to 7 speak.
        if (interval != 0 && interval != mWaitTimes / (RATE_DATA * INTERVAL_PROMPT_VOICE)) {
            if (mActionEntity.type == 22) {
                if (data <= mTargetValue) {
                    mSpeechUtil.speak("很好，请保持！");
                    return;
                } else if (data <= mTargetValue + 10) {
                    mSpeechUtil.speak("即将达到目标，加油！");
                    return;
                }
            } else if (mActionEntity.type == 21) {
                if (data >= mTargetValue) {
                    mSpeechUtil.speak("达到目标，请反复！");
                    return;
                } else if (data > mTargetValue - 10) {
                    mSpeechUtil.speak("即将达到目标，加油！");
                    return;
                }
            }
            // The fallback alternates: even intervals get the longer message and odd ones the
            // short one.
            if (interval % 2 == 0) {
                mSpeechUtil.speak("还没有达到目标，加油！");
            } else {
                mSpeechUtil.speak("加油");
            }
        }
    }

    private void showStopExerciseDialog() {
        mStartDownTimerIsFinish = false;
        mSpeechUtil.cancel();
        String promptString = "此次练习已结束，没有达到目标，请加强练习！";
        mSpeechUtil.speak(promptString);
        mDialog = new PromptDialog(mContext,
                "提示", promptString, "继续练习", "返回", false, new PromptDialog.ConfirmCallBack() {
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

    /**
     * Starts a reconnect: it records whether this is the first connection, stops any countdown,
     * closes the gate, clears the success flag and asks the service to connect.
     */
    private void reconnectDevice(boolean isFirst) {
        mIsFirstReconnect = isFirst;
        mStartDownTimer.cancel();
        mLl_downTimerView.setVisibility(View.GONE);
        mStartDownTimerIsFinish = false;
        isReconnectSuccess = false;
        mBluetoothService.connect();
        // The 20 s timer and spoken notice start only once per outage, so repeated disconnect
        // events do not restart them.
        if (!mReconnectIsShowing) {
            mReconnectIsShowing = true;
            mSpeechUtil.speak("正在重新连接设备，请稍候。");
            mReconnectDownTimer.start();
        }
    }

    /**
     * Ends a session: it scrolls the chart back, sets the score, saves on a worker thread and
     * shows the completion dialog.
     */
    private void dealData() {
        mChart.moveViewToX(-mCurrentTotalTimes);
        mScore = 100;
        // Saving runs off the main thread because it writes the database and starts an upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveData();
            }
        }).start();

        // The completion dialog appears only for a full session (onBackPressed saves a partial one
        // itself and shows none).
        if (mChartCounter < 0) {
            String promptString = "您本次练习已完成，\n即将开始下次练习！";
            mSpeechUtil.cancel();
            mSpeechUtil.speak(promptString);
            mDialog = new PromptDialog(this, "提示", promptString, "继续练习", "返回",
                    false, new PromptDialog.ConfirmCallBack() {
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
            // If the dialog is still open after 10 s, the next session starts by itself and the
            // dialog is closed.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mDialog != null && mDialog.isShowing()) {
                        resetData();
                        mDialog.dismiss();
                    }
                }
            }, 10 * 1000);
        }
    }

    /**
     * Saves the session only when logged in: it updates the action entity and the database, then
     * uploads the record, with a local copy kept if the upload fails and the value improved.
     */
    private void saveData() {
        if (AuthManager.getInstance().isAuthenticated()) {
            // The hour-precision date is cut to its first 10 characters, "yyyy-MM-dd", for the
            // record date.
            final String time = DateUtils.getFormatDate("yyyy-MM-dd HH", System.currentTimeMillis());
            final int value = getActionValue();
            final String userId = AuthManager.getInstance().getAccessToken().getUserId();
            // The entity keeps the best value so far; beating it marks the session for the local
            // fallback.
            if (mActionEntity.value < value) {
                mActionEntity.value = value;
                mIsNeedSaveLocal = true;
            }
            Log.e(TAG, "mChartCounter:  " + mChartCounter);
            int finishedSeconds;
            // Seconds done this session: the whole length when finished, otherwise the charted
            // samples over RATE_DATA, e.g. 160 samples with 40 left give 30.
            if (mChartCounter < 0) {
                finishedSeconds = mCurrentTotalTimes / RATE_DATA;
            } else {
                finishedSeconds = (mCurrentTotalTimes - mChartCounter) / RATE_DATA;
            }
            if (mChartCounter < 0) {
                // A finished session counts once toward the target, never beyond targetCount, and
                // clears the resume seconds.
                if (mActionEntity.finishedCount < mActionEntity.targetCount) {
                    mActionEntity.finishedCount++;
                }
                mActionEntity.finishedSeconds = 0;
            } else {
                // A partial session adds its seconds, so the next visit starts with that much less
                // to do (see initData).
                mActionEntity.finishedSeconds += (mCurrentTotalTimes - mChartCounter) / RATE_DATA;
            }
            mDbUtils.update(mActionEntity);
            final String leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
            Log.e(TAG, "optRecord.....value: " + value + "....score: " + mScore + "....leg  " + leg + ".....teamId:  " + mTeamId
                    + "....finishedSeconds: " + finishedSeconds);
            // The upload sends the action id, the date, the value, the finished seconds and type
            // 3, with the plan leg read from preferences under a key that includes the user id.
            RecoveryManager.getInstance().requestOptRecord(mActionEntity.gid, time.substring(0, 10), value, finishedSeconds,
                    3, leg, mTeamId, new HttpCallBack() {
                        @Override
                        public void success(ServiceResult result) {
                            Log.e(TAG, "data uploading success");
                        }

                        @Override
                        public void failure(ServiceError error) {
                            Log.e(TAG, "data uploading failed: " + error.getMessage());
                            if (mIsNeedSaveLocal) {
                                // The value passed in the score position is the finished-seconds
                                // count.
                                saveExerciseValueToDB(userId, mTeamId, leg, mActionEntity.gid, time.substring(0, 10), value, finishedSeconds, 3);
                                mIsNeedSaveLocal = false;
                            }
                        }
                    });
        }
    }

    /**
     * Writes the record to the local ExerciseValueTable on its own thread.
     */
    private void saveExerciseValueToDB(final String userId, final String teamId, final String leg, final String actionId,
                                       final String date, final int quantity, final int score, final int type) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "saveExerciseValueToDB run......................");
                ExerciseValueTable table = new ExerciseValueTable(userId, teamId, leg,
                        actionId, date, quantity, score, type);
                // Inserts the row if none of this id is found, otherwise updates it, so there is at
                // most one row a day.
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
     * Picks the value to report from the session's extremes: the maximum capped at 150 for type
     * 21, the minimum for type 22, and 0 for any other type.
     */
    private int getActionValue() {
        int value = 0;
        switch (mActionEntity.type) {
            case 21:
                value = mExerciseMaxValue > LIMIT_ANGLE_MAX ? LIMIT_ANGLE_MAX : mExerciseMaxValue;
                break;
            case 22:
                value = mExerciseMinValue;
                break;
        }
        return value;
    }

    private void showScore(int score) {
        mTv_unit1.setVisibility(View.GONE);
        mTv_unit2.setVisibility(View.GONE);
        mTv_unit3.setVisibility(View.GONE);
        mTv_currentAngleText.setTextSize(20);
        mTv_currentAngleText.setTextColor(getResources().getColor(R.color.color_white));
        mTv_currentAngleText.setText(getString(R.string.grade));
        mTv_targetAngle.setVisibility(View.GONE);
        mTv_targetScale.setVisibility(View.INVISIBLE);
        mTv_currentAngle.setText("" + score);
        mTv_unitScore.setVisibility(View.VISIBLE);
        mTv_unitScore.setText(getString(R.string.unitScore));
    }

    /**
     * Restores the live-angle layout for each sample and shows the clamped angle; type 22 keeps
     * the 90 scale label as in initData.
     */
    private void showCurrentData(int data) {
        mTv_unit1.setVisibility(View.VISIBLE);
        mTv_unit2.setVisibility(View.VISIBLE);
        mTv_unit3.setVisibility(View.VISIBLE);
        mTv_targetScale.setVisibility(View.VISIBLE);
        mTv_targetScale.setText("" + mTargetValue);
        if (mActionEntity.type == 22) {
            mTv_targetScale.setText("90");
        }
        mTv_targetAngle.setVisibility(View.VISIBLE);
        mTv_unitScore.setVisibility(View.GONE);
        mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
        mTv_currentAngle.setText("" + data);
    }

    /**
     * The video button opens VideoWatchActivity with the same action entity; the exercise button
     * toggles between pause and continue.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_video_watch:
                Intent intent = new Intent(mContext, VideoWatchActivity.class);
                intent.putExtra("extra_action_entity", mActionEntity);
                startActivity(intent);
                break;
            case R.id.bt_exercise_finish:
                if (mBtnState == 0) {//暂停
                    // Pausing only closes the gate, so samples are dropped and the counter holds
                    // where it is; continuing reopens it.
                    mStartDownTimerIsFinish = false;
                    mBt_exerciseFinish.setText(R.string.continueExercise);
                    mBtnState = 1;
                } else {
                    mStartDownTimerIsFinish = true;
                    mBt_exerciseFinish.setText(R.string.pauseExercise);
                    mBtnState = 0;
                    Log.e(TAG, "mActivityEntity.targetCount: " + mActionEntity.targetCount + "  mActivityEntity.finishedCount:  " + mActionEntity.finishedCount);
                }
                break;
        }
    }

    /**
     * Prepares and starts the next session: counters, extremes, flags and the chart are reset, the
     * exercise number goes up, and the countdown is replayed.
     */
    private void resetData() {
        // The next session runs the full length, even if the previous one was resumed from a
        // partial start.
        mCurrentTotalTimes = mWaitTimes = mChartCounter = mTotalTimes;
        mExerciseMaxValue = 0;
        mExerciseMinValue = 180;
        mChart.clearValues();
        mValueList.clear();
        mExerciseFlag = 0;
        mScore = 0;
        mBt_exerciseFinish.setText(R.string.pauseExercise);
        mBtnState = 0;
        mSpeechCounter = 0;
        mExerciseCount++;
        mStartDownTimerIsFinish = false;
        mReachTargetTime = 0;
        mIsReachChartValue = false;
        mIsFirstReachTarget = true;
        mIsFirstCloseToTarget = true;
        // Rebuilding rebuilds the axes, and with them xVals, for the full length now in
        // mCurrentTotalTimes.
        initLineChart();
        setCountDown(mChartCounter);
        startDownTimer();
    }

    @Override
    public void onBackPressed() {
        // mIsBackDown makes this run once and tells onDestroy the cleanup is already done.
        if (!mIsBackDown) {
            // A session left partway is saved only if more than 30 seconds have been recorded,
            // here and now, so that the entity broadcast below carries its seconds.
            if (mChartCounter > 0 && ((mCurrentTotalTimes - mChartCounter) / RATE_DATA) > 30) {
                saveData();
            }
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
            mIsBackDown = true;
            mSpeechUtil.cancel();
            mStartDownTimerIsFinish = false;
            // Writing 0x00 to the order characteristic is sent on exit, before the service is
            // unbound (none before the service connected).
            if (mBluetoothService != null) {
                mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, 0x00);
            }
            mStartDownTimer.cancel();
            mReconnectDownTimer.cancel();
            LoadingDialog.dismiss(mContext);
            unbindService(mServiceConnection);
            // The updated entity is sent in an app-wide broadcast, not through the local broadcast
            // manager used for Bluetooth events.
            Intent intent = new Intent("dataChanged_plan");
            intent.putExtra("extra_action_entity", mActionEntity);
            sendBroadcast(intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed so no dialog window outlives the activity.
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
        // Drops pending posts, such as the delayed countdown start and the 10 s auto-restart, so
        // they cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
