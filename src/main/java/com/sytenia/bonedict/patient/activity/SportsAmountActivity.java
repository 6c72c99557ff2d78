/*
 * Shows a user's activity amount as a bar chart with today, this-week and this-month totals, and
 * pulls new records from a paired Bluetooth device. On start it fetches history from the server,
 * and updateChartData turns that history into 72 bars per day and fresh totals. Meanwhile a bound
 * BluetoothService and a local broadcast receiver deliver device packets. Each record is a start
 * flag followed by three data packets (timestamp, amount, steps), and finished records collect in
 * mSyncDataList until the device signals the end of sync or disconnects, when they are uploaded. A
 * failed upload keeps the batch and writes it as JSON to the database under the user id; a later
 * success deletes that row and reloads history, which resets the totals.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.ble.BluetoothUtils;
import com.sytenia.bonedict.patient.ble.SampleGattAttributes;
import com.sytenia.bonedict.patient.db.SportsAmountTable;
import com.sytenia.bonedict.patient.entity.SportAmountEntity;
import com.sytenia.bonedict.patient.entity.SportAmountResultEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.SportsAmountResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.ByteUtil;
import com.sytenia.bonedict.patient.utils.DateUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The layout and views are injected by annotation. The activity itself handles clicks on the sync
 * button and the three total panels, and chart selections, which update the readout line.
 */
@InjectLayer(R.layout.activity_sports_amount)
public class SportsAmountActivity extends BaseActivity implements View.OnClickListener, OnChartValueSelectedListener {
    private static final String TAG = "SportsAmountActivity";
    /**
     * Computed once when the class loads, so unlike mTodayDateIso it does not follow a new day
     * within the same process; it only labels the placeholder chart.
     */
    private static final String DATE_TODAY = DateUtils.getFormatDate("yyyy-MM-dd", System.currentTimeMillis());
    /**
     * Labels for slots 0, 18, 36 and 54 of a day, though slot 0 gets the date instead of the first
     * entry (see getCurrentLabel).
     */
    private static final String[] LABELS_AXIS_X_CHART = {"00:00", "06:00", "12:00", "18:00"};
    /**
     * With 72 slots per day, 18 slots span the six hours between axis labels, and a day's bars
     * start at its day position times 72.
     */
    private static final int COUNT_VISIBLE_CHART = 6 * 12;      //图表在x轴可见的数据条数（一天）
    /**
     * Reconnect countdown length in ms; it ticks every second, so the dialog counts up to 20.
     */
    private static final int TIME_WAIT_RECONNECT = 20 * 1000;
    private static final int TIME_SHOW_DIALOG_LOADING = 2;

    @InjectView(R.id.sportsAmount_amount_today)
    private TextView mTv_todayAmount;
    @InjectView(R.id.sportsAmount_date_today)
    private TextView mTv_todayDate;
    @InjectView(R.id.sportsAmount_amount_week)
    private TextView mTv_weekAmount;
    @InjectView(R.id.sportsAmount_amount_month)
    private TextView mTv_monthAmount;
    @InjectView(R.id.sportsAmount_start)
    private Button mBt_startSync;
    @InjectView(R.id.sportsAmount_data_current)
    private TextView mTv_data_current;
    @InjectView(R.id.sportsAmount_chart)
    private BarChart mChart;
    @InjectView(R.id.ll_todayAmount)
    private View mV_today;
    @InjectView(R.id.ll_weekAmount)
    private View mV_week;
    @InjectView(R.id.ll_monthAmount)
    private View mV_month;


    private DbUtils mDbUtils;
    private Typeface mTf;
    /**
     * True while the reconnect countdown runs, so repeated disconnects do not restart it.
     */
    private boolean mReconnectIsShowing;
    private BluetoothService mBluetoothService;
    /**
     * Set by the services-discovered broadcast and read by the countdown's onFinish to choose the
     * success or failure message.
     */
    private boolean isReconnectSuccess;
    /**
     * Per-record device value: reset by a start packet (flag 11) and set by the second data
     * packet.
     */
    private int mAmount;
    /**
     * Panel totals, recomputed from history by updateChartData; device packets add to them until
     * the next reload.
     */
    private long mWeekAmount;
    private int mTodayAmount;
    private long mMonthAmount;
    /**
     * yyyy-MM-dd day of the current device record, set by its first data packet and read by the
     * next two.
     */
    String mDate;
    private int mSteps;

    private String mUserId;
    /**
     * Epoch ms of the current record, device seconds times 1000 plus mExtraMillis; it is uploaded
     * as a string.
     */
    private long mFinalTimestamp;
    /**
     * Counts flag-12 packets since the last start or end flag. Counts 1, 2 and 3 select timestamp,
     * amount and steps; later packets are ignored.
     */
    private int mDataInPackage;
    /**
     * Completed device records waiting for the next upload; they are moved into mUploadDataList
     * when an upload starts.
     */
    private List<SportAmountEntity> mSyncDataList = new ArrayList<>();
    /**
     * Day entries last received from the server, each with a date and a per-slot activity list;
     * the chart is built from it.
     */
    private List<SportAmountResultEntity> mHistoryDataList;
    private RecoveryManager mRecoveryManager = RecoveryManager.getInstance();
    /**
     * Display date in 年月日 form. It is also used in the saved today total, and cutting its first
     * five characters (year digits and 年) gives the short form.
     */
    private String mTodayDate = DateUtils.getFormatDate("yyyy年MM月dd日", System.currentTimeMillis());
    /**
     * Compared against history and device dates; its first seven characters give year and month.
     */
    private String mTodayDateIso = DateUtils.getFormatDate("yyyy-MM-dd", System.currentTimeMillis());
    private String mTodayWeek = DateUtils.getWeekOfDate(System.currentTimeMillis());
    /**
     * Date of the last day labelled in full; a later day in the same year is labelled only MM-dd.
     */
    private String mLastLabel;
    /**
     * Chart index of the first bar in the current week (and mMonthIndex for the month), found by
     * updateChartData and used by the panel clicks to scroll there.
     */
    private long mWeekIndex;
    private long mMonthIndex;

    /**
     * 数据包的回复时间戳都是从2000.00.00 00:00:00开始计算的。也就是说，时间戳为0时，实际时间为2000年1月1日 00:00:00。
     */
    private long mExtraMillis = DateUtils.getTimestampFrom1970(2000);

    /**
     * Records in the current or last upload; kept after a failure so they go out again with the
     * next batch.
     */
    private ArrayList<SportAmountEntity> mUploadDataList = new ArrayList<>();
    private boolean mIsSavedToDB; //mUploadDataList是否已存入数据库（上传失败时）
    private Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Generic list type so Gson writes the list as List<SportAmountEntity>.
     */
    private Type mTypeToken = new TypeToken<List<SportAmountEntity>>() {
    }.getType();

    /**
     * Runs once the views are injected. If the user is not authenticated, mUserId stays null: the
     * SPUtils key then starts with "null" and no device record is ever queued.
     */
    @InjectInit
    private void init() {
        Log.e(TAG, "mExtraMillis: " + mExtraMillis + "---date: " + DateUtils.getFormatDate("yyyy年MM月dd日 HH:mm:ss", mExtraMillis));
        setmTitleText("活动量");
        mDbUtils = App.appDbUtils;
        if (AuthManager.getInstance().isAuthenticated()) {
            mUserId = AuthManager.getInstance().getAccessToken().getUserId();
        }

        // On success with at least one day, the callback replaces the placeholder chart that
        // initBarChart builds below.
        getHistorySportsData(true);

        mTv_todayDate.setText(mTodayDate + "  " + mTodayWeek);
        // Shows the last cached today total at once. The stored value is "date_total" and is used
        // only when its date is today; for example, today's date with total 350 shows 350, while a
        // stale date shows nothing.
        String todayTotalAmount = SPUtils.getString(mUserId + "sp_key_amount_sports");
        if (!TextUtils.isEmpty(todayTotalAmount)) {
            String amountTime = todayTotalAmount.substring(0, todayTotalAmount.indexOf("_"));
            String amountData = todayTotalAmount.substring(todayTotalAmount.indexOf("_") + 1);
            if (amountTime.equals(mTodayDate)) {
                mTv_todayAmount.setText(amountData);
            }
        }
        // substring(5) drops the four year digits and 年, leaving MM月dd日; the trailing 0 stands
        // until a bar is selected.
        mTv_data_current.setText(mTodayDate.substring(5) + " " + mTodayWeek + "  0");
        initBarChart();
        initBluetooth();

        mBt_startSync.setOnClickListener(this);
        mV_month.setOnClickListener(this);
        mV_today.setOnClickListener(this);
        mV_week.setOnClickListener(this);
    }

    /**
     * Fetches the whole history; isFirst only picks the dialog texts (first load versus processing
     * after an upload).
     */
    private void getHistorySportsData(final boolean isFirst) {
        if (isFirst) {
            LoadingDialog.showInView(mContext, "正在获取历史数据，请稍候", true);
        } else {
            LoadingDialog.showInView(mContext, "正在处理数据，请稍候", true);
        }
        mRecoveryManager.getSportsAmountData(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                LoadingDialog.dismiss(mContext);
                mHistoryDataList = ((SportsAmountResult) result).result_data;
                // A null or empty result keeps the previous chart and totals.
                if (mHistoryDataList != null && mHistoryDataList.size() > 0) {
                    updateChartData();
                }
                Log.e(TAG, "getHistorySportsData is success......");
            }

            @Override
            public void failure(ServiceError error) {
                if (isFirst) {
                    LoadingDialog.showInViewWithoutIndicator(mContext, "获取历史数据失败", TIME_SHOW_DIALOG_LOADING);
                } else {
                    LoadingDialog.showInViewWithoutIndicator(mContext, "数据处理失败", TIME_SHOW_DIALOG_LOADING);
                }
                Log.e(TAG, "getHistorySportsData is failed:  " + error.getMessage());
            }
        });
    }

    /**
     * Rebuilds chart entries and totals from mHistoryDataList. Each slot value is added to
     * today's, the week's and the month's sum when its date falls in that period.
     */
    private void updateChartData() {
        mTodayAmount = 0;
        mWeekAmount = 0;
        mMonthAmount = 0;
        mLastLabel = null; // the placeholder day's label must not cut the first history day to "MM-dd"
        // Only the first matching slot in list order sets mWeekIndex and mMonthIndex.
        boolean isRequireFindIndexOfFirstWeek = true;
        boolean isRequireFindIndexOfFirstMonth = true;
        List<BarEntry> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < mHistoryDataList.size(); i++) {
            SportAmountResultEntity amount = mHistoryDataList.get(i);
            String date = amount.date;
            String barEntryDate = getBarEntryDate(date);
            List<Integer> sports = amount.activity;
            List<Integer> steps = amount.step;
            if (sports != null && sports.size() > 0) {
                for (int j = 0; j < sports.size(); j++) {
                    // Day position times 72 plus slot: day 2, slot 5 gives 2*72+5 = 149.
                    int index = i * COUNT_VISIBLE_CHART + j;
                    float value = sports.get(j);
                    if (date.equals(mTodayDateIso)) {
                        mTodayAmount += value;
                    }
                    if (DateUtils.isBelongToCurrentWeek(date, "yyyy-MM-dd")) {
                        if (isRequireFindIndexOfFirstWeek) {
                            mWeekIndex = index;
                            isRequireFindIndexOfFirstWeek = false;
                        }
                        mWeekAmount += value;
                    }
                    // Compares yyyy-MM prefixes, so only days in the current calendar month count.
                    if (date.substring(0, 7).equals(mTodayDateIso.substring(0, 7))) {
                        if (isRequireFindIndexOfFirstMonth) {
                            mMonthIndex = index;
                            isRequireFindIndexOfFirstMonth = false;
                        }
                        mMonthAmount += value;
                    }

                    // The payload carries the readout date and integer value for onValueSelected.
                    values.add(new BarEntry(value, index, new BarEntryObject((int) value, index, barEntryDate)));
                    // The label is empty except at slots 0, 18, 36 and 54.
                    labels.add(getCurrentLabel(j, date));
                }
            }

            if (steps != null && steps.size() > 0) {
                for (int j = 0; j < steps.size(); j++) {
                }
            }
        }

        Log.e(TAG, "weekIndex:  " + mWeekIndex + ".....weekAmount: " + mWeekAmount);
        Log.e(TAG, "monthIndex:  " + mMonthIndex + ".....monthAmount: " + mMonthAmount);

        mTv_todayAmount.setText(mTodayAmount + "");
        mTv_weekAmount.setText(mWeekAmount + "");
        mTv_monthAmount.setText(mMonthAmount + "");
        // Caches today's total per user so init can show it before the next history load.
        SPUtils.save(mUserId + "sp_key_amount_sports", mTodayDate + "_" + mTodayAmount);
        setChartData(labels, values);
    }

    /**
     * Readout text for a bar: for a day in the current year the year prefix is dropped and two
     * spaces precede the weekday; otherwise the full 年月日 date is followed by one space.
     */
    private String getBarEntryDate(String dateString) {
        Date d = DateUtils.getDateFromString(dateString, "yyyy-MM-dd");
        String date = DateUtils.getFormatDate("yyyy年MM月dd日", d);
        String week = DateUtils.getWeekOfDate(dateString, "yyyy-MM-dd");
        return dateString.substring(0, 4).equals(mTodayDate.substring(0, 4)) ? date.substring(5) + "  " + week : date + " " + week;
    }

    /**
     * Returns the x label for position currentIndex % 72, which is empty except at 0, 18, 36 and
     * 54. At slot 0 the full yyyy-MM-dd date is shown for the first day and for the first day of a
     * new year, and that date becomes mLastLabel; other days get substring(5), i.e. MM-dd. With
     * mLastLabel null, the first day is full and the next day of the same year is short.
     */
    private String getCurrentLabel(int currentIndex, String currentDate) {
        String xLabel = "";
        int i = currentIndex % COUNT_VISIBLE_CHART;
        if (i == 0) {
            if (mLastLabel != null && mLastLabel.substring(0, 4).equals(currentDate.substring(0, 4))) {
                xLabel = currentDate.substring(5);
            } else {
                mLastLabel = currentDate;
                xLabel = currentDate;
            }
        } else if (i / 18 == 1 && i % 18 == 0) {
            xLabel = LABELS_AXIS_X_CHART[1];
        } else if (i / 18 == 2 && i % 18 == 0) {
            xLabel = LABELS_AXIS_X_CHART[2];
        } else if (i / 18 == 3 && i % 18 == 0) {
            xLabel = LABELS_AXIS_X_CHART[3];
        }
        return xLabel;
    }

    /**
     * Sets up a drag-only bar chart (no zoom, legend or right axis) and shows a placeholder day of
     * zero bars until history arrives.
     */
    private void initBarChart() {
        mChart.setOnChartValueSelectedListener(this);
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                Log.e(TAG, "onChartSingleTapped...........");
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                Log.e(TAG, "onChartFling...........");
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // While dragging, highlights a bar near the middle of the 72 visible ones so the
                // readout follows the scroll. Dragging right uses the left edge + 35 and dragging
                // left uses the right edge − 36; with edges 72 and 143 both give 107.
                int leftIndex = mChart.getLowestVisibleXIndex();
                int rightIndex = mChart.getHighestVisibleXIndex();
                int centerIndex;
                if (dX > 0) {
                    centerIndex = leftIndex + COUNT_VISIBLE_CHART / 2 - 1;
                } else {
                    centerIndex = rightIndex - COUNT_VISIBLE_CHART / 2;
                }
                // highlightTouch passes the entry to the selection listener, onValueSelected,
                // which updates the readout.
                mChart.highlightTouch(new Highlight(centerIndex, 0));
            }
        });

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        // mTf must be set before setChartData below, which applies it to the data values.
        mTf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");


        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(mTf);
        xAxis.setDrawGridLines(false);
        // No labels are skipped, so the empty strings keep the axis to four labels per day.
        xAxis.setLabelsToSkip(0);
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(mTf);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setLabelCount(8);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        setChartData(null, null);
    }

    /**
     * Installs labels and entries as the single data set, locks the window to one day and scrolls
     * to the last whole day. Passing both lists as null builds a placeholder of 72 zero bars dated
     * today.
     */
    private void setChartData(List<String> labels, List<BarEntry> values) {
        List<BarEntry> chartValues;
        List<String> chartLabels;
        if (values == null && labels == null) {
            chartValues = new ArrayList<>();
            chartLabels = new ArrayList<>();
            for (int i = 0; i < COUNT_VISIBLE_CHART; i++) {
                chartValues.add(new BarEntry(0f, i, new BarEntryObject(0, i, mTodayDate.substring(5) + "  " + mTodayWeek)));
                chartLabels.add(getCurrentLabel(i, DATE_TODAY));
            }
        } else {
            chartValues = values;
            chartLabels = labels;
        }

        BarDataSet valueSet = new BarDataSet(chartValues, "SportAmountChart");
        valueSet.setBarSpacePercent(30f);
        valueSet.setHighLightColor(getResources().getColor(R.color.color_orange));
        valueSet.setHighLightAlpha(255);
        valueSet.setDrawValues(false);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(valueSet);
        BarData barData = new BarData(chartLabels, dataSets);
        barData.setValueTypeface(mTf);
        mChart.setData(barData);
        // Equal minimum and maximum fix the visible range at exactly 72 bars.
        mChart.setVisibleXRangeMinimum(COUNT_VISIBLE_CHART);
        mChart.setVisibleXRangeMaximum(COUNT_VISIBLE_CHART);

        if(chartValues.size() > 0) {
            // Left edge of the last 72-bar block and its middle bar: 216 entries give
            // ((216/72)-1)*72 = 144 and a centre of 144+36-1 = 179, which is highlighted so the
            // readout shows that day.
            int lastLeftIndex = ((chartValues.size() / COUNT_VISIBLE_CHART) - 1) * COUNT_VISIBLE_CHART;
            int lastCenterIndex = lastLeftIndex + (COUNT_VISIBLE_CHART / 2) - 1;
            mChart.moveViewToX(lastLeftIndex);
            Entry entry = mChart.getEntriesAtIndex(lastCenterIndex).get(0);
            mChart.highlightTouch(new Highlight(entry.getXIndex(), 0));
            mChart.invalidate();
        }
    }


    /**
     * Registers for GATT broadcasts on the app's local manager and binds the service.
     * onBackPressed or onDestroy undoes both once, guarded by mIsBackDown.
     */
    private void initBluetooth() {
        App.mLocalBroadcastManger.registerReceiver(mGattUpdateReceiver, BluetoothUtils.makeGattUpdateIntentFilter());
        bindService(new Intent(mContext, BluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The success flag is cleared before connecting so a previous success cannot count for this
     * attempt. The countdown starts only if none is running.
     */
    private void reconnectDevice() {
        isReconnectSuccess = false;
        mBluetoothService.connect();
        if (!mReconnectIsShowing) {
            mReconnectIsShowing = true;
            mReconnectDownTimer.start();
        }
    }

    /**
     * Enables notifications on the step data characteristic, then writes 0 to the order
     * characteristic; the device's answers come back as ACTION_DATA_AVAILABLE broadcasts. The exit
     * paths write 1 to the same characteristic.
     */
    private void getBluetoothData() {
        mBluetoothService.setCharacteristicNotification(SampleGattAttributes.UUID_SERVICE_TIME_OR_SPORTS, SampleGattAttributes.UUID_KEY_DATA_STEPS, true);
        mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_SERVICE_TIME_OR_SPORTS, SampleGattAttributes.UUID_KEY_ORDER_STEPS, 0);
    }

    /**
     * Returns without sending when no new record was collected, even if records from a failed
     * upload are still pending.
     */
    private void upLoadDataToServer() {
        if (mSyncDataList == null || mSyncDataList.size() <= 0)
            return;
        // New records join any left over from a failed upload, so the JSON holds both.
        mUploadDataList.addAll(mSyncDataList);
        mSyncDataList.clear();
        final String json = mGson.toJson(mUploadDataList, mTypeToken);
        Log.e(TAG, "upLoadDataToServer.... json: " + json);
        mRecoveryManager.saveSportsData(json, new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                mUploadDataList.clear();
                if (mIsSavedToDB) { //失败时存入数据库的数据已随本次一并上传，删除数据库中的副本，免得MainActivity重复上传
                    mDbUtils.deleteById(SportsAmountTable.class, mUserId);
                    mIsSavedToDB = false;
                }
                // The reload resets all totals, replacing the live additions made from device
                // packets with server data.
                getHistorySportsData(false);
                Log.e(TAG, "upLoadDataToServer is success...........");
            }

            @Override
            public void failure(ServiceError error) {
                // Stores the whole pending batch, which replaces the user's earlier row because
                // this JSON already contains everything not yet sent.
                saveDataToDB(json);
                Log.e(TAG, "upLoadDataToServer is failed...........message：" + error.getMessage());
            }
        });
    }

    /**
     * Keeps one row per user id: inserts it the first time and updates it afterwards.
     */
    private void saveDataToDB(String jsonData) {
        SportsAmountTable newTable = new SportsAmountTable(mUserId, jsonData);
        if (mDbUtils.findById(SportsAmountTable.class, mUserId) == null) {
            mDbUtils.save(newTable);
        } else {
            mDbUtils.update(newTable);
        }
        mIsSavedToDB = true;
        Log.e(TAG, "saveDataToDB ----- jsonData: " + jsonData);
    }

    /**
     * Payload attached to each bar; onValueSelected reads the date text and value from it.
     */
    private class BarEntryObject {
        int value;
        int index;
        String date;

        public BarEntryObject(int value, int index, String date) {
            super();
            this.value = value;
            this.index = index;
            this.date = date;
        }
    }

    private boolean mIsBackDown = false;

    /**
     * Teardown: writes 1 to stop the device sync, unbinds the service, unregisters the receiver,
     * sends amount_sports_update as a system broadcast rather than a local one, then finishes. The
     * flag stops a second press and the later onDestroy from repeating this.
     */
    @Override
    public void onBackPressed() {
        if (!mIsBackDown) {
            mIsBackDown = true;
            LoadingDialog.dismiss(mContext);
            mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_SERVICE_TIME_OR_SPORTS, SampleGattAttributes.UUID_KEY_ORDER_STEPS, 1);
            unbindService(mServiceConnection);
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
            sendBroadcast(new Intent("amount_sports_update"));
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Any other way out than Back (a finish from elsewhere, a configuration change) stops the
        // sync and lets the service and the receiver go here; the reconnect countdown would
        // otherwise show its dialog on the dead screen.
        mReconnectDownTimer.cancel();
        // Skipped after onBackPressed has done the teardown. Here the service may be null if it
        // never connected or was disconnected.
        if (!mIsBackDown) {
            mIsBackDown = true;
            if (mBluetoothService != null) {
                mBluetoothService.asyncWriteCharacteristic(SampleGattAttributes.UUID_SERVICE_TIME_OR_SPORTS, SampleGattAttributes.UUID_KEY_ORDER_STEPS, 1);
            }
            unbindService(mServiceConnection);
            App.mLocalBroadcastManger.unregisterReceiver(mGattUpdateReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs for 20 s with 1 s ticks; the services-discovered broadcast cancels it early.
     */
    private CountDownTimer mReconnectDownTimer = new CountDownTimer(TIME_WAIT_RECONNECT, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows elapsed seconds: with 15000 ms left, (20000-15000)/1000 = 5.
            LoadingDialog.showInView(mContext, getString(R.string.reconnect_device) + ((TIME_WAIT_RECONNECT - millisUntilFinished) / 1000), true);
        }

        @Override
        public void onFinish() {
            // Reached only if the services-discovered branch did not cancel the countdown first.
            if (!isReconnectSuccess) {
                String failedString = getString(R.string.reconnect_device_failed);
                LoadingDialog.showInViewWithoutIndicator(mContext, failedString, TIME_SHOW_DIALOG_LOADING);
            } else {
                LoadingDialog.dismiss(mContext);
            }
            mReconnectIsShowing = false;
        }
    };


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Keeps the service instance. Data is requested at once only if the app-wide flag says the
        // device is connected; otherwise the services-discovered broadcast triggers the request.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e(TAG, "onServiceConnected execute................");
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
            if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                getBluetoothData();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisConnected execute................");
            mBluetoothService = null;
        }
    };

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.e(TAG, "Statues: connected");
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.e(TAG, "Statues: disconnect");

                // Records that arrived before the link dropped are uploaded first, then a
                // reconnect begins.
                upLoadDataToServer();
                reconnectDevice();
            } else if (BluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.e(TAG, "Statues: discovered");

                // Marks success and stops the countdown so its onFinish cannot override the
                // success message, then repeats the data request on the new connection.
                isReconnectSuccess = true;
                if (mReconnectIsShowing) {
                    mReconnectDownTimer.cancel();
                    mReconnectIsShowing = false;
                }
                String connectSuccessString = getString(R.string.reconnect_device_success);
                LoadingDialog.showInViewWithoutIndicator(mContext, connectSuccessString, TIME_SHOW_DIALOG_LOADING);
                getBluetoothData();
            } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The first byte is the packet flag and the rest is the payload.
                byte[] result = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
                final byte[] dataArray = Arrays.copyOfRange(result, 1, result.length);
                byte flag = result[0];
                // 11: package start, 12: package data, 13: sync end
                if (flag == 11) {
                    // A start packet resets the per-record state so values from an interrupted
                    // record do not mix in.
                    mDataInPackage = 0;
                    mAmount = 0;
                    mSteps = 0;
                    mFinalTimestamp = 0;
                    Log.e(TAG, "数据包传输开始---------------------");
                } else if (flag == 12) {
                    mDataInPackage++;
                    if (mDataInPackage == 1) {
                        // The device counts seconds from its epoch: a value of 3600 gives
                        // mExtraMillis + 3,600,000 ms, one hour past it.
                        long timestamp = ByteUtil.bytesToInt(dataArray);
                        mFinalTimestamp = mExtraMillis + (timestamp * 1000);
                        mDate = DateUtils.getFormatDate("yyyy-MM-dd", mFinalTimestamp);
                        Log.e(TAG, "timestamp:  " + timestamp + "---finalTimestamp: " + mFinalTimestamp + "---date:  " + DateUtils.getFormatDate("yyyy年MM月dd日 HH:mm:ss", mFinalTimestamp));
                    } else if (mDataInPackage == 2) {
                        mAmount = ByteUtil.bytesToInt(dataArray);
                        // Live totals: the amount is added to each panel whose period contains the
                        // record's day, before the steps packet arrives. The next history reload
                        // replaces these sums.
                        if (mDate.substring(0, 7).equals(mTodayDateIso.substring(0, 7))) {          //查询当月的活动量
                            mMonthAmount += mAmount;
                            mTv_monthAmount.setText(mMonthAmount + "");
                        }
                        if (DateUtils.isBelongToCurrentWeek(mDate, "yyyy-MM-dd")) {                                //查询本周活动量
                            mWeekAmount += mAmount;
                            mTv_weekAmount.setText(mWeekAmount + "");
                        }
                        if (mDate.equals(mTodayDateIso)) {                                           //查询今日活动量
                            mTodayAmount += mAmount;
                            mTv_todayAmount.setText(mTodayAmount + "");
                        }
                    } else if (mDataInPackage == 3) {
                        mSteps = ByteUtil.bytesToInt(dataArray);
                        Log.e(TAG, "数据包传输结束-----mAmount: " + mAmount + "---stepValue:  " + mSteps);
                        // Queues the record only with a known user, a positive amount and a date
                        // outside year 2000, i.e. not within the device epoch's first year.
                        if (mUserId != null && mAmount > 0 && !mDate.substring(0, 4).equals("2000")) {
                            Log.e(TAG, "将本次传输数据加入列表中---------------------");
                            mSyncDataList.add(new SportAmountEntity(String.valueOf(mFinalTimestamp), mAmount, mSteps));
                        }
                    }
                } else if (flag == 13) {
                    // End of sync uploads all queued records.
                    mDataInPackage = 0;
                    Log.e(TAG, "同步数据结束。。。。。。");
                    upLoadDataToServer();
                }
            }
        }
    };

    /**
     * Shows the selected bar's date text and value in the readout; a null entry is ignored.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        if (e == null) {
            return;
        }
        BarEntryObject entryObj = (BarEntryObject) e.getData();
        String dateInfo = entryObj.date + "  " + entryObj.value;
        mTv_data_current.setText(dateInfo);
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sportsAmount_start:
                if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
                    // The device is already connected, so data is requested directly.
                    getBluetoothData();
                } else {
                    Intent intent = new Intent(mContext, ConnectHardwareActivity.class);
                    intent.setClass(mContext, ConnectHardwareActivity.class);
                    // Tells the connection page which activity to open after connecting.
                    intent.putExtra("extra_name_class", SportsAmountActivity.class);
                    startActivity(intent);
                    onBackPressed(); //连接页连接后会打开新的活动量页，本页关闭，免得两个页面同步、上传同一批数据
                }
                break;
            // Scrolls to the last 72 bars, which is the newest day's window.
            case R.id.ll_todayAmount:
                BarData barData = mChart.getData();
                BarDataSet dataSet = barData.getDataSets().get(0);
                final int totalCounts = dataSet.getEntryCount();
                if (totalCounts > 0) {
                    mChart.moveViewToX(totalCounts - COUNT_VISIBLE_CHART);
                }
                break;
            case R.id.ll_weekAmount:
                // Scrolls to one index before the first bar of the period. mWeekIndex and
                // mMonthIndex are set only when the loaded history contains matching days.
                mChart.moveViewToX(mWeekIndex - 1);
                break;
            case R.id.ll_monthAmount:
                mChart.moveViewToX(mMonthIndex - 1);
                break;
            default:
                break;
        }
    }
}
