/*
 * Runs repeated rounds of an angle exercise against a Bluetooth sensor. The activity binds
 * BluetoothService, writes the action's order to the device and plays a spoken countdown. It then
 * turns each notified reading into an angle shown on a dial, in text and on a scrolling line
 * chart. Readings flow from mGattUpdateReceiver through getFinalTraceValue, clamping and the voice
 * prompts into addData until mChartCounter drops below zero; dealData then scores mValueList,
 * saves and uploads on a background thread, and offers a new round through resetData. The flag
 * mStartDownTimerIsFinish decides whether readings are accepted, and the countdown, reconnect,
 * finish button and dialogs set or clear it. A disconnect starts reconnectDevice and a
 * twenty-second reconnect timer, while onBackPressed and onDestroy release the receiver, binding
 * and timers, with mIsBackDown deciding which of the two does it.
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
import android.view.animation.Animation.AnimationListener;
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
import com.github.mikephil.charting.components.LimitLine.LimitLabelPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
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
import com.sytenia.bonedict.patient.utils.PromptDialog.ConfirmCallBack;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.SpeechUtil;

import java.util.ArrayList;
import java.util.List;

@InjectLayer(R.layout.activity_trace_angle)
public class ShortTraceAngelActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Turns the action's wait and chart times into sample counts; for example a chart time of 10
	 * becomes 40 samples to draw.
	 */
	private static final int RATE_DATA = 4;
	/**
	 * Divisor applied to each raw two-byte reading before it is mapped to an angle.
	 */
	private static final int RATE_CONVERT = 100;
	/**
	 * Duration passed to LoadingDialog when it shows the reconnect result messages.
	 */
	private static final int TIME_SHOW_DIALOG_LOADING = 2;
	private static final int INTERVAL_PROMPT_VOICE = 5;
	/**
	 * Length in milliseconds of the reconnect timer, also the base from which the elapsed seconds
	 * it shows are worked out.
	 */
	private static final int TIME_WAIT_RECONNECT = 20000;
	private static final String TAG = "TraceAngelActivity";
	/**
	 * 0 before charting starts, 1 once the chart threshold is reached, 2 after the round ends;
	 * only 0 lets the pre-chart prompts run.
	 */
	private int mExerciseFlag = 0;
	/**
	 * 0 while a round runs and 1 after the finish button has shown a score; a reconnect only
	 * resumes taking data while it is 0.
	 */
	private int mBtnState = 0;
	private int mScore = 0;
	@InjectView(R.id.monitoring_lineChart)
	private LineChart mChart;

	private ArrayList<String> xVals;
	LineDataSet valueSet;
	LineDataSet bgSet;
	private LineData data;
	/**
	 * Lower clamp for every reading and the minimum of the left axis.
	 */
	private int minValue = 0;

	private BluetoothService mBluetoothService;

	private ActionEntity mActionEntity;

	private int mTargetValue;
	/**
	 * Threshold from getStarTraceValue at which charting starts for every type except 19.
	 */
	private int mDrawChartValue;
	/**
	 * Upper clamp for readings, top of the left axis, height of the background line and
	 * denominator of the dial percentage.
	 */
	private float maxValue;
	private String currentValueString;
	private String targetValueString;
	private String mUUIDKey;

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
	@InjectView(R.id.tv_currentAngle)
	private TextView mTv_currentAngle;
	@InjectView(R.id.tv_targetAngle)
	private TextView mTv_targetAngle;
	@InjectView(R.id.tv_unitScore)
	private TextView mTv_unitScore;
	@InjectView(R.id.bt_exercise_finish)
	private Button mBt_exerciseFinish;
	@InjectView(R.id.bt_video_watch)
	private Button mBt_watchVideo;
	@InjectView(R.id.monitoring_dialChartView)
	private DialChartView mDialChartView;

	@InjectView(R.id.tv_dowTimer)
	private TextView mTv_downTimerView;
	@InjectView(R.id.ll_downTimer)
	private RelativeLayout mLl_downTimerView;
	private CountDownTimer mStartDownTimer;
	/**
	 * Samples still to draw in this round; it counts down from mTotalTimes to -1, and the chart x
	 * index is mTotalTimes minus this value.
	 */
	private int mChartCounter;
	/**
	 * Counts every accepted sample since the round began; every twentieth one, up to mWaitTimes,
	 * triggers a pre-chart prompt.
	 */
	private int mSpeechCounter;
	private SpeechUtil mSpeechUtil;
	private int mWaitTimes;
	private int mTotalTimes;
	/**
	 * Largest charted value of the round, set back to 0 by resetData.
	 */
	private int mExerciseMaxValue;
	/**
	 * Gate for incoming readings: data is processed only while this is true.
	 */
	private boolean mStartDownTimerIsFinish;
	private AlphaAnimation mAlphaAnimation;
	private AnimationSet mAnimationSet;

	private PromptDialog mDialog;

	/**
	 * True while the reconnect timer runs, so repeated disconnects reconnect again without
	 * restarting the timer or the prompt.
	 */
	private boolean mReconnectIsShowing = false;

	private DbUtils mDbUtils;
	private int mExerciseCount;
	/** 运动的名称 */
	private String mActionName;
	private String mTeamId = "";
	/** 点击返回按钮是否按下  */
	private boolean mIsBackDown = false;

	/**
	 * Charted values of the current round, handed to getFinalScore and cleared by resetData.
	 */
	private ArrayList<Integer> mValueList;
	/**是否第一次重连接*/
	private boolean mIsFirstReconnect = true;
	/**
	 * One-shot flags so the reach and near prompts are spoken at most once per round.
	 */
	private boolean mIsFirstReachTarget;
	private boolean mIsFirstCloseToTarget;
	private boolean mIsReachChartValue;
	/**
	 * Counter value at which the target was first reached; 0 means not reached yet.
	 */
	private int mReachTargetTime;
	/** 是否需要更新运动的分数 */
	private boolean mIsNeedSaveLocal;
	/**
	 * Bound to the main looper for delayed work; onDestroy removes anything still pending.
	 */
	private Handler mHandler;

	@InjectInit
	private void initData() {
		// Reads the team id and builds the per-round state, speech, timers, animations and
		// entity-derived limits, then starts Bluetooth and the chart.
		mTeamId = SPUtils.getString("sp_key_id_team_doctor");
		mValueList = new ArrayList<Integer>();
		mIsFirstReachTarget = true;
		mIsFirstCloseToTarget = true;
		mSpeechUtil = new SpeechUtil(this);
		mDbUtils = App.appDbUtils;
		mHandler = new Handler(getMainLooper());
		// Runs 6500 ms with a tick each second.
		mStartDownTimer = new CountDownTimer(6500, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// s is the whole number of seconds left. While s is above 1 the number shown is s
				// - 1, so the first tick near 6500 ms shows 5. Once s reaches 1 the start text,
				// the spoken cue and the fade-out run instead.
				int s = (int) (millisUntilFinished / 1000);
				mTv_downTimerView.startAnimation(mAnimationSet);
				if (s > 1) {
					mTv_downTimerView.setTextSize(300);
					mTv_downTimerView.setText((s - 1) + "");
				} else {
					mSpeechUtil.speak("\u5f00\u59cb");
					mTv_downTimerView.setTextSize(120);
					mTv_downTimerView.setText(getString(R.string.start));
					mLl_downTimerView.startAnimation(mAlphaAnimation);
				}
			}

			@Override
			public void onFinish() {
				// Only now does the receiver start processing readings.
				mStartDownTimerIsFinish = true;
			}
		};
		mAnimationSet = (AnimationSet) AnimationUtils.loadAnimation(this,
				R.anim.animation_zoom);
		// Keeps the zoom's end state between ticks instead of snapping back.
		mAnimationSet.setFillAfter(true);
		mAlphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this,
				R.anim.animation_alpha);
		mAlphaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the countdown overlay once its fade-out completes.
				mLl_downTimerView.setVisibility(View.GONE);
			}
		});
		if (getIntent() != null) {
			mActionEntity = (ActionEntity) getIntent().getSerializableExtra(
					"extra_action_entity");
			mActionName = mActionEntity.name;
			// The round number spoken in the countdown is one past the count already finished.
			mExerciseCount = mActionEntity.finishedCount + 1;
			setmTitleText(mActionName);
		}
		// For example a wait time of 15 gives 60 samples, so pre-chart prompts fall on samples 20
		// and 40 and the one at sample 60 ends the round.
		mWaitTimes = mActionEntity.getTimeForWait() * RATE_DATA;
		mTotalTimes = mActionEntity.getTimeForDrawChart() * RATE_DATA;
		mChartCounter = mTotalTimes;
		mTargetValue = mActionEntity.getTargetValue();
		currentValueString = getString(R.string.currentAngle);
		targetValueString = getString(R.string.targetAngle);
		mUUIDKey = SampleGattAttributes.UUID_KEY_DATA_ANGLE;
		mDrawChartValue = mActionEntity.getStarTraceValue();
		// With a target of 60 the axis spans 0 to 120, so a reading at the target fills the dial
		// to 60/120 = 0.5; type 19 instead uses 180 with a scale label of 90.
		maxValue = mTargetValue * 2;
		mTv_targetScale.setText("" + mTargetValue);
		if (mActionEntity.type == 19) {
			maxValue = 180;
			mTv_targetScale.setText("90");
		}
		mBt_exerciseFinish.setOnClickListener(this);
		mBt_watchVideo.setOnClickListener(this);
		mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
		mTv_currentAngleText.setText(currentValueString);
		initBluetooth();
		initLineChart();
	}

	/**
	 * 初始化图表
	 */
	private void initLineChart() {
		// initAxis has to run first because it builds xVals, which the LineData below needs
		// together with the two sets from initLineSet.
		initAxis();
		initLineSet();
		mChart.setTouchEnabled(false);// 是否可以触摸
		mChart.setDrawGridBackground(false);
		mChart.setPinchZoom(true);// 如果禁用,分别在x轴和y轴缩放
		mChart.setBackgroundColor(Color.WHITE);
		mChart.getLegend().setEnabled(false);
		mChart.setDescription("");// 描述
		mChart.setNoDataText("");// 没有数据时显示的文字

		// 改变数据
		data = new LineData(xVals, sets);
		mChart.setData(data);

		mChart.setTouchEnabled(true); // 设置是否可以触摸
		mChart.setDragEnabled(false);// 是否可以拖拽
		mChart.setPinchZoom(false);// 如果禁用,分别在x轴和y轴缩放
		mChart.setScaleEnabled(false);
		mChart.setExtraLeftOffset(getResources().getInteger(
				R.integer.calendar_chart_offset_extra_left));
		mChart.setExtraRightOffset(getResources().getInteger(
				R.integer.calendar_chart_offset_extra_right));
		// Keeps the same 40-unit window that addData scrolls as points arrive.
		mChart.setVisibleXRangeMaximum(40);// 最大的显示范围
		mChart.moveViewToX(-mTotalTimes);
	}

	/**
	 * 初始化坐标轴
	 */
	private void initAxis() {
		int xAxisTextSize = getResources().getInteger(
				R.integer.trace_chart_label_font_size);
		int yAxisTextSize = getResources().getInteger(
				R.integer.calendar_chart_label_font_size);
		// Label font loaded from the app assets for both axes.
		Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		// x,y坐标轴
		XAxis xAxis = mChart.getXAxis();
		xAxis.setTypeface(tf);
		xAxis.setTextSize(xAxisTextSize);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawLabels(true);
		xAxis.setPosition(XAxisPosition.BOTTOM);
		// Draws every fourth x label.
		xAxis.setLabelsToSkip(3);
		xAxis.setLabelContinuousEnable(true);
		xAxis.setTextColor(Color.GRAY);
		// Horizontal line at the target on the left axis, labelled with a fixed caption.
		LimitLine targetLimitLine = new LimitLine(mTargetValue, "\u76ee\u6807\u503c");
		targetLimitLine.setLabelPosition(LimitLabelPosition.POS_LEFT);
		targetLimitLine
				.setLineColor(getResources().getColor(R.color.color_green));
		targetLimitLine.setTextColor(getResources().getColor(R.color.color_green));
		targetLimitLine.setTextSize(yAxisTextSize);
		targetLimitLine.setLineWidth(1);
		// Thin line at maxValue, drawn in the axis colour, marks the top of the range.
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
		xVals = new ArrayList<String>();
		// Builds mTotalTimes + 1 labels, 0 through mTotalTimes, which match every x index addData
		// can receive.
		for (int i = 0; i <= mTotalTimes; i++) {
			xVals.add(i + "");// X轴坐标文字
		}
	}

	/** 绘图的list集合 */
	List<LineDataSet> sets = new ArrayList<LineDataSet>();

	/**
	 * 初始化数据线 (画线)
	 */
	private void initLineSet() {
		// 角度线
		valueSet = new LineDataSet(null, "DataSet 1");
		valueSet.setAxisDependency(AxisDependency.LEFT);
		// Both lines are transparent, so only their fills show.
		valueSet.setColor(Color.TRANSPARENT);
		valueSet.setFillAlpha(65);// 填充颜色的透明度(0~255)
		valueSet.setFillColor(getResources()
				.getColor(R.color.color_chart_value));
		valueSet.setDrawCircles(false);// 是否画圆点
		valueSet.setDrawFilled(true);// 是否填充
		valueSet.setDrawValues(false);

		// 背景线
		bgSet = new LineDataSet(null, "DataSet 1");
		bgSet.setAxisDependency(AxisDependency.LEFT);
		bgSet.setColor(Color.TRANSPARENT);
		bgSet.setLineWidth(2.0f);
		bgSet.setFillAlpha(65);// 填充颜色的透明度(0~255)
		// bgSet is filled up to maxValue at each index, forming a band behind the value fill.
		bgSet.setFillColor(getResources().getColor(R.color.color_chart_bg));
		bgSet.setDrawCircles(false);// 是否画圆点
		bgSet.setDrawFilled(true);// 是否填充
		bgSet.setDrawValues(false);

		// Adding bgSet first also makes it draw underneath the value set.
		sets.add(bgSet);
		sets.add(valueSet);
	}

	/**
	 * 曲线图添加数据
	 * 
	 * @param value
	 * @param index
	 */
	private void addData(int value, int index) {
		// Appends one point to each set at the same x index, with the background at maxValue and
		// the value at the reading.
		LineData data = mChart.getData();
		if (data != null) {
			sets = data.getDataSets();
			if (sets == null || sets.size() == 0) {
				// Adds both sets back to the list just taken from the chart data, so the reads by
				// index below find them.
				initLineSet();
			}
			bgSet = sets.get(0);
			valueSet = sets.get(1);
			bgSet.addEntry(new Entry(maxValue, index));
			valueSet.addEntry(new Entry(value, index));
		}
		// Dragging is allowed only once more than 40 points exist, enough to leave the window.
		if (index > 40) {
			mChart.setDragEnabled(true);// 是否可以拖拽
		}
		mChart.setVisibleXRangeMaximum(40);
		// Keeps the newest point at the right edge; index 55, for example, shows x 15 to 55.
		mChart.moveViewToX(index - 40);
		mChart.notifyDataSetChanged();
	}

	/**
	 * 初始化蓝牙
	 */
	private void initBluetooth() {
		// Gatt events arrive through the app-wide local broadcast manager; binding creates the
		// service if needed and reports back through mServiceConnection.
		App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver,
				BluetoothUtils.makeGattUpdateIntentFilter());
		Intent gattServiceIntent = new Intent(mContext, BluetoothService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 向蓝牙设备写入主命令
	 */
	private void writeOrderToDevice() {
		// Needs a bound service. It enables notifications on the angle characteristic before
		// sending the action order, so readings start arriving through ACTION_DATA_AVAILABLE.
		mBluetoothService.setCharacteristicNotification(mUUIDKey, true);
		mBluetoothService.asyncWriteCharacteristic(
				SampleGattAttributes.UUID_KEY_DATA_WRITE,
				mActionEntity.getActionOrder());
		Log.e(TAG, "orderValue:  " + mActionEntity.getActionOrder());

		// Only the first connection shows the countdown. After a reconnect, data is accepted
		// straight away and the round in progress continues (none once the score is shown or the
		// round has ended).
		if (mIsFirstReconnect) {
			startDownTimer();
		}else{
			// 不是第一次重连接，不显示下落的倒计时的按钮
			mStartDownTimerIsFinish = mBtnState == 0 && mChartCounter >= 0;
		}
	}

	/**
	 * 动作开始前的倒计时
	 */
	private void startDownTimer() {
		// While a loading message is on screen, such as the reconnect result, the countdown waits
		// 2000 ms so it is not hidden behind it.
		if(LoadingDialog.static_isShowing){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLl_downTimerView.setVisibility(View.VISIBLE);
					// The spoken line joins the action name and round number with fixed words.
					String speechString = mActionName + "\u7b2c" + mExerciseCount + "\u6b21\u7ec3\u4e60";
					mSpeechUtil.speak(speechString);
					mStartDownTimer.start();
				}
			}, 2000);
		}else{
			mLl_downTimerView.setVisibility(View.VISIBLE);
			String speechString = mActionName + "\u7b2c" + mExerciseCount + "\u6b21\u7ec3\u4e60";
			mSpeechUtil.speak(speechString);
			mStartDownTimer.start();
		}
	}

	/**
	 * 开始绘图前的语音提示
	 * 
	 * @param data
	 *            当前的角度值
	 * @param interval
	 */
	private void speechBeforeChartPromptForAngle(int data, int interval) {
		// Receives the sample count divided by 20, so each step is twenty samples.
		Log.e(TAG, "interval:  " + interval);
		/** 跳过第一次的语音播报 */
		if (interval == 0) {
			return;
		}
		// Integer division: with mWaitTimes of 50 this is 2, so the round is called off at sample
		// 40 if charting has not started.
		if (interval == mWaitTimes / 20) {
			showStopExerciseDialog();
			return;
		} 
		// For type 19 a low reading counts as close, within 10 above the target; for other types,
		// any reading above the chart threshold.
		if(mActionEntity.type == 19){
			if (data < (mTargetValue+10)) {
				mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
				return;
			}
		} else if (data > mDrawChartValue) {
			mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
			return;
		}
		// With nothing close, two encouragement prompts alternate by the parity of the step.
		if (interval % 2 == 0) {
			mSpeechUtil.speak("\u8fd8\u6ca1\u6709\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
		} else {
			mSpeechUtil.speak("\u52a0\u6cb9");
		}
	}

	/**
	 * 图表绘制过程中的语音提示
	 * @param data
	 * @param interval
	 */
	private void speechAfterChartPromptForAngle(int data, int interval) {
		// Called while charting, with the remaining counter divided by 20, so the steps count down
		// and step 0 is the final one.
		Log.e(TAG, "interval:  " + interval);
		/** 跳过第一次的语音播报 */
		if (interval == 0) {
			return;
		}
		if(mActionEntity.type == 19){
			/**
			 * 背伸运动
			 */
			if (data <= mTargetValue) {
				mSpeechUtil.speak("\u5f88\u597d\uff0c\u8bf7\u4fdd\u6301\uff01");
				return;
			}
			if (data <= (mTargetValue+10)) {
				mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
				return;
			}
		} else if (data >= mTargetValue) {
			mSpeechUtil.speak("\u5f88\u597d\uff0c\u8bf7\u4fdd\u6301\uff01");
			return;
		} else if (data >= mDrawChartValue) {
			mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
			return;
		}
		if (interval % 2 == 0) {
			mSpeechUtil.speak("\u8fd8\u6ca1\u6709\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9\uff01");
		} else {
			mSpeechUtil.speak("\u52a0\u6cb9");
		}
	}

	/**
	 * 等待超时未达到目标，提示本次练习结束
	 */
	private void showStopExerciseDialog() {
		// Stops taking readings before the dialog; confirming starts a fresh round, and cancelling
		// leaves the screen.
		mStartDownTimerIsFinish = false;
		mSpeechUtil.cancel();
		String promptString = "\u6b64\u6b21\u7ec3\u4e60\u5df2\u7ed3\u675f\uff0c\u6ca1\u6709\u8fbe\u5230\u76ee\u6807\uff0c\u8bf7\u52a0\u5f3a\u7ec3\u4e60\uff01";
		mSpeechUtil.speak(promptString);
		mDialog = new PromptDialog(mContext, "\u63d0\u793a", promptString, "\u7ee7\u7eed\u7ec3\u4e60",
				"\u8fd4\u56de", false, new ConfirmCallBack() {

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
	 * 重连接设备
	 * @param isFirst 是否是第一次链接
	 */
	private void reconnectDevice(boolean isFirst) {
		// Stored so the write after rediscovery knows whether to replay the countdown.
		mIsFirstReconnect = isFirst;
		mStartDownTimer.cancel();
		mLl_downTimerView.setVisibility(View.GONE);
		// Readings stay refused and success is unknown until services are discovered again.
		mStartDownTimerIsFinish = false;
		isReconnectSuccess = false;
		mBluetoothService.connect();
		// connect is retried on every call, but the prompt and timer start only when none is
		// running.
		if (!mReconnectIsShowing) {
			mReconnectIsShowing = true;
			mSpeechUtil.speak("\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\u8bbe\u5907\uff0c\u8bf7\u7a0d\u5019\u3002");
			mReconnectDownTimer.start();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Makes repeated calls, for example from a dialog's cancel button, do nothing after the
		// first.
		if(!mIsBackDown){
		App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
		mIsBackDown = true;
		mSpeechUtil.cancel();
		mStartDownTimerIsFinish = false;
		// Writes a zero byte to the same characteristic the action order was written to (none
		// before the service connected).
		if (mBluetoothService != null)
			mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, 0x00);
		mStartDownTimer.cancel();
		mReconnectDownTimer.cancel();
		LoadingDialog.dismiss(mContext);
		unbindService(mServiceConnection);
		// Tells listeners the plan changed and carries the entity, which saveData may have
		// updated.
		Intent refreshData = new Intent("dataChanged_plan");
		refreshData.putExtra("extra_action_entity", mActionEntity);
		sendBroadcast(refreshData);
		super.onBackPressed();
		}
	}

	private void dealData() {
		// Scores the collected values, saves on a worker thread, then shows and speaks the score
		// with the option to continue or leave.
		mChart.moveViewToX(-mTotalTimes);// 移到初始位置
		mScore = mActionEntity.getFinalScore(mValueList);
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveData();
			}
		}).start();
		String promptString = "\u60a8\u672c\u6b21\u7ec3\u4e60\uff0c\u5f97\u5206\u4e3a\n" + mScore + "\u5206\uff0c\u5373\u5c06\u5f00\u59cb\u4e0b\u6b21\u7ec3\u4e60\uff01";
		mSpeechUtil.cancel();
		mSpeechUtil.speak(promptString);
		
		mDialog = new PromptDialog(this, "\u63d0\u793a", promptString, "\u7ee7\u7eed\u7ec3\u4e60", "\u8fd4\u56de",
				false, new ConfirmCallBack() {
			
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
		// If nobody answers within 10000 ms, the next round starts by itself and the dialog
		// closes.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mDialog != null && mDialog.isShowing()){
					resetData();
					mDialog.dismiss();
				}
			}
		}, 10000);
	}

	/**
	 * 存储练习的值
	 */
	private void saveData() {
		// Runs on the worker thread started by dealData and does nothing for a user who is not
		// signed in.
		if (AuthManager.getInstance().isAuthenticated()) {
			// The date is formatted down to the hour; the first ten characters, the year-month-day
			// part, are what is sent and stored.
			final String date = DateUtils.getFormatDate("yyyy-MM-dd HH",
					System.currentTimeMillis());
			final int value = mScore;
			final String user_id = AuthManager.getInstance().getAccessToken().getUserId();
			// The entity keeps its best score, and finishedCount rises only up to targetCount
			// before the row is updated in the local database.
			if (mActionEntity.value < value) {
				mActionEntity.value = value;
				mIsNeedSaveLocal = true;
			}
			if (mActionEntity.finishedCount < mActionEntity.targetCount) {
				mActionEntity.finishedCount++;
			}
			mDbUtils.update(mActionEntity);
			
			// The leg setting is read under a key specific to the user.
			final String leg = SPUtils.getString("sp_key_flag_plan_leg" + user_id);
			Log.e(TAG, "optRecord   value: " + value + "  score: " + mScore +"  leg  "+leg +"   teamId:  "+mTeamId);
			
			// Uploads the action id, the day, the score as both value and score, the constant 2,
			// the leg and the team id.
			RecoveryManager.getInstance().requestOptRecord(mActionEntity.gid, date.substring(0, 10), value, mScore, 2,leg,mTeamId,
					new HttpCallBack() {
						@Override
						public void success(ServiceResult result) {
							Log.e(TAG, "data uploading success");
						}

						@Override
						public void failure(ServiceError error) {
							Log.e(TAG, "data uploading failed: " + error.getMessage());
							// Only a new best score is stored locally on failure, and only once
							// per upload, with value: the next round clears mScore.
							if (mIsNeedSaveLocal) {
								saveExerciseValueToDB(user_id, mTeamId, leg,mActionEntity.gid,
										date.substring(0, 10), value, value, 2);
								mIsNeedSaveLocal = false;
							}
						}
					});
		}
	}

	/**
	 * 将练习数据保存到本地数据库，已存在则更新
	 * 
	 * @param user_id
	 * @param teamId
	 * @param gid
	 * @param date
	 * @param quantity
	 * @param score
	 * @param type
	 */
	private void saveExerciseValueToDB(final String user_id, final String teamId,
			final String leg,final String gid, final String date,
			final int quantity, final int score, final int type) {
		// Runs on its own thread. It inserts a new row or updates the one already stored, matched
		// by the id that ExerciseValueTable sets.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.e(TAG, "saveExerciseValueToDB run......................");
				ExerciseValueTable table = new ExerciseValueTable(user_id,
						teamId,leg, gid, date, quantity, score, type);
				// Inserts when no row of this id is found, otherwise updates it.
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
	 * 显示评分
	 * 
	 * @param score
	 */
	private void showScore(int score) {
		// Reuses the current-angle view to show the score and hides the angle units and target
		// labels.
		mTv_unit1.setVisibility(View.GONE);
		mTv_unit2.setVisibility(View.GONE);
		mTv_unit3.setVisibility(View.GONE);
		mTv_currentAngleText.setText(getString(R.string.grade));
		mTv_targetAngle.setVisibility(View.GONE);
		mTv_targetScale.setVisibility(View.INVISIBLE);
		mTv_currentAngle.setText("" + score);
		mTv_unitScore.setVisibility(View.VISIBLE);
		mTv_unitScore.setText(getString(R.string.unitScore));
	}

	/**
	 * 显示当前角度值
	 * 
	 * @param data
	 *            当前角度
	 */
	private void showCurrentData(int data) {
		// Undoes showScore on every sample and puts the angle views and their values back.
		mTv_unit1.setVisibility(View.VISIBLE);
		mTv_unit2.setVisibility(View.VISIBLE);
		mTv_unit3.setVisibility(View.VISIBLE);
		mTv_targetScale.setVisibility(View.VISIBLE);
		mTv_targetScale.setText("" + mTargetValue);
		if (mActionEntity.type == 19) {
			mTv_targetScale.setText("90");
		}
		mTv_targetAngle.setVisibility(View.VISIBLE);
		mTv_unitScore.setVisibility(View.GONE);
		mTv_currentAngleText.setText(currentValueString);
		mTv_targetAngle.setText(String.format(targetValueString, mTargetValue));
		mTv_currentAngle.setText("" + data);
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connect and write events are only logged; disconnect, discovery and data events
			// drive the screen.
			final String action = intent.getAction();
			if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.e(TAG, "Statues: connected");

			} else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.e(TAG, "Statues: disconnect");
				// false means the countdown is not replayed after rediscovery, and the round in
				// progress resumes instead.
				reconnectDevice(false);
			} else if (BluetoothService.ACTION_GATT_SUCCESS_WRITE.equals(action)) {
				final int order = intent.getIntExtra(
						BluetoothService.EXTRA_ORDER, -1);
				Log.e(TAG, "BluetoothService.ACTION_GATT_SUCCESS_WRITE------ order.........................." + order);
			} else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				Log.e(TAG, "Statues: discovered");
				// Stops the reconnect timer, shows and speaks the success message, then sends the
				// action order again.
				isReconnectSuccess = true;
				if (mReconnectIsShowing) {
					mReconnectDownTimer.cancel();
					mReconnectIsShowing = false;
				}
				String reconnectString = getString(R.string.reconnect_device_success);
				LoadingDialog.showInViewWithoutIndicator(mContext, reconnectString, TIME_SHOW_DIALOG_LOADING);
				mLl_downTimerView.setVisibility(View.GONE);
				mSpeechUtil.speak(reconnectString);
				writeOrderToDevice();
			} else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
				/** 处理接收到的数据 */
				if (mStartDownTimerIsFinish) {
					byte[] result = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
					// The raw two-byte reading is integer-divided by RATE_CONVERT, so the fraction
					// is dropped. For example, 4523 becomes 45 before getFinalTraceValue maps it.
					// Every later check uses the mapped value, clamped just below.
					int originalData = BluetoothUtils.bytes2ToInt(result) / RATE_CONVERT;
					int data = mActionEntity.getFinalTraceValue(originalData);
					if (data > maxValue) {
						data = (int)maxValue;
					}
					if (data < minValue) {
						data = minValue;
					}
					Log.e(TAG, "\u6570\u636e\u63a5\u6536\u4e2d.........mChartCounter: " + mChartCounter + ".......originalData:   "
							+ originalData + "........data:    " + data);
					/** 开始绘图前的语音播报 */
					if (mSpeechCounter <= mWaitTimes && mExerciseFlag == 0
							&& mSpeechCounter % 20 == 0) {
						speechBeforeChartPromptForAngle(data, mSpeechCounter / 20);
					}
					// Keeps counting after charting starts as well, which also closes the
					// pre-chart window.
					mSpeechCounter++;
					// Float division: a reading of 45 against a maxValue of 90 sets the dial to
					// 0.5.
					float percent = data / maxValue;
					mDialChartView.setCurrentStatus(percent);
					mDialChartView.invalidate();
					showCurrentData(data);
					// Charting starts the first time the value reaches mDrawChartValue (for type
					// 19, once it drops to the target or below). From then on the round is
					// committed and only resetData clears the flag.
					if(!mIsReachChartValue){
						if(mActionEntity.type == 19){
							if(data <= mTargetValue){
								mIsReachChartValue = true;
								mExerciseFlag = 1;
							}
						}else if(data >= mDrawChartValue){
							mIsReachChartValue = true;
							mExerciseFlag = 1;
						}
					}
					
					// Spoken cues that fire once per round; reaching the target is checked before
					// being within 10 of it.
					if (mActionEntity.type == 19) {
						/**
						 * 背伸运动
						 */
						if(mIsFirstReachTarget && data <= mTargetValue){
							mSpeechUtil.speak("\u8fbe\u5230\u76ee\u6807\uff0c\u8bf7\u4fdd\u6301");
							mIsFirstReachTarget = false;
						}else if(mIsFirstCloseToTarget && data <= mTargetValue + 10){
							mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9");
							mIsFirstCloseToTarget = false;
						}
					}else{
						if(mIsFirstReachTarget && data >= mTargetValue){
							mSpeechUtil.speak("\u8fbe\u5230\u76ee\u6807\uff0c\u8bf7\u4fdd\u6301");
							mIsFirstReachTarget = false;
						}else if(mIsFirstCloseToTarget && data >= mTargetValue - 10){
							mSpeechUtil.speak("\u5373\u5c06\u8fbe\u5230\u76ee\u6807\uff0c\u52a0\u6cb9");
							mIsFirstCloseToTarget = false;
						}
					}
					
					
					if(mIsReachChartValue){
						// Charting phase: every accepted sample is drawn, and the counter moves
						// one step toward the end of the round.
						mExerciseMaxValue = mExerciseMaxValue > data ? mExerciseMaxValue
								: data;
						/** 到达值后的语音播报 */
						if (mChartCounter % 20 == 0) {
							speechAfterChartPromptForAngle(data, mChartCounter / 20);
						}
						// The sample taken when the counter is 0 is drawn but not added to the
						// scored list.
						if(mChartCounter > 0){
							//跳过第一个数据
							mValueList.add(data);
						}
						
						// Records the counter when the value first reaches the target (type 19:
						// at or below it). The prompt is only spoken if more than
						// 12 samples remain, so it does not cut into the end of the round.
						if((mActionEntity.type == 19 ? data <= mTargetValue : data >= mTargetValue) && mReachTargetTime == 0){
							mReachTargetTime = mChartCounter;
							if(mReachTargetTime - 12 > 0){
								mSpeechUtil.cancel();
								mSpeechUtil.speak("\u8fbe\u5230\u76ee\u6807\uff0c\u8bf7\u4fdd\u6301");
							}
						}
						
						// The x index climbs from 0 while the counter falls; with mTotalTimes of
						// 40 the points land on x 0 through 40.
						addData(data, mTotalTimes - mChartCounter);
						mChartCounter--;
						// At -1 the round is over: readings stop, the flag becomes 2 and dealData
						// scores it.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_video_watch:
			// 观看视频
			Intent intent = new Intent(mContext, VideoWatchActivity.class);
			intent.putExtra("extra_action_entity",mActionEntity);
			startActivity(intent);
			break;
		case R.id.bt_exercise_finish:
			// The first press stops data and shows the score of the values collected so far. The
			// second starts a new round.
			if (mBtnState == 0) {
				mStartDownTimerIsFinish = false;
				// The score is only displayed here; the list stays as it is until resetData clears
				// it.
				showScore(mActionEntity.getFinalScore(mValueList));
				mBt_exerciseFinish.setText(R.string.continueExercise);
				mBtnState = 1;
			} else {
				Log.e(TAG,"mActivityEntity.targetCount: " + mActionEntity.targetCount+ 
						"  mActivityEntity.finishedCount:  "+ mActionEntity.finishedCount);
				resetData();
			}
			break;
		}
	}

	/**
	 * 重置所有需要的值，可以进行下次练习
	 */
	private void resetData() {
		// Returns every per-round value and flag to its start state and clears the chart, then
		// bumps the round number and replays the countdown.
		mChart.moveViewToX(-mTotalTimes);// 移到初始位置
		mChartCounter = mTotalTimes;
		mExerciseMaxValue = 0;
		mChart.clearValues();
		mChart.setDragEnabled(false);
		mExerciseFlag = 0;
		mScore = 0;
		mBt_exerciseFinish.setText(R.string.finishedExercise);
		mBtnState = 0;
		mSpeechCounter = 0;
		mExerciseCount ++;
		mStartDownTimerIsFinish = false;
		mReachTargetTime = 0;
		mIsReachChartValue = false;
		mIsFirstReachTarget = true;
		mIsFirstCloseToTarget = true;
		mValueList.clear();
		startDownTimer();
	}




	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.e(TAG, "onServiceConnected execute................");
			// If the device is already connected the order is written straight away with the
			// countdown; otherwise the first reconnect is started, which also ends in a countdown.
			mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
			if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
				writeOrderToDevice();
			}else{
				reconnectDevice(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.e(TAG, "onServiceDisConnected execute................");
			// Cleared so onBackPressed skips its final write when the service is gone.
			mBluetoothService = null;
		}
	};
	
	/**
	 * Set false when a reconnect starts and true on discovery; read when the reconnect timer ends.
	 */
	private boolean isReconnectSuccess;
	private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the elapsed seconds after the message; with 15000 ms left the number is 5.
			LoadingDialog.showInView(mContext, getString(R.string.reconnect_device)
					+ (TIME_WAIT_RECONNECT - millisUntilFinished) / 1000, true);
		}

		@Override
		public void onFinish() {
			// Speaks the failure only if discovery never came, otherwise just closes the loading
			// view.
			if(!isReconnectSuccess){
				String promptString = getString(R.string.reconnect_device_failed);
				LoadingDialog.showInViewWithoutIndicator(mContext, promptString, TIME_SHOW_DIALOG_LOADING);
				mSpeechUtil.speak(promptString);
			}else{
				LoadingDialog.dismiss(mContext);
			}
			mReconnectIsShowing = false;
		}
	};

	@Override
	protected void onDestroy() {
		// Closes any open dialog and, unless the back press already did so, unregisters the
		// receiver, unbinds and stops both timers.
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		// Closed other than by back, which lets go of these itself.
		if (!mIsBackDown) {
			App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			mStartDownTimer.cancel();
			mReconnectDownTimer.cancel();
		}
		// Drops pending delayed work such as the automatic next round and the postponed countdown.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
