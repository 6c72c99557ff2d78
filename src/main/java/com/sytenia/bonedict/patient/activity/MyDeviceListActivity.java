/*
 * Shows the devices stored in the local database for the signed-in user and lets the user set or
 * clear the default device, delete a device or rename one. init gets the access token and calls
 * initList only when a token exists. initList queries the rows, switches the empty view, and
 * rebuilds the adapter and the item click listener. Each dialog action writes to the database and
 * then calls initList again, so the list is redrawn from the stored rows.
 */
package com.sytenia.bonedict.patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.db.DeviceTable;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.CommonAdapter;
import com.sytenia.bonedict.patient.utils.EditorDialog;
import com.sytenia.bonedict.patient.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的设备列表页
 */
@InjectLayer(R.layout.activity_device_list)
public class MyDeviceListActivity extends BaseActivity {

    @InjectView(R.id.myDeviceList_list)
    private ListView mLv_list;

    @InjectView(R.id.myDeviceList_emptyView)
    private TextView mTv_emptyView;

    /**
     * Replaced by each initList call; the click listener reads rows from it by position.
     */
    private List<DeviceTable> mDeviceList = new ArrayList<>();
    private DbUtils mDbUtils;
    private AccessToken token;

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_hardware_myDevice));
        mDbUtils = App.appDbUtils;
        // Without a token there is no user id to filter on, so no query runs and the list stays
        // unpopulated.
        token = AuthManager.getInstance().getAccessToken();
        if (token != null) {
            initList();
        }
    }

    private void initList() {
        // The like pattern matches ids that begin with the user id, e.g. user id 42 selects rows
        // whose id starts with 42.
        mDeviceList = mDbUtils.findAll(Selector.from(DeviceTable.class).where("id", "like", token.getUserId() + "%"));
        // When the query returns null, nothing below runs and the previous adapter and listener
        // stay in place.
        if (mDeviceList != null) {
            if (mDeviceList.size() > 0) {
                mTv_emptyView.setVisibility(View.GONE);
            } else {
                mTv_emptyView.setVisibility(View.VISIBLE);
            }
            mLv_list.setAdapter(new CommonAdapter<DeviceTable>(mContext, mDeviceList, R.layout.item_list_my_devices) {
                @Override
                public void convert(ViewHolder viewHolder, final DeviceTable dataItem) {
                    String name = dataItem.name;
                    TextView nameView = (TextView) viewHolder.getView(R.id.item_device_tv_name);
                    View defaultView = viewHolder.getView(R.id.item_device_iv_default);
                    // An empty or null name falls back to the unknown-device string, and the row
                    // then reads name, three spaces, device id.
                    if (TextUtils.isEmpty(name)) {
                        name = getString(R.string.name_device_unknown);
                    }
                    String text = name + "   " + dataItem.getDeviceId();
                    if (dataItem.isDefault) {
                        defaultView.setVisibility(View.VISIBLE);
                    } else {
                        defaultView.setVisibility(View.GONE);
                    }
                    nameView.setText(text);
                }
            });
            mLv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The row is held in a final variable so the dialog callbacks act on the
                    // tapped device even after initList replaces mDeviceList.
                    final DeviceTable device = mDeviceList.get(position);

                    // The first dialog slot flips between clearing and setting the default,
                    // depending on the device's current flag.
                    String defaultText = device.isDefault ? "取消默认" : "设为默认";
                    String space7 = "       ";
                    String space5 = "     ";
                    // Leading spaces pad the labels: seven before the four-character labels and
                    // five before the five-character one.
                    String[] items = new String[]{space7 + defaultText, space7 + "删除设备", space5 + "重命名设备"};
                    final Dialog dialog = new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Clearing writes only this row; setting goes through
                                    // updateDeviceList so the other listed devices lose their
                                    // default flag.
                                    if (device.isDefault) {
                                        device.isDefault = false;
                                        mDbUtils.update(device);
                                        initList();
                                    } else {
                                        updateDeviceList(device);
                                        initList();
                                    }
                                    break;
                                case 1:
                                    mDbUtils.deleteById(DeviceTable.class, device.id);
                                    initList();
                                    break;
                                case 2:
                                    new EditorDialog(mContext, "设备重命名", device.name, new EditorDialog.ConfirmCallBack() {
                                        @Override
                                        public void onConfirm(String content) {
                                            // The edited text is stored as entered; an empty name
                                            // later shows as the unknown-device label.
                                            device.name = content;
                                            mDbUtils.update(device);
                                            initList();
                                        }
                                    }).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).create();
                    //去掉对话框标题
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The size change is applied to the window after show(); the width is 200dp
                    // converted to pixels for this screen.
                    dialog.show();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.width = AndTools.dp2px(mContext, 200f);
                    dialog.getWindow().setAttributes(lp);
                }
            });
        }
    }

    /**
     * Writes every device in mDeviceList, one update per row, and sets isDefault only where the id
     * equals the chosen one, so with three devices there are three writes and one default.
     */
    private void updateDeviceList(DeviceTable device) {
        for (DeviceTable model : mDeviceList) {
            if (model.id.equals(device.id)) {
                model.isDefault = true;
            } else {
                model.isDefault = false;
            }
            mDbUtils.update(model);
        }
    }
}
