/*
 * Shows the patient's doctors and pending doctor applications in a pull-to-refresh list, and lets
 * the user add a doctor. requestDoctorList runs on every resume, on pull-to-refresh and on a tap
 * on the empty view. On success it rebuilds the shared mDoctorList as one flat list: a title row,
 * then the doctor rows, for each group that has entries. It then installs a fresh
 * DoctorListAdapter, which reads mDoctorList directly and picks each row's layout by its itemType.
 * Tapping an accepted doctor opens a chat, while an applying doctor's row offers a cancel button
 * that sends a request and reloads the list. The title bar's right image opens a popup that leads
 * to a search screen or a scan screen.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.chat.ChatRoomActivity;
import com.sytenia.bonedict.patient.custom.xlist.XListView;
import com.sytenia.bonedict.patient.entity.DoctorDetails;
import com.sytenia.bonedict.patient.entity.DoctorListEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.result.DoctorListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.StringUtils;

import java.util.ArrayList;

/**
 * 我的医生列表页面
 */
@InjectLayer(R.layout.activity_doctor_list)
public class DoctorListActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.myDoctor_listView)
    private XListView mLv_doctor;

    private PopupWindow mPopupWindow;
    /**
     * These values are also the adapter's view types, so they must stay within 0 to mItemTypeCount
     * - 1, as BaseAdapter requires getItemViewType to lie in [0, getViewTypeCount()).
     */
    public static final int ITEM_TYPE_TEXT = 0;
    public static final int ITEM_TYPE_DOCTOR = 1;
    public int mItemTypeCount = 2;
    /**
     * One flat list holds both title rows and doctor rows. The adapter, the item-click listener
     * and each reply all share it, so a row's index here is the adapter position.
     */
    public ArrayList<DoctorDetails> mDoctorList;

    @InjectView(R.id.myDoctor_emptyView)
    private TextView mtv_emptyView;

    /**
     * mDoctorList is created here because requestDoctorList's success callback clears it and
     * appends to it.
     */
    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_myDoctor));
        // The listener is this activity, so the tap reaches onClick, whose title_iv_right case
        // opens the add-doctor popup.
        setRightImage(R.mipmap.img_conversation_add, this);
        mDoctorList = new ArrayList<DoctorDetails>();
        mLv_doctor.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the whole list. The success and failure callbacks both
                // call stopRefresh to close the header again.
                requestDoctorList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        // A tap on the empty-state text retries the request through onClick.
        mtv_emptyView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Reloading on each resume refreshes the list after the user comes back from the search,
        // scan or chat screens.
        requestDoctorList();
        super.onResume();
    }

    /**
     * A new popup and view are built on every call. The width is measured before showing so that
     * the drop-down can be shifted left by it.
     */
    private void showPopupWindow() {
        View popupView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_popupwidow_adddoctor, null);
        // A MeasureSpec of 0 means UNSPECIFIED, so the view measures to its natural size, and
        // getMeasuredWidth below is valid before the popup is shown.
        popupView.measure(0, 0);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(popupView);
        LinearLayout ll_first = (LinearLayout) popupView.findViewById(R.id.pop_ll_first);
        LinearLayout ll_second = (LinearLayout) popupView.findViewById(R.id.pop_ll_second);
        ll_first.setOnClickListener(this);
        ll_second.setOnClickListener(this);
        mPopupWindow.setFocusable(true);
        // A non-null background, together with setFocusable(true), lets outside touches and the
        // back key dismiss the popup.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.update();
        View anchor = getActionBar().getCustomView().findViewById(R.id.title_iv_right);
        int popupWidth = mPopupWindow.getContentView().getMeasuredWidth();
        Log.e("location", "popWindow.width: " + mPopupWindow.getContentView().getMeasuredWidth() + "............height:" + mPopupWindow.getContentView().getMeasuredHeight());
        // Align the popup's right edge with the anchor, inset by 5dp
        int xoff = -popupWidth + anchor.getWidth() - AndTools.dp2px(this, 5.0F);
        int yoff = AndTools.dp2px(this, 5.0F);
        // For example, with popupWidth 300px, an anchor 48px wide and 5dp = 10px at density 2,
        // xoff = -300 + 48 - 10 = -262. The popup spans from anchor.left - 262 to anchor.left +
        // 38, which puts its right edge 10px inside the anchor's right edge, and it drops 10px
        // below the anchor.
        mPopupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * A loading dialog is shown before the request, and each callback dismisses it.
     */
    private void requestDoctorList() {
        LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        DoctorManager.getInstance().requestDoctorList(new HttpCallBack() {

            @Override
            public void success(ServiceResult result) {
                mLv_doctor.stopRefresh();
                LoadingDialog.dismiss(mContext);
                // Cleared here, when the reply is in, because the lines below append to this same
                // list, which the shown adapter reads until the new one is set.
                if (mDoctorList.size() > 0) {
                    mDoctorList.clear();
                }
                // The cast assumes DoctorManager answers this request with a DoctorListResult. The
                // entity carries two separate lists: accepted doctors and pending applications.
                DoctorListEntity doctorListEntity = ((DoctorListResult) result).result_data;
                // isEmpty stays true only when both lists are null or empty. It picks between the
                // empty view and the list.
                boolean isEmpty = true;
                ArrayList<DoctorDetails> doctorList = doctorListEntity.doctorList;
                ArrayList<DoctorDetails> applyList = doctorListEntity.applyList;

                if (doctorList != null && doctorList.size() > 0) {
                    isEmpty = false;
                    // Each non-empty group gets a title row first. For example, 2 doctors and 1
                    // application give 5 rows: title, doctor, doctor, title, application.
                    mDoctorList.add(new DoctorDetails(ITEM_TYPE_TEXT, getString(R.string.doctor)));
                    for (DoctorDetails doctorDetails : doctorList) {
                        doctorDetails.itemType = ITEM_TYPE_DOCTOR;
                        // isChat marks accepted doctors. It decides whether a tap opens a chat and
                        // whether the cancel button is hidden.
                        doctorDetails.isChat = true;
                        mDoctorList.add(doctorDetails);
                    }
                }
                if (applyList != null && applyList.size() > 0) {
                    isEmpty = false;
                    mDoctorList.add(new DoctorDetails(ITEM_TYPE_TEXT, getString(R.string.applying)));
                    for (DoctorDetails doctorDetails : applyList) {
                        doctorDetails.itemType = ITEM_TYPE_DOCTOR;
                        doctorDetails.isChat = false;
                        mDoctorList.add(doctorDetails);
                    }
                }
                // A new adapter is set on every reply, so the list redraws from the rebuilt
                // mDoctorList.
                mLv_doctor.setAdapter(new DoctorListAdapter());
                if (isEmpty) {
                    mtv_emptyView.setVisibility(View.VISIBLE);
                } else {
                    mtv_emptyView.setVisibility(View.GONE);
                    // The item-click listener is only attached when at least one group has rows.
                    mLv_doctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The list has a header view, so positions are offset by one
                            DoctorDetails doctorDetails = mDoctorList.get(position - 1);
                            // Rows for applying doctors have isChat false, so tapping them does
                            // nothing.
                            if (doctorDetails.isChat) {
                                ChatRoomActivity.chatByDoctor(DoctorListActivity.this, doctorDetails);
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(ServiceError error) {
                mLv_doctor.stopRefresh();
                LoadingDialog.dismiss(mContext);
                // When the error message contains the invalid-login marker, a fixed re-login
                // prompt is shown instead of the raw message.
                if (error.getMessage().contains("登录无效")) {
                    StringUtils.showToast("当前用户登录无效，请重新登录");
                } else {
                    StringUtils.showToast(error.getMessage());
                }
            }
        });
    }

    private void startRoomActivity(AVIMConversation conversation) {
        Intent intent = new Intent(mContext, ChatRoomActivity.class);
        intent.putExtra("convid", conversation.getConversationId());
        startActivity(intent);
    }

    /**
     * View holders are stored in each row view's tag so that recycled rows skip findViewById.
     */
    static final class DoctorInfoViewHolder {
        public ImageView avatars;
        public TextView name;
        public Button cancelApply;
    }

    static final class TitleViewHolder {
        public TextView titleName;
    }

    /**
     * DoctorListAdapter reads mDoctorList live and has no copy, so the list must not change while
     * the adapter is showing it without the list being refreshed.
     */
    class DoctorListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDoctorList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDoctorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return mItemTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The value is the itemType set when the list was built, either ITEM_TYPE_TEXT or
            // ITEM_TYPE_DOCTOR.
            return mDoctorList.get(position).itemType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            final DoctorDetails doctor = mDoctorList.get(position);
            TitleViewHolder titleViewHolder = null;
            DoctorInfoViewHolder infoViewHolder = null;
            // The list recycles views per view type, so a non-null convertView always has the same
            // type as this row, and the tag cast below matches it.
            if (convertView == null) {
                switch (type) {
                    case ITEM_TYPE_TEXT:
                        convertView = View.inflate(mContext, R.layout.item_list_text, null);
                        titleViewHolder = new TitleViewHolder();
                        titleViewHolder.titleName = (TextView) convertView.findViewById(R.id.item_text_name);
                        convertView.setTag(titleViewHolder);
                        break;
                    case ITEM_TYPE_DOCTOR:
                        convertView = View.inflate(mContext, R.layout.item_list_doctor, null);
                        infoViewHolder = new DoctorInfoViewHolder();
                        infoViewHolder.avatars = (ImageView) convertView.findViewById(R.id.item_doctor_avatars);
                        infoViewHolder.name = (TextView) convertView.findViewById(R.id.item_doctor_name);
                        infoViewHolder.cancelApply = (Button) convertView.findViewById(R.id.item_doctor_apply);
                        convertView.setTag(infoViewHolder);
                        break;
                }
            } else {
                switch (type) {
                    case ITEM_TYPE_TEXT:
                        titleViewHolder = (TitleViewHolder) convertView.getTag();
                        break;
                    case ITEM_TYPE_DOCTOR:
                        infoViewHolder = (DoctorInfoViewHolder) convertView.getTag();
                        break;
                }
            }
            switch (type) {
                case ITEM_TYPE_TEXT:
                    titleViewHolder.titleName.setText(doctor.itemName);
                    break;
                case ITEM_TYPE_DOCTOR:
                    ImageUtils.setAvatarsUrl(doctor.avatars, infoViewHolder.avatars);
                    infoViewHolder.name.setText(doctor.name);
                    // The cancel button is shown only for pending applications and hidden for
                    // accepted doctors.
                    if (doctor.isChat) {
                        infoViewHolder.cancelApply.setVisibility(View.GONE);
                    } else {
                        infoViewHolder.cancelApply.setVisibility(View.VISIBLE);
                    }
                    // The listener is set again on every bind because recycled views would
                    // otherwise keep a listener that captured another row's doctor.
                    infoViewHolder.cancelApply.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
                            // On success a toast is shown and requestDoctorList reloads the list,
                            // so the rows reflect the cancelled application.
                            DoctorManager.getInstance().requestCheckIn(doctor.gdId, "0", "", new HttpCallBack() {

                                @Override
                                public void success(ServiceResult result) {
                                    LoadingDialog.dismiss(mContext);
                                    showToast(getString(R.string.message_success_cancelApply));
                                    requestDoctorList();
                                }

                                @Override
                                public void failure(ServiceError error) {
                                    LoadingDialog.dismiss(mContext);
                                    showToast(error.getMessage());
                                }
                            });
                        }
                    });
                    break;
            }
            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        // One handler serves the empty view, the title image and both popup entries, matched by
        // view id.
        switch (v.getId()) {
            case R.id.myDoctor_emptyView:
                requestDoctorList();
                break;
            case R.id.title_iv_right:
                showPopupWindow();
                break;
            case R.id.pop_ll_first:
                // Both popup entries start their screen and then dismiss the popup. mPopupWindow
                // is set by showPopupWindow, which runs before these entries exist.
                startActivity(new Intent(mContext, searchDoctorActivity.class));
                mPopupWindow.dismiss();
                break;
            case R.id.pop_ll_second:
                startActivity(new Intent(mContext, ScanDoctorActivity.class));
                mPopupWindow.dismiss();
                break;
        }
    }
}
