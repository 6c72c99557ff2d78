/*
 * Shows the patient's exercise list for the current rehabilitation plan, with a header that holds
 * a plan intro and today's sports amount. For a logged-in user, loading either reads today's
 * cached actions from the local database or runs a network chain: plan list, template binding,
 * doctor-team query, then task list, which is saved back to the database. Logged-out users get a
 * default plan instead. The fields mUserId, mWhichLeg, mMainPlanId and mActionList carry state
 * between these asynchronous steps, and SPUtils keys built from them keep it across runs. A
 * receiver registered in intData and unregistered in onDestroy re-runs parts of this flow, and the
 * sticky header's toggle switches between the left-leg plan ("1") and the right-leg plan ("2").
 */
package com.sytenia.bonedict.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.ConnectHardwareActivity;
import com.sytenia.bonedict.patient.activity.LoginActivity;
import com.sytenia.bonedict.patient.activity.LongTraceAngelActivity;
import com.sytenia.bonedict.patient.activity.MeasureAngelActivity;
import com.sytenia.bonedict.patient.activity.MyDeviceActivity;
import com.sytenia.bonedict.patient.activity.ShortTraceAngelActivity;
import com.sytenia.bonedict.patient.activity.SportsAmountActivity;
import com.sytenia.bonedict.patient.activity.TraceAngelActivity;
import com.sytenia.bonedict.patient.activity.TraceHeightActivity;
import com.sytenia.bonedict.patient.activity.VideoWatchActivity;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.custom.StickyListHeadersAdapter;
import com.sytenia.bonedict.patient.custom.StickyListHeadersListView;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.entity.PlanEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.DefaultPlanResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResultData;
import com.sytenia.bonedict.patient.http.result.PlanListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.DateUtils;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ExerciseFragment extends Fragment {

    /**
     * Filled by Handler_Inject from the root view in onCreateView; the list gets mHeaderView as
     * its header and mAdapter as its adapter in initView.
     */
    @InjectView(R.id.exercise_list)
    private StickyListHeadersListView mListView;

    /**
     * Visible only while mActionList is empty, as set by notifyActionListDataChanged; tapping it
     * reruns requestPlanListForTaskList.
     */
    @InjectView(R.id.exercise_refresh)
    private TextView mTv_refresh;

    /**
     * Inflated in onCreateView and added as the list header, so list positions are shifted by one
     * in the item click handler.
     */
    private View mHeaderView;
    private Context mContext;
    private TextView mTv_planIntro;
    private TextView mTv_sportAmount;

    /**
     * Uses the "yyyy年MM月dd日" pattern so it can be compared with the date prefix of the stored
     * sports amount in setSportsAmount.
     */
    private String mTodayDate;
    /**
     * Formatted with a null pattern, which means DateUtils' default, and used inside the "already
     * fetched today" SPUtils key.
     */
    private String mCurrentDate;

    /**
     * Ignores the src attribute and always returns the smile mipmap; setting bounds to the
     * intrinsic size is needed for the image span to take up space.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable;
            drawable = getResources().getDrawable(R.mipmap.smile);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    /**
     * Adapter data. Network results replace the whole list, while database reads clear it and
     * append to it. The adapter reads this field on every call, so replacing it is picked up after
     * notifyDataSetChanged.
     */
    private ArrayList<ActionEntity> mActionList = new ArrayList<>();
    private ActionsAdapter mAdapter = new ActionsAdapter();

    /**
     * Doctor name for the intro; it is wrapped in full-width parentheses before it is formatted
     * into the intro string.
     */
    private String mDoctor = "";
    /**
     * "1" means left leg (toggle checked) and "2" means right leg; empty means no leg chosen yet,
     * which changes how a plan is picked from the plan list.
     */
    private String mWhichLeg = "";
    private String mUserId;

    /**
     * Gid of the bound plan; it prefixes database row ids and forms part of several SPUtils keys,
     * so changing it changes which cached rows are read.
     */
    private String mMainPlanId = "";

    /**
     * Replaced each time getHeaderView inflates a header, so the receiver always drives the most
     * recently created toggle.
     */
    private ToggleButton mTb_switch;
    private RecoveryManager mRecoveryManager = RecoveryManager.getInstance();
    private DbUtils mDbUtils;
    //数据请求时，是否弹出Toast消息
    private boolean mIsShowRequestToast;
    /**
     * Plan id delivered by a "dataChanged_plan" broadcast; refreshActionListForUserSelect consumes
     * it and resets it to null.
     */
    private String mSelectPlanId;

    private static final String TAG = "ExerciseFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent because it is attached later through
        // addHeaderView, not through the layout.
        View rootView = inflater.inflate(R.layout.fragment_exercise, container, false);
        mHeaderView = inflater.inflate(R.layout.header_list_action, null, false);
        // Binds the @InjectView fields from rootView; intData relies on these and on mHeaderView
        // already being inflated.
        Handler_Inject.injectFragment(this, rootView);
        return rootView;
    }

    /**
     * Initial setup. The order matters: header views must be found before setSportsAmount writes
     * to them, and initView must attach the header and adapter before the first request notifies
     * the adapter.
     */
    @InjectInit
    private void intData() {
        mContext = getActivity();
        mTodayDate = DateUtils.getFormatDate("yyyy年MM月dd日", System.currentTimeMillis());
        mDbUtils = App.appDbUtils;

        // When authenticated, the leg and main plan id are loaded from per-user SPUtils keys;
        // otherwise mUserId stays null, which later methods treat as logged out.
        if (AuthManager.getInstance().isAuthenticated()) {
            mIsShowRequestToast = true;
            mUserId = AuthManager.getInstance().getAccessToken().getUserId();
            mWhichLeg = SPUtils.getString("sp_key_flag_plan_leg" + mUserId);
            mMainPlanId = SPUtils.getString("sp_key_id_plan_main" + mUserId);
                Log.e(TAG, "initDate: mMainPlanId: " + mMainPlanId);
        } else {
            mWhichLeg = "";
        }

        mTv_planIntro = (TextView) mHeaderView.findViewById(R.id.header_planIntro);
        mTv_sportAmount = (TextView) mHeaderView.findViewById(R.id.header_planTime);
        // Opens login when logged out, and the hardware connection screen when the device is
        // disconnected. When connected, it opens the sports-amount page or, if the firmware is
        // below 0.3.6, an update prompt.
        mTv_sportAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (mUserId != null) { //说明当前用户已经登录
                    if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) { //设备连接成功
                        if (AndTools.isVersionAtLeast(App.deviceVersion, "0.3.6")) { //版本号大于等于0.3.6才能跳转，否则提示更新
                            intent.setClass(mContext, SportsAmountActivity.class);
                            startActivity(intent);
                        } else {
                            showUpdateDeviceVersionDialog();
                        }
                    } else { //设备连接中断，需要重新连接
                        intent.setClass(mContext, ConnectHardwareActivity.class);
                        // The target activity class travels as a Serializable extra.
                        intent.putExtra("extra_name_class", SportsAmountActivity.class);
                        startActivity(intent);
                    }
                } else { //说明当前用户未登录
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        setSportsAmount();

        initView();

        Log.e(TAG, "Test......intData().....mWhichLeg " + mWhichLeg);
        requestPlanListForTaskList();

        // Five actions are registered. Bluetooth GATT broadcasts match no branch in onReceive, so
        // their only effect is clearing mIsShowRequestToast. Registration uses the host activity,
        // and onDestroy unregisters through the same activity.
        IntentFilter intentFilter = new IntentFilter("statusChanged_login");
        intentFilter.addAction("dataChanged_plan");
        intentFilter.addAction("amount_sports_update");
        intentFilter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        getActivity().registerReceiver(mReceiver, intentFilter);

        mTv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPlanListForTaskList();
            }
        });
    }

    private void showUpdateDeviceVersionDialog() {
        // Confirming opens MyDeviceActivity; cancelling just closes the dialog.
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
                    }

                    @Override
                    public void onCancel() {
                    }
                }).
                show();
    }

    /**
     * 立即显示今日运动量
     */
    private void setSportsAmount() {
        String finalText;
        if (mUserId != null) {
            String sportsAmount = "点击同步";
            // The stored value has the form "<date>_<amount>" and is split at the first
            // underscore. If the prefix equals mTodayDate, the part after it is shown, for example
            // "350" from "<today>_350". A stale date keeps the "点击同步" text.
            String todayTotalAmount = SPUtils.getString(mUserId + "sp_key_amount_sports");
            if (!TextUtils.isEmpty(todayTotalAmount)) {
                String amountTime = todayTotalAmount.substring(0, todayTotalAmount.indexOf("_"));// 日期
                String amountData = todayTotalAmount.substring(todayTotalAmount.indexOf("_") + 1);
                if (amountTime.equals(mTodayDate)) { //更新日期和当天日期一致，新数据使用当天
                    sportsAmount = amountData;
                }
            }
            finalText = String.format(getString(R.string.sportsText), sportsAmount);
        } else {
            finalText  = "    点击登录    ";
        }

        mTv_sportAmount.setText(finalText);
    }

    private void requestPlanListForTaskList() {
        // The list is cleared before any branch refills it, so a cached read appends to an empty
        // list.
        mActionList.clear();
        LoadingDialog.showInView(getActivity(), getString(R.string.net_request_running), true);

        if (mUserId != null) {
            setPlanIntroText(getString(R.string.into_plan_default_login));
            mCurrentDate = DateUtils.getFormatDate(null, System.currentTimeMillis());

            Log.e(TAG, "requestPlanListForTaskList....mMainPlanId: " + mMainPlanId);
            // saveToLocal writes this userId_planId_date flag after a successful fetch, so later
            // calls on the same day for the same plan read the database instead of the network.
            boolean isHasRequest = SPUtils.getBoolean(mUserId + "_" + mMainPlanId + "_" + mCurrentDate);
            if (isHasRequest) { //先从数据库中读取
                loadActionListFromDB();
            } else { //重新请求网络并更新数据库
                Log.e(TAG, "请求网络方案列表。。。");
                RecoveryManager.getInstance().requestPlanList(new HttpCallBack() {
                    @Override
                    public void success(ServiceResult result) {
                        // With no leg chosen, the last plan having isChoosen == 1 wins, and the
                        // first left-leg plan is kept as a fallback. With a leg chosen, the first
                        // plan for that leg is taken. Example: leg empty, plans [leg "2", not
                        // chosen] and [leg "1", not chosen]: nothing is chosen, so the second plan
                        // is used.
                        ArrayList<PlanEntity> planList = ((PlanListResult) result).result_data;
                        PlanEntity planEntity = null;
                        PlanEntity firstLeftLegPlan = null;
                        if (planList.size() > 0) {
                            for (PlanEntity entity : planList) {
                                if (TextUtils.isEmpty(mWhichLeg)) {
                                    if (entity.isChoosen == 1)
                                        planEntity = entity;
                                    if (firstLeftLegPlan == null && entity.leg.equals("1")) {
                                        firstLeftLegPlan = entity;
                                    }
                                } else {
                                    if (entity.leg.equals(mWhichLeg)) {
                                        planEntity = entity;
                                        break;
                                    }
                                }
                            }

                            if (planEntity == null && firstLeftLegPlan != null) {
                                planEntity = firstLeftLegPlan;
                            }
                        }

                        if (planEntity != null) {
                            Log.e(TAG, "requestPlanList...planId:   " + planEntity.gid);
                            mDoctor = planEntity.dName;
                            mWhichLeg = planEntity.leg;
                            SPUtils.save("sp_key_flag_plan_leg" + mUserId, mWhichLeg);
                            // Passes false because the loading dialog from the start of this
                            // method is still showing; the chain ends in requestPlanData, which
                            // dismisses it.
                            changeMainPlan(planEntity.gid, false);
                        } else {
                            mDoctor = "";
                            if (mIsShowRequestToast) {
                                // Picks 左 or 右 from mWhichLeg; any value other than "1", including
                                // empty, gives 右.
                                StringUtils.showToast("您的医生还没有为您设置" + (mWhichLeg.equals("1") ? "左" : "右") + "腿方案");
                            }
                            LoadingDialog.dismiss(getActivity());
                            notifyActionListDataChanged();
                        }

                        String intro;
                        if (TextUtils.isEmpty(mDoctor)) {
                            intro = getString(R.string.into_plan_default_login);
                        } else {
                            // The name is wrapped here, so the intro shows the doctor in
                            // full-width parentheses.
                            mDoctor = "（" + mDoctor + "）";
                            intro = String.format(getString(R.string.into_plan_login), mDoctor);
                        }
                        setPlanIntroText(intro);
                    }

                    @Override
                    public void failure(ServiceError error) {
                        LoadingDialog.dismiss(mContext);
                        notifyActionListDataChanged();
                        if (mIsShowRequestToast) {
                            // The "登录无效" message triggers a re-login prompt; any other failure
                            // shows a short message without a spinner.
                            if (error.getMessage().equals("登录无效")) {
                                new PromptDialog(mContext, getString(R.string.title_dialog_prompt), "当前登录无效，是否重新登录？", new PromptDialog.ConfirmCallBack() {
                                    @Override
                                    public void onConfirm() {
                                        final Intent loginIntent = new Intent(mContext, LoginActivity.class);
                                        startActivity(loginIntent);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }).show();
                            } else {
                                LoadingDialog.showInViewWithoutIndicator(getActivity(), "请求方案列表失败", 2);
                            }
                        }
                    }
                });
            }
        } else {
            setPlanIntroText(getString(R.string.into_plan_default));
            // Logged-out users get the default plan's actions, which are never written to the
            // database.
            requestDefaultTaskList();
        }
    }

    /**
     * 查询当前指派的团队ID
     */
    private void queryDoctorTeamId() {
        // Runs the team lookup from a new thread. Both success and failure continue to
        // requestPlanData(false), so a failed team lookup does not block loading the task list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecoveryManager.getInstance().queryDoctorTeam(new HttpCallBack() {
                    @Override
                    public void success(ServiceResult result) {
                        requestPlanData(false);

                        DoctorTeamResultData data = ((DoctorTeamResult) result).result_data;
                        String currentRequestTeamId = data.teamId;
                        String oldTeamId = SPUtils.getString("sp_key_id_team_doctor");
                        Log.e(TAG, "oldTeamId:    " + oldTeamId + "   currentRequestTeamId:     " + currentRequestTeamId);
                        // The team id is saved only when it differs; saveToLocal later stamps the
                        // saved id on every cached action.
                        if (!oldTeamId.equals(currentRequestTeamId)) {
                            SPUtils.save("sp_key_id_team_doctor", currentRequestTeamId);
                        }
                    }

                    @Override
                    public void failure(ServiceError error) {
                        Log.e(TAG, "It is failed that query id of team!");
                        requestPlanData(false);
                    }
                });
            }
        }).start();
    }

    private void setPlanIntroText(String text) {
        // The img src text does not affect the result, because imageGetter returns the smile
        // drawable for any source.
        Spanned cs = Html.fromHtml("<label>" + text + "</label>" +
                "<img src='" + getResources().getDrawable(R.mipmap.smile) + "'/>", imageGetter, null);

        mTv_planIntro.setText(cs);
    }

    /**
     * 切换模板和绑定模板
     *
     * @param planGid
     * @param isShowLoading
     */
    private void changeMainPlan(final String planGid, final boolean isShowLoading) {
        if (isShowLoading) {
            LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        }

        RecoveryManager.getInstance().requestTemplateBinding(planGid, new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                mMainPlanId = planGid;
                SPUtils.save("sp_key_id_plan_main" + mUserId, mMainPlanId);
                queryDoctorTeamId();
            }

            @Override
            public void failure(ServiceError error) {
                if (mIsShowRequestToast || isShowLoading) {
                    LoadingDialog.showInViewWithoutIndicator(getActivity(), "切换方案失败", 2);
                } else {
                    LoadingDialog.dismiss(getActivity());
                }
            }
        });
    }

    /**
     * Fetches the current task list. A non-empty result is cached through saveToLocal, which also
     * sets today's fetched flag, and the adapter is notified on success or failure.
     */
    private void requestPlanData(final boolean isShowLoading) {
        Log.e(TAG, "请求网络");
        if (isShowLoading) {
            LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        }

        mRecoveryManager.requestTaskList(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                if (result != null) {
                    PlanEntity entity = ((DefaultPlanResult) result).result_data;
                    // A null lstOper becomes an empty list so the size checks and the adapter
                    // never see null.
                    mActionList = entity.lstOper != null ? entity.lstOper : new ArrayList<ActionEntity>();
                    if (mActionList != null && mActionList.size() > 0) {
                        saveToLocal();
                    }
                    notifyActionListDataChanged();
                }
                LoadingDialog.dismiss(mContext);
            }

            @Override
            public void failure(ServiceError error) {
                LoadingDialog.dismiss(mContext);
                notifyActionListDataChanged();
                if (mIsShowRequestToast) {
                    LoadingDialog.showInViewWithoutIndicator(getActivity(), "请求动作列表失败", 2);
                }
            }
        });

        // Sent right after the request is issued, not after its result, so listeners get the leg
        // even if the fetch fails.
        sendBroadcastForLegChange();
    }

    /**
     * Persists the leg for a logged-in user, then tells the calendar listeners the current leg
     * with their progress display turned off.
     */
    private void sendBroadcastForLegChange() {
        if (mUserId != null)
            SPUtils.save("sp_key_flag_plan_leg" + mUserId, mWhichLeg);
        Intent broadIntent = new Intent("action_change_data_calender_leg");
        broadIntent.putExtra("extra_key_leg", mWhichLeg);
        broadIntent.putExtra("extra_key_flag_progress_request_show", false);
        getActivity().sendBroadcast(broadIntent);
    }

    private void loadActionListFromDB() {
        Log.e(TAG, "读取数据库");
        // Matches ids built in saveToLocal by prefix: user "u1" and plan "p9" give the pattern
        // "u1_p9%".
        List<ActionEntity> actionList = mDbUtils.findAll(Selector.from(ActionEntity.class)
                .where("id", "like", mUserId + "_" + mMainPlanId + "%"));

        if (actionList != null && actionList.size() > 0) {
            // The team id comes from the first row, and after the loop mDoctor holds the last
            // row's doctorName. An empty result leaves mDoctor unchanged.
            SPUtils.save("sp_key_id_team_doctor", actionList.get(0).teamId);
            Log.e(TAG, "currentTeamId: " + actionList.get(0).teamId);
            for (ActionEntity entity : actionList) {
                mActionList.add(entity);
                mDoctor = entity.doctorName;
            }
        }

        notifyActionListDataChanged();
        setPlanIntroText(String.format(getString(R.string.into_plan_login), mDoctor));
        LoadingDialog.dismiss(getActivity());

        sendBroadcastForLegChange();
    }

    /**
     * Loads the default plan for logged-out users. Results only replace mActionList; nothing is
     * saved locally.
     */
    private void requestDefaultTaskList() {
        mRecoveryManager.requestDefaultPlan(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                LoadingDialog.dismiss(mContext);
                if (result != null) {
                    PlanEntity entity = ((DefaultPlanResult) result).result_data;
                    mActionList = entity.lstOper != null ? entity.lstOper : new ArrayList<ActionEntity>();
                    notifyActionListDataChanged();
                }
            }
            @Override
            public void failure(ServiceError error) {
                if (mIsShowRequestToast)
                    StringUtils.showToast(error.getMessage());
                LoadingDialog.dismiss(mContext);
                notifyActionListDataChanged();
            }
        });
    }

    private void saveToLocal() {
        // Deletes this user and plan's old rows first, so a refresh does not leave stale actions.
        // Lookup or delete errors are only logged and saving goes on.
        try {
            List<ActionEntity> actionList = mDbUtils.findAll(Selector.from(ActionEntity.class)
                    .where("id", "like", mUserId + "_" + mMainPlanId + "%"));

            if (actionList != null) {
                Log.e(TAG, "执行删除。。。。" + mWhichLeg);
                mDbUtils.deleteAll(actionList);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }

        for (ActionEntity entity : mActionList) {
            entity.planLeg = mWhichLeg;
            entity.pGid = mMainPlanId;
            entity.doctorName = mDoctor;
            // Composite key user_plan_action_leg, for example "u1_p9_a3_1"; its prefix is what
            // loadActionListFromDB and refreshActionListForUserSelect match with LIKE.
            entity.id = mUserId + "_" + entity.pGid + "_" + entity.gid + "_" + entity.planLeg;
            entity.teamId = SPUtils.getString("sp_key_id_team_doctor");
            entity.setTargetCount();
            mDbUtils.save(entity);
        }

        String date = DateUtils.getFormatDate(null, System.currentTimeMillis());
        Log.e(TAG, "saveToLocal....mMainPlanId: " + mMainPlanId);
        // The first key marks today's fetch for this plan. The second maps userId+leg to the plan
        // id, which refreshActionListForUserSelect reads when the leg toggles.
        SPUtils.save(mUserId + "_" + mMainPlanId + "_" + date, true);
        SPUtils.save(mUserId + mWhichLeg, mMainPlanId);
    }

    private void initView() {
        // The header is added before setAdapter, as ListView requires on older Android versions.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so real rows start at 1 and map to position - 1;
                // clicks on an empty list are ignored.
                if (mActionList.size() == 0 || position <= 0) {
                    return;
                }

                ActionEntity entity = mActionList.get(position - 1);
                // Skip types 3000 and 2000 open whatever their eCount is; other types need a
                // positive target count.
                if (entity.getActionSkipType() == 3000 || entity.getActionSkipType() == 2000 || entity.eCount > 0) {
                    selectSkipActivity(entity);
                } else {
                    StringUtils.showToast("动作目标值：" + entity.eCount + "无效");
                }
            }
        });
    }

    private void selectSkipActivity(ActionEntity action) {
        Intent intent = new Intent();
        intent.putExtra("extra_action_entity", action);
        boolean isConnect = Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED;
        // Type 3000 opens the video even when disconnected. Every other type needs a Bluetooth
        // connection, and without one the connection screen opens instead.
        if (action.getActionSkipType() == 3000) {
            intent.setClass(getActivity(), VideoWatchActivity.class);
        } else {
            if (isConnect) {
                switch (action.getActionSkipType()) {
                    case 1100: //连续动作
                        intent.setClass(mContext, TraceAngelActivity.class);
                        break;
                    case 2000: //测量类动作
                        intent.setClass(mContext, MeasureAngelActivity.class);
                        break;
                    case 1200: //动态倾斜训练
                        intent.setClass(mContext, TraceHeightActivity.class);
                        break;
                    case 1101: //近测动作
                        intent.setClass(mContext, ShortTraceAngelActivity.class);
                        break;
                    case 1102: //远测动作
                        intent.setClass(mContext, LongTraceAngelActivity.class);
                        break;
                }

            } else {
                intent.setClass(mContext, ConnectHardwareActivity.class);
            }
        }

        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity that registered the receiver in intData.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Cached in a row view's tag so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        ImageView iv_icon;
        TextView tv_actionName;
        TextView tv_play;
        TextView tv_targetValue;
        TextView tv_valueText;
        TextView tv_value;
        TextView tv_value_unfinished;
    }

    /**
     * Toggles the refresh hint for the empty case before notifying the adapter.
     */
    private void notifyActionListDataChanged() {
        if (mActionList.size() > 0) {
            mTv_refresh.setVisibility(View.GONE);
        } else {
            mTv_refresh.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows come from mActionList; every row shares one sticky header that holds the leg toggle and
     * the plan-refresh action.
     */
    class ActionsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(mContext, R.layout.item_list_action_header_sticky, null);
            // The checked state is set before the listener is attached, so building the header
            // does not trigger a reload.
            mTb_switch = (ToggleButton) view.findViewById(R.id.tb_switch);
            TextView tv_update = (TextView) view.findViewById(R.id.item_list_action_sticky_refresh);
            mTb_switch.setChecked(mWhichLeg.equals("1"));
            mTb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsShowRequestToast = true;
                    // Checked means left leg ("1") and unchecked means right leg ("2").
                    if (isChecked) {
                        mWhichLeg = "1";
                    } else {
                        mWhichLeg = "2";
                    }
                    Log.e(TAG, "onCheckedChanged....mMainPlanId: " + mMainPlanId);
                    refreshActionListForUserSelect();
                }
            });

            tv_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PromptDialog(mContext, getString(R.string.title_dialog_prompt), getString(R.string.prompt_dialog_conform_update_plan), new PromptDialog.ConfirmCallBack() {
                        @Override
                        public void onConfirm() {
                            // Rebinds the current main plan with a loading dialog; on success this
                            // runs the team query and a fresh task list fetch.
                            changeMainPlan(mMainPlanId, true);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).show();
                }
            });
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // The same id for every row, so the list has a single header section.
            return -1;
        }

        @Override
        public int getCount() {
            // When the list is empty this returns 1, so getView produces one empty placeholder
            // row.
            return mActionList.size() > 0 ? mActionList.size() : mActionList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mActionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActionEntity action;

            // The placeholder row is a bare TextView. getView below rebuilds any recycled TextView
            // because it carries no holder tag.
            if (mActionList.size() == 0 && position == 0) {
                return new TextView(mContext);
            }

            final ViewHolder holder;
            if (convertView instanceof TextView || convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_list_action, null);
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.item_action_iv_image);
                holder.tv_actionName = (TextView) convertView.findViewById(R.id.item_action_name);
                holder.tv_play = (TextView) convertView.findViewById(R.id.item_action_play);
                holder.tv_targetValue = (TextView) convertView.findViewById(R.id.item_action_targetValue);
                holder.tv_valueText = (TextView) convertView.findViewById(R.id.item_action_tv_valueText);
                holder.tv_value = (TextView) convertView.findViewById(R.id.item_action_value);
                holder.tv_value_unfinished = (TextView) convertView.findViewById(R.id.item_action_unFinishValue);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            action = mActionList.get(position);
            ImageUtils.setAvatarsUrl(action.pic, holder.iv_icon);
            holder.tv_actionName.setText(action.name);
            // The target text uses the group count, the count per group and the unit.
            String targetValue = String.format(getString(R.string.value_target_action_group), action
                    .gCount, action.eCount, action.getUnit());
            String valueText = "";
            String valueUnit = "度";
            // The label and unit depend on the skip type. 1100 shows a max angle in 度, and 1101
            // and 1200 show a max score in 分. 1102 takes its label from the action type, uses 分
            // and a time-based target. 2000 shows a min angle. Any other type gets an empty label
            // and 度.
            switch (action.getActionSkipType()) {
                case 1100: //连续动作
                    valueText = getString(R.string.maxAngle);
                    break;
                case 1101: //近测动作
                case 1200: //动态倾斜训练
                    valueText = getString(R.string.maxScore);
                    valueUnit = "分";
                    break;
                case 1102: //远测动作
                    switch (action.type) {
                        case ActionEntity.ZHUDONGQUXI:
                            valueText = getString(R.string.maxAngle);
                            break;
                        case ActionEntity.SHENXIXUNLIAN:
                            valueText = getString(R.string.minAngle_action);
                            break;
                    }
                    valueUnit = "分";
                    targetValue = String.format(getString(R.string.value_target_action_time), action
                            .gCount, action.eCount, action.getUnit());
                    break;
                case 2000: //测量类动作
                    valueText = getString(R.string.minAngle_action);
                    break;
            }

            holder.tv_valueText.setText(valueText);
            holder.tv_targetValue.setText(targetValue);
            String value = "----";
            // A negative value means no result yet and is shown as "----".
            if (action.value >= 0)
                value = action.value + valueUnit;
            holder.tv_value.setText(value);
            // Remaining count, for example target 30 with 12 finished shows "18".
            holder.tv_value_unfinished.setText((action.targetCount - action.finishedCount) + "");

            // The play button opens the video for this row's action, whatever its skip type.
            holder.tv_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent videoIntent = new Intent(getActivity(), VideoWatchActivity.class);
                    videoIntent.putExtra("extra_action_entity", action);
                    startActivity(videoIntent);
                }
            });
            return convertView;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsShowRequestToast = false;
            Log.e(TAG, "receive a broadcast............");
            if ("statusChanged_login".equals(intent.getAction())) {
                if (AuthManager.getInstance().isAuthenticated()) {
                    // After a login change the per-user state is reloaded, or cleared on logout,
                    // before the header and list are refreshed.
                    mUserId = AuthManager.getInstance().getAccessToken().getUserId();
                    mWhichLeg = SPUtils.getString("sp_key_flag_plan_leg" + mUserId);
                    mMainPlanId = SPUtils.getString("sp_key_id_plan_main" + mUserId);
                } else {
                    mUserId = null;
                    mWhichLeg = "";
                }
                setSportsAmount();
                requestPlanListForTaskList();
            } else if ("dataChanged_plan".equals(intent.getAction())) {
                String leg = intent.getStringExtra("extra_key_leg");
                mSelectPlanId = intent.getStringExtra("extra_key_entity_plan_id");
                // The existing comment explains when the doctor extra is present; it refreshes the
                // intro right away.
                if (intent.hasExtra("extra_key_entity_plan_doctor")) { //只有切换方案时带医生，练习页只带动作
                    mDoctor = "（" + intent.getStringExtra("extra_key_entity_plan_doctor") + "）";
                    setPlanIntroText(String.format(getString(R.string.into_plan_login), mDoctor));
                }
                // If the broadcast names another leg, setting the toggle fires its listener only
                // when the checked state actually changes. That listener refreshes with
                // mSelectPlanId still set. Example: mWhichLeg "2", leg "1", plan "p5": the toggle
                // turns on, the leg becomes "1", and changeMainPlan("p5") runs. A missing leg
                // reloads the whole list.
                if (TextUtils.isEmpty(mSelectPlanId) || TextUtils.isEmpty(leg) || !leg.equals(mWhichLeg)) {
                    if (!TextUtils.isEmpty(leg)) {
                        mTb_switch.setChecked(leg.equals("1"));
                    } else {
                        requestPlanListForTaskList();
                    }
                } else {
                    refreshActionListForUserSelect();
                }
            } else if ("amount_sports_update".equals(intent.getAction())) {
                setSportsAmount();
            }
        }
    };

    /**
     * 用户点击切换方案后，通过setCheck或者通过查询数据库更新数据
     */
    private void refreshActionListForUserSelect() {
        if (TextUtils.isEmpty(mSelectPlanId)) {
            String queryCondition;
            String historyLegMainPlanId = SPUtils.getString(mUserId + mWhichLeg);
            if (TextUtils.isEmpty(historyLegMainPlanId)) { //查询方案列表，查找对应腿方案ID
                // Example: user "u1" and leg "1" give the pattern "u1%1", which matches ids ending
                // in the leg part written by saveToLocal.
                queryCondition = mUserId + "%" + mWhichLeg;
            } else {
                queryCondition = mUserId + "_" + historyLegMainPlanId + "%";
            }
            ActionEntity entity = mDbUtils.findFirst(Selector.from(ActionEntity.class)
                    .where("id", "like", queryCondition));
            if (entity != null) {
                mMainPlanId = entity.pGid;
                SPUtils.save("sp_key_id_plan_main" + mUserId, mMainPlanId);
            } else {
                mMainPlanId = "";
                SPUtils.save("sp_key_id_plan_main" + mUserId, mMainPlanId);
            }
            requestPlanListForTaskList();
        } else {
            // A plan chosen elsewhere is bound directly, and the id is cleared so the next toggle
            // falls back to the cached lookup.
            changeMainPlan(mSelectPlanId, false);
            mSelectPlanId = null;
        }
    }

}
