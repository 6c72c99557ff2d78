/*
 * Loads a team's recovery-calendar records for the stored leg and draws one line chart per record
 * group in a pull-to-refresh list, while subclasses only pick the request type, which also fixes
 * the x-axis range. requestCalendarData sends the request, and its success callback fills four
 * parallel lists (titles, types, dates, values) that setData turns into chart items in mChartList,
 * the adapter's backing list. The four lists stay index-aligned, with one entry per group that has
 * records. Login or leg-change broadcasts and taps on the no-data text each trigger a fresh
 * request.
 */
package com.sytenia.bonedict.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.xlist.XListView;
import com.sytenia.bonedict.patient.entity.CalendarDataEntity;
import com.sytenia.bonedict.patient.entity.ChartItem;
import com.sytenia.bonedict.patient.entity.LineChartItem;
import com.sytenia.bonedict.patient.entity.RecordEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.CalendarDataResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.DateUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCalendarFragment extends Fragment implements
		XListView.IXListViewListener {
	private static final String TAG = "BaseCalendarFragment";
	/**
	 * Leg code sent with every request; init reads it from preferences per user, and leg-change
	 * broadcasts replace it.
	 */
	private String leg;
	private String teamId;
	@InjectView(R.id.chartList)
	private XListView mLv_chart;
	@InjectView(R.id.fragment_tv_noData)
	private TextView mTv_noData;
	private ChartDataAdapter mChartAdapter;
	/**
	 * Backing list of ChartDataAdapter; setData appends one item per chart after each successful
	 * load.
	 */
	private ArrayList<ChartItem> mChartList = new ArrayList<ChartItem>();
	private ArrayList<String> mChartTitles = new ArrayList<String>(); // 表标题
	private ArrayList<Integer> mChartTypes = new ArrayList<Integer>(); // 表类型
	/**
	 * Per chart, the record dates and their plotted values, index for index, so setData can look a
	 * value up by date.
	 */
	private ArrayList<ArrayList<String>> mLabelsList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<Float>> mValuesList = new ArrayList<ArrayList<Float>>();

	/**
	 * Request types sent to RecoveryManager; setData compares against them to build a week or
	 * month axis, and any other value leaves the axis empty.
	 */
	protected static final String TYPE_CALENDAR_WEEK = "2";
	protected static final String TYPE_CALENDAR_MONTH = "3";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_chart,
				container, false);
		Handler_Inject.injectFragment(this, rootView);
		return rootView;
	}

	@InjectInit
	private void init() {
		// A logged-in user gets the leg stored under a key suffixed with their user id; otherwise
		// leg code 1 is used.
		if(AuthManager.getInstance().isAuthenticated()){
			String userId = AuthManager.getInstance().getAccessToken().getUserId();
			leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
		}else{
			leg = "1";
		}
		teamId = SPUtils.getString("sp_key_id_team_doctor");
		// The first load shows neither a loading dialog nor a failure toast.
		requestCalendarData(false);
		mChartAdapter = new ChartDataAdapter(getActivity(), mChartList);
		mLv_chart.setAdapter(mChartAdapter);
		mLv_chart.setXListViewListener(this);

		// Tapping the no-data text retries with the dialog and error toasts enabled.
		mTv_noData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCalendarData(true);
			}
		});

		IntentFilter intentFilter = new IntentFilter(
				"statusChanged_login");
		intentFilter.addAction("dataChanged_plan");
		intentFilter
				.addAction("action_change_data_calender_leg");
		// Paired with unregisterReceiver in onDestroy.
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	protected abstract String getRequestType();

	@Override
	public void onRefresh() {
		requestCalendarData(true);
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * 获取功能计划
	 */
	public void requestCalendarData(boolean isShowFailedToast) {
		// Old charts are dropped before the reload so the parallel lists start empty together; the
		// list view is told at once, as mChartList backs its adapter.
		if (mChartList.size() > 0) {
			mChartList.clear();
			mChartAdapter.notifyDataSetChanged();
			mChartTitles.clear();
			mChartTypes.clear();
			mLabelsList.clear();
			mValuesList.clear();
		}
		// The same flag also decides whether failure shows a toast.
		if (isShowFailedToast)
			LoadingDialog.showInView(getActivity(),
					getString(R.string.net_request_running), true);
		RecoveryManager.getInstance().requestCalendarData(getRequestType(),
				leg, teamId, new HttpCallBack() {
					@Override
					public void success(ServiceResult result) {
						mLv_chart.stopRefresh();
						LoadingDialog.dismiss(getActivity());
						CalendarDataResult model = (CalendarDataResult) result;
						ArrayList<CalendarDataEntity> datas = model.result_data;
						if (datas != null && datas.size() > 0) {
							int calendarDataSize = datas.size();
							ArrayList<String> labels;
							ArrayList<Float> values;
							for (int i = 0; i < calendarDataSize; i++) {
								labels = new ArrayList<String>();
								values = new ArrayList<Float>();
								CalendarDataEntity data = datas.get(i);
								ArrayList<RecordEntity> recordEntities = data.completeData;
								// Groups without records are skipped entirely, so none of the four
								// lists gets an entry for them and the lists stay aligned.
								if (recordEntities != null
										&& recordEntities.size() > 0) {
									int dateSize = recordEntities.size();

									mChartTitles.add(data.name);
									for (int j = 0; j < dateSize; j++) {
										RecordEntity recordEntity = recordEntities
												.get(j);
										labels.add(recordEntity.date);
										if (j == 0) {
											// A chart's type comes from its first record only.
											mChartTypes.add(recordEntity.type);
										}
										// 类型1和3取次数，其余取分数
										if (recordEntity.type == 1 || recordEntity.type == 3)
											values.add(recordEntity.num);
										else
											values.add(recordEntity.score);
									}
									mLabelsList.add(labels);
									mValuesList.add(values);
								}
							}
							// If every group was empty, setData returns at once, so the no-data
							// text keeps its current visibility.
							setData();
						} else {
							// The list was already cleared before the request, so this only
							// redraws an empty list under the no-data text.
							mChartAdapter.notifyDataSetChanged();
							mTv_noData.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void failure(final ServiceError error) {
						// A message containing a particular marker text gets a fixed re-login
						// toast instead of the server text; a null error or message shows no
						// toast.
						if (isShowFailedToast && error != null
								&& error.getMessage() != null)
							if (error.getMessage().contains("登录无效")) {
								StringUtils.showToast("当前用户登录无效，请重新登录");
							} else {
								StringUtils.showToast(error.getMessage());
							}
						// On failure the refresh and dialog are stopped too, and the no-data text
						// stays visible so it can be tapped to retry.
						mLv_chart.stopRefresh();
						mTv_noData.setVisibility(View.VISIBLE);
						LoadingDialog.dismiss(getActivity());
					}

				});
	}

	/**
	 * 设置每条曲线的横坐标和纵坐标,成员变量mChartList,ListView适配器要使用,最后调用函数使其更新
	 */
	public void setData() {
		// Nothing to draw when no group had records.
		if (mLabelsList.size() == 0) {
			return;
		}
		mTv_noData.setVisibility(View.GONE);
		ArrayList<String> xVals = new ArrayList<String>();
		// xVals holds the axis dates built from the current time; a record is plotted only if its
		// date string equals one of these exactly.
		if (getRequestType().equals(BaseCalendarFragment.TYPE_CALENDAR_WEEK))
			xVals = DateUtils.getBeforeStringDateOfWeek(System
					.currentTimeMillis());
		else if (getRequestType().equals(
				BaseCalendarFragment.TYPE_CALENDAR_MONTH))
			xVals = DateUtils.getBeforeStringDateOfMonth(System
					.currentTimeMillis());

		// 首尾显示月-日，中间只显示日
		ArrayList<String> dateLabels = new ArrayList<String>();
		int dayCount = xVals.size();
		for (int i = 0; i < dayCount; i++) {
			String label = xVals.get(i);
			// substring(5) drops five characters and substring(8) drops eight; for a yyyy-MM-dd
			// string the ends keep MM-dd, and a middle day such as 07 becomes 7.
			if (i != 0 && i != dayCount - 1) {
				label = label.substring(8);
				if (label.startsWith("0")) {
					label = label.substring(1);
				}
			} else {
				label = label.substring(5);
			}
			dateLabels.add(label);
		}

		Float value;
		for (int i = 0; i < mValuesList.size(); i++) {
			ArrayList<Float> values = mValuesList.get(i);
			ArrayList<String> labels = mLabelsList.get(i);
			ArrayList<Entry> entryList = new ArrayList<Entry>();
			for (int j = 0; j < xVals.size(); j++) {
				String date = xVals.get(j);
				// Days with no record plot as -1, and a repeated date takes its first value.
				// Example: records only for the second axis day give entries -1, v, -1, and so on.
				if (labels.contains(date)) {
					value = values.get(labels.indexOf(date));
				} else {
					value = -1.0f;
				}
				entryList.add(new Entry(value, j));
			}
			String titleText = mChartTitles.get(i);
			// mChartTitles and mChartTypes line up with mValuesList by index because all three
			// were filled for the same groups.
			mChartList.add(new LineChartItem(titleText, mChartTypes.get(i),
					generateDataLine(entryList, dateLabels, mChartTypes.get(i)),
					getActivity()));
		}
		mChartAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置每条曲线上的点
	 * 
	 * @param entryList
	 * @param labels
	 * @return
	 */
	private LineData generateDataLine(ArrayList<Entry> entryList,
			ArrayList<String> labels, int type) {
		// One data set per chart, plotted against the shared day labels; point values are hidden
		// and the area under the line is filled at alpha 20 of 255.
		LineDataSet d = new LineDataSet(entryList, "");
		// The line width is stored as a string resource and parsed here, so a non-numeric value
		// throws NumberFormatException.
		d.setLineWidth(Float.parseFloat(getResources().getString(
				R.string.calendar_chart_line_width)));
		d.setCircleSize(getResources()
				.getInteger(R.integer.calendar_chart_circle_size));
		d.setHighLightColor(Color.rgb(244, 117, 117));
		d.setDrawValues(false);
		d.setDrawFilled(true);
		d.setCircleColorHole(Color.parseColor("#4169E1"));
		d.setCircleColor(Color.parseColor("#BEEDF3"));
		d.setFillColor(Color.parseColor("#4169E1"));
		d.setFillAlpha(20);
		ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
		sets.add(d);
		return new LineData(labels, sets);
	}

	/**
	 * 显示数据的适配器
	 */
	private class ChartDataAdapter extends ArrayAdapter<ChartItem> {
		public ChartDataAdapter(Context context, List<ChartItem> objects) {
			// getView hands rendering to each ChartItem, so the layout id passed here is not used
			// for list rows.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChartItem item = getItem(position);
			return item.getView(position, convertView, getContext());
		}

		@Override
		public int getItemViewType(int position) {
			// 这里指定了第position项的类型.
			return getItem(position).getItemType();
		}

		/**
		 * ListView needs type values below this count; a LineChartItem's getItemType is 1.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A login change reloads quietly with the current leg. A leg change first adopts the
			// leg from the extra, then reloads, showing progress only if the sender asked for it.
			if ("statusChanged_login".equals(intent
					.getAction()))
				requestCalendarData(false);
			else if ("action_change_data_calender_leg"
					.equals(intent.getAction())) {
				leg = intent
						.getStringExtra("extra_key_leg");
				boolean isShowRequestProgress = intent.getBooleanExtra(
						"extra_key_flag_progress_request_show",
						false);
				requestCalendarData(isShowRequestProgress);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
}
