/*
 * Lists the user's plans from RecoveryManager and lets the user bind another plan as the main one.
 * init reads the stored main-plan id for this user and requests the list. When a loaded list
 * contains that id while mIsChangeMainPlan is still true, changeMainPlan binds that plan without a
 * toast. Each successful binding clears the flag and requests the list again, so the silent
 * binding is retried on later loads only until one binding succeeds. A user-confirmed binding also
 * shows a toast and sends a dataChanged_plan broadcast carrying the plan's leg, id and doctor
 * name.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.xlist.XListView;
import com.sytenia.bonedict.patient.entity.PlanEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.PlanListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.CommonAdapter;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;
import com.sytenia.bonedict.patient.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的方案列表页
 *
 */
@InjectLayer(R.layout.activity_my_plans)
public class MyPlansActivity extends BaseActivity {

    @InjectView(R.id.myPlans_listView)
    private XListView mLv_plans;

    @InjectView(R.id.myPlans_emptyView)
    private TextView mTv_empty;

    private List<PlanEntity> mPlanList = new ArrayList<>();

    private String mCurrentPlanId;
    private PlanAdapter mPlanAdapter;

    /**
     * Stays true until a binding succeeds; while it is true, each loaded list can trigger a silent
     * binding of mCurrentPlanId.
     */
    private boolean mIsChangeMainPlan = true;

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_myPlan));
        String userId = AuthManager.getInstance().getAccessToken().getUserId();
        // The preference key is a fixed prefix plus the user id, so each user keeps a separate
        // main-plan id; this screen reads it only once, in init.
        mCurrentPlanId = SPUtils.getString("sp_key_id_plan_main" + userId);
        Log.e("MyPlansActivity", "planId:   " + mCurrentPlanId);

        mPlanAdapter = new PlanAdapter(mContext, mPlanList, R.layout.item_list_plan);
        mLv_plans.setAdapter(mPlanAdapter);
        mLv_plans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions run one ahead of mPlanList indices, so position 1 is the first plan.
                final PlanEntity planEntity = mPlanList.get(position - 1);
                // An isChoosen of 1 is the flag that also shows the main icon on the row, so
                // tapping that plan only shows a toast.
                if (planEntity.isChoosen == 1) {
                    showToast(getString(R.string.prompt_plan_main_already));
                } else {
                    new PromptDialog(mContext, "更换主方案", "要设置当前方案为主方案吗？", new PromptDialog.ConfirmCallBack() {
                        @Override
                        public void onConfirm() {
                            // The loading dialog shown here is dismissed by either callback of
                            // changeMainPlan.
                            LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
                            changeMainPlan(planEntity, true);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).show();
                }
            }
        });
        mLv_plans.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                requestPlans();
            }

            @Override
            public void onLoadMore() {
            }
        });
        requestPlans();
    }

    private void changeMainPlan(final PlanEntity planEntity, final boolean isShowToast) {
        RecoveryManager.getInstance().requestTemplateBinding(planEntity.gid, new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                LoadingDialog.dismiss(mContext);
                // Clearing the flag before requestPlans stops the reloaded list from calling
                // changeMainPlan again, which would otherwise repeat bind and reload without end.
                mIsChangeMainPlan = false;
                if (isShowToast) {
                    showToast("更换主方案成功");
                }
                // Silent bindings started from requestPlans skip the broadcast as well as the
                // toast.
                if (isShowToast) {
                    Intent intent = new Intent("dataChanged_plan");
                    intent.putExtra("extra_key_leg", planEntity.leg);
                    intent.putExtra("extra_key_entity_plan_id", planEntity.gid);
                    intent.putExtra("extra_key_entity_plan_doctor", planEntity.dName);
                    sendBroadcast(intent);
                }
                requestPlans();
            }

            @Override
            public void failure(ServiceError error) {
                LoadingDialog.dismiss(mContext);
                if (isShowToast) {
                    showToast("更换主方案失败");
                }
            }
        });
    }

    private void requestPlans() {
        LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        RecoveryManager.getInstance().requestPlanList(new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
                LoadingDialog.dismiss(mContext);
                mLv_plans.stopRefresh();
                PlanEntity currentPlanEntity = null;
                // The reply's list replaces mPlanList, so the adapter, which was built with the
                // earlier list object, is handed the new one through notify.
                mPlanList = ((PlanListResult) result).result_data;
                if (mPlanList.size() > 0) {
                    // Linear search for the stored id; when none matches, currentPlanEntity stays
                    // null and no binding is attempted.
                    for (PlanEntity model : mPlanList) {
                        if (model.gid.equals(mCurrentPlanId)) {
                            currentPlanEntity = model;
                            break;
                        }
                    }
                    //如果当前选中的方案有效，则设置
                    if (mIsChangeMainPlan && currentPlanEntity != null) {
                        changeMainPlan(currentPlanEntity, false);
                    }

                    mTv_empty.setVisibility(View.GONE);
                    mPlanAdapter.notify(mPlanList);
                } else {
                    mTv_empty.setVisibility(View.VISIBLE);
                    mPlanAdapter.notify(mPlanList);
                }
            }

            @Override
            public void failure(ServiceError error) {
                Log.e("MyPlansActivity", "get plan list is failed...." + error.getMessage());
                LoadingDialog.dismiss(mContext);
                // A message containing the invalid-login phrase gets a fixed toast asking the user
                // to log in again; any other message is shown as received.
                if (error.getMessage().contains("登录无效")) {
                    StringUtils.showToast("当前用户登录无效，请重新登录");
                } else {
                    StringUtils.showToast(error.getMessage());
                }
                mLv_plans.stopRefresh();
            }
        });
    }

    class PlanAdapter extends CommonAdapter<PlanEntity> {

        public PlanAdapter(Context context, List<PlanEntity> data, int itemLayoutId) {
            super(context, data, itemLayoutId);
        }

        @Override
        public void convert(ViewHolder viewHolder, PlanEntity dataItem) {
            // The title is the plan name followed by the trimmed doctor name in full-width
            // parentheses, e.g. name A and doctor " B " give A（B）.
            viewHolder.setText(R.id.item_plan_name, dataItem.name + "（" + dataItem.dName.trim() + "）");

            TextView intro = (TextView) viewHolder.getView(R.id.item_plan_intro);
            ImageView iv_main = (ImageView) viewHolder.getView(R.id.item_plan_iv_main);

            intro.setText(dataItem.slogan);
            viewHolder.setImageByUrl(R.id.item_plan_avatars, StringUtils.getImageUrl(dataItem.pic), true);
            // Only an isChoosen of 1 shows the main-plan icon; any other value hides it, which
            // also clears the icon on recycled rows.
            if (dataItem.isChoosen == 1) {
                iv_main.setVisibility(View.VISIBLE);
            } else {
                iv_main.setVisibility(View.GONE);
            }
        }
    }
}
