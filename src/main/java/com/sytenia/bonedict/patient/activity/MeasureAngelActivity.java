/*
 * Runs one guided angle-exercise session: it binds a Bluetooth service, takes angle samples from
 * local broadcasts, and shows each one on a dial, text fields and a filled line chart. When the
 * service connects, a link that is already up leads to getBluetoothData; otherwise reconnectDevice
 * runs first. getBluetoothData enables notifications, sends the action order and starts the spoken
 * countdown. When the countdown ends it sets mStartDownTimerIsFinish, the flag that lets samples
 * through. Charting starts once a sample reaches mDrawChartValue and stops after mTotalTimes + 1
 * points. dealData then saves and uploads the minimum, and resetData starts the next run.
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
public class MeasureAngelActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MeasureAngelActivity";
	/**
	 * Passed as the display length to LoadingDialog.showInViewWithoutIndicator for the reconnect
	 * result messages.
	 */
	private static final int TIME_SHOW_DIALOG_LOADING = 2;
	// 时间换算为数据次数的倍率
	private static final int RATE_DATA = 4;
	/**
	 * Divisor for the raw two-byte device value, with integer division: a raw 7550 gives 75 before
	 * the action-specific mapping.
	 */
	private static final int RATE_CONVERT = 100;
	/**
	 * Length of the reconnect window in milliseconds; the loading dialog counts up the elapsed
	 * seconds of it.
	 */
	private static final int TIME_WAIT_RECONNECT = 20 * 1000;
	@InjectView(R.id.monitoring_dialChartView)
	private DialChartView mDialChartView;
	@InjectView(R.id.tv_targetAngle)
	private TextView mTv_targetAngle;
	@InjectView(R.id.tv_currentAngle)
	private TextView mTv_currentAngle;
	@InjectView(R.id.tv_unitAngle1)
	private TextView mTv_unit1;
	@InjectView(R.id.tv_unitAngle2)
	private TextView mTv_unit2;
	@InjectView(R.id.tv_unitAngle3)
	private TextView mTv_unit3;
	@InjectView(R.id.ll_targetAngleValue)
	private View mll_targetAngleValue;
	@InjectView(R.id.tv_unitScore)
	private TextView mTv_unitScore;
	@InjectView(R.id.tv_01)
	private TextView mTv_targetScale;
	@InjectView(R.id.tv_02)
	private TextView mTv_currentAngleText;
	@InjectView(R.id.bt_exercise_finish)
	private Button mBt_exerciseFinish;
	@InjectView(R.id.bt_video_watch)
	private Button mBt_watchVideo;
	@InjectView(R.id.tv_dowTimer)
	private TextView mTv_downTimerView;
	@InjectView(R.id.ll_downTimer)
	private RelativeLayout mLl_downTimerView;
	/**
	 * Zoom animation replayed on the countdown text at every tick; fill-after keeps its end frame.
	 */
	private AnimationSet mAnimationSet;
	/**
	 * Fade for the countdown overlay; its listener hides the overlay when the fade ends.
	 */
	private AlphaAnimation mAlphaAnimation;

	// 提醒语音时间间隔（秒）
	private static final int INTERVAL_PROMPT_VOICE = 5;
	/**
	 * Dialog shown after each run; onDestroy dismisses it if it is still up.
	 */
	private PromptDialog mDialog;
	private SpeechUtil mSpeechUtil;
	@InjectView(R.id.monitoring_lineChart)
	private LineChart mChart;
	/**
	 * Chart data built once from xVals and sets in initLineChart.
	 */
	private LineData data;
	private int mTargetAngle;
	private BluetoothService mBluetoothService;
	private ActionEntity mActionEntity;
	private String mActionName;
	private DbUtils mDbUtils;
	/**
	 * Counts down from mTotalTimes to -1, once per charted sample; the sample's x position is
	 * mTotalTimes - mChartCounter.
	 */
	private int mChartCounter;
	private int mPlanFinishedCount;
	/**
	 * 0 while a run is live, 1 after the finish button switched to showing the minimum; a
	 * reconnect resumes sampling only in state 0.
	 */
	private int mBtnState = 0;
	private int mScore = 0;
	/**
	 * Clamp range for samples and the left axis range; maxAngle also sets the height of the
	 * background band.
	 */
	private int minAngle = 0;
	private float maxAngle = 150f;
	/**
	 * Smallest charted angle of the current run; it starts at the top of the range, 150, so the
	 * first charted sample replaces it.
	 */
	private int mExerciseMinValue = 150;
	private int mWaitTimes;
	/**
	 * Number of chart steps per run: the action's chart time times RATE_DATA, so 10 gives 40 steps
	 * and 41 points (x 0 to 40).
	 */
	private int mTotalTimes;
	/**
	 * Threshold angle: nothing is charted until a sample at or below it arrives.
	 */
	private int mDrawChartValue;

	/**
	 * Gate read by the receiver: samples are ignored unless it is true.
	 */
	private boolean mStartDownTimerIsFinish;
	/**
	 * Latched true by the first sample at or below mDrawChartValue; resetData clears it.
	 */
	private boolean mIsReachChartValue;
	private int mExerciseCount;
	// 本次最小角度优于记录值时为true，上传失败时据此保存到本地数据库
	private boolean mIsNeedSaveLocal;

	/**
	 * True while the 20 s reconnect countdown runs, so repeated disconnects do not restart it.
	 */
	private boolean mReconnectIsShowing = false;
	/**
	 * Set by service discovery and read when the reconnect countdown ends, to choose between the
	 * failure message and dismissal.
	 */
	private boolean isReconnectSuccess;
	/**
	 * True when the connection was missing at bind time, so a countdown follows; false after a
	 * mid-run disconnect, so sampling resumes directly.
	 */
	private boolean mIsFirstReconnect = true;
	private Handler mHandler;
	private ArrayList<String> xVals;
	/**
	 * Index 0 is always the background set and index 1 the value set; addData reads them back by
	 * these positions.
	 */
	List<LineDataSet> sets = new ArrayList<LineDataSet>();
	LineDataSet valueSet;
	LineDataSet bgSet;
	private String mTeamId = "";

	/**
	 * Runs 6.5 s with 1 s ticks. Ticks near 6.5, 5.5, 4.5, 3.5 and 2.5 s left show 5, 4, 3, 2 and
	 * 1, and the tick near 1.5 s shows the start text. The last half second has no tick.
	 */
	private CountDownTimer mStartDownTimer = new CountDownTimer(6 * 1000 + 500, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			int time = (int) (millisUntilFinished / 1000);
			mTv_downTimerView.startAnimation(mAnimationSet);
			// Because time - 1 is shown, time 2 displays "1" and time 1 is the start tick.
			if (time > 1) {
				mTv_downTimerView.setTextSize(300);
				mTv_downTimerView.setText("" + (time - 1));
			} else {
				mSpeechUtil.speak("开始");
				mTv_downTimerView.setTextSize(120);
				mTv_downTimerView.setText(getString(R.string.start));
				// The fade's listener hides the whole overlay when it ends.
				mLl_downTimerView.startAnimation(mAlphaAnimation);
			}
		}

		@Override
		public void onFinish() {
			// From here on, incoming samples are processed.
			mStartDownTimerIsFinish = true;
		}
	};

	private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Elapsed seconds: with 15000 ms left this shows 5.
			LoadingDialog.showInView(MeasureAngelActivity.this, getString(R.string.reconnect_device)
					+ (TIME_WAIT_RECONNECT - millisUntilFinished) / 1000, true);
		}

		@Override
		public void onFinish() {
			// 重连失败提示
			if (!isReconnectSuccess) {
				String failedString = getString(R.string.reconnect_device_failed);
				LoadingDialog.showInViewWithoutIndicator(MeasureAngelActivity.this, failedString,
						TIME_SHOW_DIALOG_LOADING);

				mSpeechUtil.speak(failedString);
			} else {// 重连成功，将加载框移除
				LoadingDialog.dismiss(MeasureAngelActivity.this);
			}
			// Cleared here so a later disconnect can start a new reconnect countdown.
			mReconnectIsShowing = false;
		}
	};

	/**
	 * Code to manager Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.e(TAG, "onServiceConnected execute................");
			// The service is local, so the binder gives direct access to the BluetoothService
			// instance that later calls use.
			mBluetoothService = ((BluetoothService.LocalBinder) service).getService();

			// A global flag set elsewhere decides between starting at once and reconnecting with a
			// first-time countdown.
			if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED)
				getBluetoothData();
			else
				reconnectDevice(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.e(TAG, "onServiceDisConnected execute................");
			mBluetoothService = null;
		}
	};

	/**
	 * Handles various events fired by the Service. ACTION_GATT_CONNECTED: connected to a GATT server. ACTION_GATT_DISCONNECTED: disconnected from
	 * a GATT server. ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services. ACTION_DATA_AVAILABLE: received data from the device. This can be
	 * a result of read or notification operations.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.e(TAG, "Statues: " + "connected");
			} else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.e(TAG, "Statues: " + "disconnect");

				// Passing false makes getBluetoothData resume sampling without a new countdown
				// once services are rediscovered.
				reconnectDevice(false);
			} else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				Log.e(TAG, "Statues: " + "discovered");
				// 显示重连成功
				isReconnectSuccess = true;
				// A successful discovery ends the reconnect window early, so its failure branch
				// never runs.
				if (mReconnectIsShowing) {
					// 停止倒计时
					mReconnectDownTimer.cancel();
					// 删除重连信息框
					mReconnectIsShowing = false;
				}

				String connectSuccessString = getString(R.string.reconnect_device_success);
				LoadingDialog.showInViewWithoutIndicator(mContext, connectSuccessString, TIME_SHOW_DIALOG_LOADING);

				mSpeechUtil.speak(connectSuccessString);
				// Notifications and the action order are sent again after each reconnect, since
				// the link was re-established.
				getBluetoothData();
			} else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {

				// Samples are dropped during the countdown, during a reconnect, after a run has
				// ended, and while the minimum is shown.
				if (mStartDownTimerIsFinish) {
					byte[] result = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
					int originalData = BluetoothUtils.bytes2ToInt(result) / RATE_CONVERT;
					// The action entity maps the converted reading to the angle used here; it is
					// then clamped to 0 to 150.
					int data = mActionEntity.getFinalTraceValue(originalData);

					if (data > maxAngle)
						data = (int) maxAngle;
					if (data < minAngle) {
						data = minAngle;
					}
					// Speaks feedback every 20 charted samples. Before charting starts the counter
					// equals mTotalTimes, and at 0 the run is ending, so neither speaks.
					if (mChartCounter != mTotalTimes && mChartCounter != 0 && mChartCounter % 20 == 0) {
						// An angle above target asks the user to straighten the leg more; at or
						// below target the user is told to hold.
						if (data > mTargetAngle) {
							mSpeechUtil.speak("请尽量将腿伸直！");
						} else {
							mSpeechUtil.speak("很好，请保持！");
						}
					}
					// 当前角度占最大角度的比例
					// Dial position as a fraction of the maximum: 75 / 150 = 0.5.
					float percent = data / maxAngle;
					// The dial takes a fraction from 0 to 1, which clamping guarantees.
					mDialChartView.setCurrentStatus(percent);
					mDialChartView.invalidate();
					showCurrentData(data);

					// Once latched, every following sample is charted even if it rises back above
					// the threshold.
					if (!mIsReachChartValue && data <= mDrawChartValue) {
						mIsReachChartValue = true;
					}
					if (mIsReachChartValue) {
						mExerciseMinValue = mExerciseMinValue < data ? mExerciseMinValue : data;
						// With mTotalTimes 40, the first charted sample goes to x 0 and the one at
						// counter 0 goes to x 40, matching the labels built in initAxis.
						addData(data, mTotalTimes - mChartCounter);
						mChartCounter--;
						// The gate is closed before dealData, so samples arriving while the result
						// dialog is up are ignored.
						if (mChartCounter < 0) {
							mStartDownTimerIsFinish = false;
							dealData();
						}
					}
				}
			}
		}

	};
	/**
	 * Makes the back teardown run once and tells onDestroy that the receiver, binding and timers
	 * were already released.
	 */
	private boolean mIsBackDown = false;

	/**
	 * Order matters here: the action entity must be read before the target and run lengths, and
	 * mTotalTimes must be set before initLineChart builds the x labels.
	 */
	@InjectInit
	private void initData() {
		mTeamId = SPUtils.getString("sp_key_id_team_doctor");
		// The separate target-value row stays hidden; the target is shown in mTv_targetAngle
		// instead.
		mll_targetAngleValue.setVisibility(View.GONE);
		mSpeechUtil = new SpeechUtil(this);
		mDbUtils = App.appDbUtils;
		// Main-looper handler for the delayed countdown start and the dialog's automatic close.
		mHandler = new Handler(getMainLooper());
		mAnimationSet = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.animation_zoom);
		mAnimationSet.setFillAfter(true);
		mAlphaAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.animation_alpha);
		mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLl_downTimerView.setVisibility(View.GONE);
			}
		});
		if (getIntent() != null) {
			mActionEntity = (ActionEntity) getIntent().getSerializableExtra("extra_action_entity");

			// -1 marks "no recorded value". 150 is the top of the angle range, so saveData's
			// "smaller is better" check accepts any first result.
			if (mActionEntity.value == -1) {
				mActionEntity.value = 150;
			}
			// 屏幕顶部标题显示
			mActionName = mActionEntity.name;
			// 练习计数
			mExerciseCount = mActionEntity.finishedCount + 1;

			setmTitleText(mActionName);
		}

		mTargetAngle = mActionEntity.getTargetValue();
		mWaitTimes = mActionEntity.getTimeForWait() * RATE_DATA;
		// Example: a chart time of 10 gives 40 steps, so the counter runs from 40 down to -1.
		mTotalTimes = mActionEntity.getTimeForDrawChart() * RATE_DATA;
		mChartCounter = mTotalTimes;
		mDrawChartValue = mActionEntity.getStarTraceValue();
		String targetAngleString = String.format(getString(R.string.targetAngle), mTargetAngle);
		mTv_targetAngle.setText(targetAngleString);
		// showCurrentData overwrites this with the target angle on the first processed sample.
		mTv_targetScale.setText("90");

		mBt_exerciseFinish.setOnClickListener(this);
		mBt_watchVideo.setOnClickListener(this);
		initBluetooth();
		initLineChart();
		showUnit();
	}

	private void showUnit() {
		mTv_unit1.setVisibility(View.VISIBLE);
		mTv_unit2.setVisibility(View.VISIBLE);
		mTv_unit3.setVisibility(View.VISIBLE);
	}

	/**
	 * initAxis must run before new LineData because it creates xVals, and initLineSet fills sets
	 * with the two series.
	 */
	private void initLineChart() {
		initAxis();
		initLineSet();
		mChart.setTouchEnabled(false);
		mChart.setDrawGridBackground(false);

		// enable scaling and dragging
		mChart.setPinchZoom(true);

		// set an alternative background color
		mChart.setBackgroundColor(Color.WHITE);

		mChart.getLegend().setEnabled(false);

		mChart.setDescription("");
		mChart.setNoDataText("");

		// add data
		data = new LineData(xVals, sets);
		mChart.setData(data);
		mChart.setTouchEnabled(true);
		mChart.setDragEnabled(false);
		mChart.setPinchZoom(false);
		mChart.setScaleEnabled(false);
		// Shows at most 40 x positions at once; moveViewToX(-mTotalTimes) scrolls to the left end.
		mChart.setVisibleXRangeMaximum(40);
		mChart.moveViewToX(-mTotalTimes);
	}

	private void initAxis() {
		int textSize = getResources().getInteger(R.integer.trace_chart_label_font_size);

		// The typeface is loaded from the app's assets and used for both axes.
		Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

		XAxis xAxis = mChart.getXAxis();
		xAxis.setTypeface(tf);
		xAxis.setTextSize(textSize);
		xAxis.setTextColor(Color.WHITE);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawLabels(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// Three labels are skipped between drawn ones, so every fourth x label appears.
		xAxis.setLabelsToSkip(3);
		xAxis.setTextColor(Color.GRAY);
		xAxis.setLabelContinuousEnable(true);

		// A thin line marks the top of the range, matching the background band's height.
		LimitLine llMax = new LimitLine(maxAngle, "");
		llMax.setLineWidth(0.5f);
		llMax.setTextSize(textSize);
		llMax.setLineColor(mChart.getAxisLeft().getAxisLineColor());

		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTypeface(tf);
		leftAxis.setTextColor(ColorTemplate.getHoloBlue());
		leftAxis.setAxisMaxValue(maxAngle);
		leftAxis.setAxisMinValue(minAngle);
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawLabels(false);
		// The fixed min and max above define the range, so the axis is not forced to start at
		// zero.
		leftAxis.setStartAtZero(false);
		leftAxis.addLimitLine(llMax);

		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawGridLines(false);
		// One label per x position from 0 to mTotalTimes inclusive.
		xVals = new ArrayList<String>();
		for (int i = 0; i <= mTotalTimes; i++) {
			xVals.add(i + "");
		}

	}

	/**
	 * Two filled series share the left axis. The background set fills up to maxAngle at each x,
	 * and the value set fills the measured angle over it. The background is added first, so it is
	 * drawn underneath.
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
		sets.add(bgSet);
		sets.add(valueSet);
	}

	/**
	 * score is the clamped angle and xValue its chart position.
	 */
	private void addData(int score, int xValue) {
		LineData data = mChart.getData();

		if (data != null) {
			// The sets are read back from the chart's data; when that list is empty (as after
			// clearValues), initLineSet appends fresh sets to it in the background-then-value
			// order.
			sets = data.getDataSets();
			if(sets==null||sets.size()==0){
				initLineSet();
			}
			bgSet = sets.get(0);
			valueSet = sets.get(1);
			// Each step adds a background point at maxAngle and a value point at the measured
			// angle, both at the same x.
			bgSet.addEntry(new Entry(maxAngle, xValue));
			valueSet.addEntry(new Entry(score, xValue));
		}

		// Dragging becomes possible only once the points exceed the 40-wide window.
		if (xValue > 40) {
			mChart.setDragEnabled(true);
		}
		mChart.setVisibleXRangeMaximum(40);
		// Keeps the newest point at the right edge: x 50 scrolls the view to start at 10.
		mChart.moveViewToX(xValue - 40);
		mChart.notifyDataSetChanged();
	}

	/**
	 * 初始化蓝牙数据 ，绑定service
	 */
	private void initBluetooth() {

		// Register listener to receive messages.
		App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
		// The receiver is registered before binding; the flow continues in onServiceConnected once
		// the service is bound.
		bindService(new Intent(mContext, BluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Needs mBluetoothService; it is called only from onServiceConnected and after service
	 * discovery, when the service is set.
	 */
	private void getBluetoothData() {
		// 开启notify
		mBluetoothService.setCharacteristicNotification(SampleGattAttributes.UUID_KEY_DATA_ANGLE, true);

		// 下发数据
		mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE,
				mActionEntity.getActionOrder());
		Log.e(TAG, "orderValue:  " + mActionEntity.getActionOrder());

		// After a reconnect caused by a disconnect (mIsFirstReconnect false), sampling resumes at
		// once without another countdown, unless the minimum is shown or the run has ended.
		if (mIsFirstReconnect) {
			startDownTimer();
		} else {
			mStartDownTimerIsFinish = mBtnState == 0 && mChartCounter >= 0;
		}
	}

	/**
	 * When a loading dialog is up, the overlay, the spoken "action name, run N" and the countdown
	 * start 2000 ms later; otherwise they start at once.
	 */
	private void startDownTimer() {
		if (LoadingDialog.static_isShowing) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 开启计时器
					mLl_downTimerView.setVisibility(View.VISIBLE);
					String speechString = mActionName + "第" + mExerciseCount + "次练习";
					mSpeechUtil.speak(speechString);
					mStartDownTimer.start();
				}
			}, 2000);
		} else {
			// 开启计时器
			mLl_downTimerView.setVisibility(View.VISIBLE);
			String speechString = mActionName + "第" + mExerciseCount + "次练习";
			mSpeechUtil.speak(speechString);
			mStartDownTimer.start();
		}
	}

	/**
	 * isFirst is true when called from the bind callback and false after a disconnect. The
	 * countdown is cancelled and the gate closed, so no samples are charted until getBluetoothData
	 * runs again.
	 */
	private void reconnectDevice(boolean isFirst) {
		mIsFirstReconnect = isFirst;
		// 停止计时器
		mStartDownTimer.cancel();
		mStartDownTimerIsFinish = false;
		// 显示重连状态
		isReconnectSuccess = false;
		// connect is called on every disconnect, but the 20 s countdown starts only when one is
		// not already running.
		mBluetoothService.connect();
		if (!mReconnectIsShowing) {
			// 提醒用户重连时间
			mReconnectIsShowing = true;
			mSpeechUtil.speak("正在重新连接设备，请稍候。");
			mReconnectDownTimer.start();
		}
	}

	/**
	 * Saving runs on a new thread while the prompt is spoken and shown. The user can continue,
	 * which calls resetData, or go back. After 5 * 1000 * 2 = 10000 ms, a dialog that is still
	 * showing triggers resetData and is closed.
	 */
	private void dealData() {
		mChart.moveViewToX(-mTotalTimes);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 保存练习数据
				saveData();
			}
		}).start();

		// Tells the user the run's minimum angle and that the next run is about to start.
		String promptString = "您本次练习最小角度为\n"+mExerciseMinValue+"度，即将开始下次练习！";
		// 语音提醒最小角度
		mSpeechUtil.cancel();
		mSpeechUtil.speak(promptString);

		// 启动dialog询问是否继续练习
		mDialog = new PromptDialog(this, "提示", promptString, "继续练习", "返回", false,
				new PromptDialog.ConfirmCallBack() {

					@Override
					public void onConfirm() {
						mSpeechUtil.cancel();
						resetData();
					}

					@Override
					public void onCancel() {
						// Going back runs the full teardown in onBackPressed.
						onBackPressed();
					}
				});
		mDialog.show();
		// 延迟10s自动关闭对话框
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					resetData();
					mDialog.dismiss();
				}
			}
		}, INTERVAL_PROMPT_VOICE * 1000 * 2);
	}

	// 保存本次锻炼的数据
	private void saveData() {

		// Runs on the worker thread from dealData, and only for a signed-in user; otherwise
		// nothing is saved or sent.
		if (AuthManager.getInstance().isAuthenticated()) {
			int value = mExerciseMinValue > 150 ? 150 : mExerciseMinValue;
			String time = DateUtils.getFormatDate("yyyy-MM-dd HH", System.currentTimeMillis());
			Log.e(TAG, "time:  " + time);
			final String userId = AuthManager.getInstance().getAccessToken().getUserId();
			Log.e(TAG, "value: " + value + "   mActionEntity.value: " + mActionEntity.value);
			// A smaller minimum is a better result: it replaces the stored value and marks it for
			// the local fallback.
			if (mActionEntity.value > value) {
				mActionEntity.value = value;
				mIsNeedSaveLocal = true;
			}

			// The finished count stops at targetCount; the entity is then persisted with both
			// changes.
			if (mActionEntity.finishedCount < mActionEntity.targetCount) {
				mActionEntity.finishedCount++;
				mPlanFinishedCount++;
			}
			mDbUtils.update(mActionEntity);

			// Converts the minimum to the stretch angle: a minimum of 20 gives 160. As a Java byte
			// 160 reads -96 but keeps the same 8 bits.
			byte maxStretchedAngle = (byte) (180 - mExerciseMinValue);
			// 将伸直角度下发到设备
			mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, maxStretchedAngle);
			// 按用户和腿保存伸直角度
			String whichLeg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
			SPUtils.save("sp_key_max_angle_ShenTui" + userId + whichLeg, maxStretchedAngle);
			SPUtils.save("sp_key_flag_stretched" + userId + whichLeg, true);
			Log.e(TAG, "maxStretchedAngle:   " + maxStretchedAngle + "   whichLeg: " + whichLeg);
			// 数据上传到服务器最小值、角度值
			// The first 10 characters of "yyyy-MM-dd HH" are the date alone, for example
			// "2020-01-02".
			RecoveryManager.getInstance().requestOptRecord(mActionEntity.gid, time.substring(0, 10), value, mScore, 1,
					whichLeg, mTeamId, new HttpCallBack() {

						@Override
						public void success(ServiceResult result) {
							Log.e(TAG, "data uploading success");
						}

						@Override
						public void failure(ServiceError error) {
							Log.e(TAG, "data uploading failed");
							// Only an improved value is kept locally, and the flag is cleared so a
							// single failure saves it once.
							if (mIsNeedSaveLocal) {
								saveExerciseValueToDB(userId, mTeamId, whichLeg, mActionEntity.gid, time.substring(0,
										10), value, mScore, 1);
								mIsNeedSaveLocal = false;
							}
						}
					});
		}
	}

	/**
	 * Writes the row on its own thread.
	 */
	private void saveExerciseValueToDB(final String userId, final String teamId, final String leg,
			final String actionId, final String date, final int quantity, final int score, final int type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ExerciseValueTable table = new ExerciseValueTable(userId, teamId, leg, actionId, date, quantity, score,
						type);
				// Looks for the row of this id (user, team, leg, action, date), then inserts or updates it.
				ExerciseValueTable stored = mDbUtils.findById(ExerciseValueTable.class, table.id);
				if (stored == null) {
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
	 * Replaces the live readout with the run's minimum and hides the target and unit labels;
	 * showCurrentData restores them on the next processed sample.
	 */
	private void showScore() {

		mTv_currentAngleText.setText(getString(R.string.minAngle));
		mTv_targetAngle.setVisibility(View.INVISIBLE);
		mTv_targetScale.setVisibility(View.INVISIBLE);
		mTv_currentAngle.setText("" + mExerciseMinValue);
		mTv_unit1.setVisibility(View.GONE);
		mTv_unit2.setVisibility(View.GONE);
		mTv_unit3.setVisibility(View.GONE);
		mTv_unitScore.setVisibility(View.GONE);

	}

	/**
	 * Re-shows everything showScore hides on every sample, so the live view returns once sampling
	 * resumes.
	 */
	private void showCurrentData(int data) {
		// angle
		mTv_unit1.setVisibility(View.VISIBLE);
		mTv_unit2.setVisibility(View.VISIBLE);
		mTv_unit3.setVisibility(View.VISIBLE);
		mTv_targetScale.setVisibility(View.VISIBLE);
		mTv_targetScale.setText(mTargetAngle + "");
		mTv_targetAngle.setVisibility(View.VISIBLE);
		mTv_unitScore.setVisibility(View.GONE);
		mTv_currentAngleText.setText(getString(R.string.currentAngle));
		mTv_targetAngle.setText(String.format(getString(R.string.targetAngle), mTargetAngle));
		mTv_currentAngle.setText(data + "");
	}

	/**
	 * The finish button toggles. The first press closes the gate and shows the minimum without
	 * calling dealData, so that run is neither saved nor uploaded. The second press starts a new
	 * run.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_video_watch:
				Intent intent = new Intent(mContext, VideoWatchActivity.class);
				// The video screen receives the same action entity.
				intent.putExtra("extra_action_entity", mActionEntity);
				startActivity(intent);
				break;
			case R.id.bt_exercise_finish:

				mStartDownTimerIsFinish = false;
				if (mBtnState == 0) {
					showScore();
					mBt_exerciseFinish.setText(R.string.continueExercise);
					mBtnState = 1;
				} else {
					resetData();
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Restores per-run state (counter, minimum, threshold latch, button state) and starts a new
	 * countdown. The chart entries are cleared here, and addData refills the sets.
	 */
	private void resetData() {
		mChart.moveViewToX(-mTotalTimes);
		mChartCounter = mTotalTimes;
		mExerciseMinValue = 150;
		mChart.clearValues();
		mChart.setDragEnabled(false);
		mBt_exerciseFinish.setText(R.string.finishedExercise);
		mBtnState = 0;
		
		mExerciseCount += 1;
		mStartDownTimerIsFinish = false;
		mIsReachChartValue = false;
		mStartDownTimerIsFinish = false;
		startDownTimer();

	}

	/**
	 * Runs once: it stops speech and timers, sends 0 to the device when the service is bound, and
	 * releases the receiver and binding. It then broadcasts "dataChanged_plan" with the entity
	 * whose value and finishedCount saveData may have changed.
	 */
	@Override
	public void onBackPressed() {
		if (!mIsBackDown) {
			mIsBackDown = true;
			mSpeechUtil.cancel();
			mStartDownTimer.cancel();
			mReconnectDownTimer.cancel();

			// 删除重连信息框
			LoadingDialog.dismiss(mContext);

			// 将数据置为0（服务还没有连上时没有设备可停）
			if (mBluetoothService != null)
				mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_KEY_DATA_WRITE, 0);
			App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			// sendBroadcast方法更新数据
			Intent i = new Intent("dataChanged_plan");
			i.putExtra("extra_action_entity", mActionEntity);
			sendBroadcast(i);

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
		// Drops pending delayed countdown starts and the dialog auto-close so they cannot run
		// after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
