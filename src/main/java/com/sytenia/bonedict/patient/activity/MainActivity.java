/*
 * Hosts five tab fragments in a pager that cannot be swiped, linked to a bottom radio group, and
 * does start-up work once the views are injected. When the user is signed in, initData uploads
 * locally stored exercise data in the background over Wi-Fi, sets a per-user plan flag, and signs
 * in to conversations. It also registers social share handlers and starts an update check. Tab
 * buttons and pager pages map by index 0 to 4 in both directions. Leaving needs a double Back
 * press, and finish() stops the Bluetooth service when a device is connected and clears the
 * app-running flag.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RadioGroup;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.github.mikephil.charting.utils.Utils;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.custom.NoSlideViewPager;
import com.sytenia.bonedict.patient.db.ExerciseValueTable;
import com.sytenia.bonedict.patient.db.SportsAmountTable;
import com.sytenia.bonedict.patient.fragment.CalendarFragment;
import com.sytenia.bonedict.patient.fragment.ConversationsFragment;
import com.sytenia.bonedict.patient.fragment.EncyclopediaFragment;
import com.sytenia.bonedict.patient.fragment.ExerciseFragment;
import com.sytenia.bonedict.patient.fragment.SettingsFragment;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@InjectLayer(R.layout.activity_main)
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
    ViewPager.OnPageChangeListener {
  @InjectView(R.id.main_viewPager)
  private NoSlideViewPager mViewPager;
  @InjectView(R.id.main_radioGroup)
  private RadioGroup mRadioGroup;

  /**
   * The array order sets each tab's index, which onCheckedChanged and onPageSelected both rely on.
   */
  private Fragment[] mFrags =
      new Fragment[] {new EncyclopediaFragment(), new CalendarFragment(), new ExerciseFragment(),
          new ConversationsFragment(), new SettingsFragment()};
  private static final String TAG = "MainActivity";
  private DbUtils mDbUtils;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @InjectInit
  private void initData() {
    // Must be assigned before upLoadLocalData, which reads and deletes rows through it.
    mDbUtils = App.appDbUtils;
    upLoadLocalData();
    // 向IM Server注册登录
    if (AuthManager.getInstance().isAuthenticated()) {
      String userId = AuthManager.getInstance().getAccessToken().getUserId();
      // The key includes the user id, so each user gets the flag once; an existing value is kept.
      if (TextUtils.isEmpty(SPUtils.getString("sp_key_flag_plan_leg" + userId))) {
        SPUtils.save("sp_key_flag_plan_leg" + userId, "1");
      }
      AuthManager.getInstance().loginConversation();
    }
    initUmengSDK();
    Utils.init(this);
    mViewPager.setPagingEnabled(false);
    mRadioGroup.setOnCheckedChangeListener(this);
    mViewPager.setOnPageChangeListener(this);
    // The limit equals the tab count, so every fragment stays alive while other tabs are shown.
    mViewPager.setOffscreenPageLimit(mFrags.length);
    mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
    // Opens on the exercise tab at index 2.
    mViewPager.setCurrentItem(2);
    // Runs the update check with the SDK's own UI; nothing extra happens when the check completes.
    BDAutoUpdateSDK.uiUpdateAction(this.getBaseContext(), new UICheckUpdateCallback() {
      public void onCheckComplete() {
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with onPause so the analytics agent can track each time the screen is visible.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  private void upLoadLocalData() {
    String userId;
    // Uploads are skipped unless the user is signed in and on Wi-Fi; the rows then stay in the
    // local database for a later run.
    if (AuthManager.getInstance().isAuthenticated() && AndTools.isWifi(this)) {
      userId = AuthManager.getInstance().getAccessToken().getUserId();
      // Up to five uploads run at once; the pool is local and shut down after the tasks are
      // queued.
      ExecutorService executorService = Executors.newFixedThreadPool(5);
      // The sports record uses the user id as its primary key, so there is at most one per user.
      final SportsAmountTable sportsAmountTable = mDbUtils.findById(SportsAmountTable.class, userId);
      if (sportsAmountTable != null) {
        executorService.submit(new Runnable() {
          @Override
          public void run() {
            upLoadSportsAmountData(sportsAmountTable);
          }
        });
      }
      List<ExerciseValueTable> values =
          mDbUtils.findAll(Selector.from(ExerciseValueTable.class));
      if (values != null && values.size() > 0) {
        for (final ExerciseValueTable table : values) {
          // Each stored exercise row becomes its own task, so one failed request does not stop the
          // others.
          executorService.submit(new Runnable() {
            @Override
            public void run() {
              upLoadExerciseValue(table);
            }
          });
        }
      }
      // Stops new submissions while letting the tasks already queued finish.
      executorService.shutdown();
    }
  }

  private void upLoadSportsAmountData(final SportsAmountTable table) {
    String content = table.jsonArrayData;
    RecoveryManager.getInstance().saveSportsData(content, new HttpCallBack() {
      @Override
      public void success(ServiceResult result) {
        // The row is deleted only after the server accepts it; on failure it stays and is sent
        // again on the next upload run.
        mDbUtils.delete(table);
        Log.e(TAG, "upLoadSportsAmountData is success...........");
      }

      @Override
      public void failure(ServiceError error) {
        Log.e(TAG,
            "upLoadSportsAmountData is failed...........message：" + error.getMessage());
      }
    });
  }

  private void upLoadExerciseValue(final ExerciseValueTable table) {
    RecoveryManager.getInstance().requestOptRecord(table.actionId,
        table.date, table.quantity, table.score, table.type, table.leg, table.teamId,
        new HttpCallBack() {
          @Override
          public void success(ServiceResult result) {
            Log.e(TAG, "upLoadExerciseValue success");
            // Same rule as the sports data: the row is removed only on success.
            mDbUtils.delete(table);
          }

          @Override
          public void failure(ServiceError error) {
            Log.e(TAG, "upLoadExerciseValue failed: " + error.getMessage());
          }
        });
  }

  // 初始化友盟sdk
  private void initUmengSDK() {
    addQQQZonePlatform();
    addWXPlatform();
  }


  private void addWXPlatform() {
    String appId = "YOUR_WX_APP_ID";
    String appSecret = "YOUR_WX_APP_SECRET";
    // 添加微信平台
    UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
    // Two handlers are built from the same credentials; the second has setToCircle set, so each
    // registers as a separate share target.
    wxHandler.addToSocialSDK();

    // 添加微信朋友圈
    UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
    wxCircleHandler.setToCircle(true);
    wxCircleHandler.addToSocialSDK();
  }

  private void addQQQZonePlatform() {
    String appId = "YOUR_QQ_APP_ID";
    String appKey = "YOUR_QQ_APP_KEY";
    // 添加QQ支持, 并且设置QQ分享内容的target url
    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appKey);
    qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
    // Registers the handler with the share SDK.
    qqSsoHandler.addToSocialSDK();
    // 添加QZone平台
    QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
    qZoneSsoHandler.addToSocialSDK();
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Passing false switches pages without the scroll animation. An unknown id changes nothing.
    switch (checkedId) {
      case R.id.bottom_encyclopedia:
        mViewPager.setCurrentItem(0, false);
        break;
      case R.id.bottom_calendar:
        mViewPager.setCurrentItem(1, false);
        break;
      case R.id.bottom_exercise:
        mViewPager.setCurrentItem(2, false);
        break;
      case R.id.bottom_conversations:
        mViewPager.setCurrentItem(3, false);
        break;
      case R.id.bottom_settings:
        mViewPager.setCurrentItem(4, false);
        break;
      default:
        break;
    }
  }


  public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int i) {
      // Returns the same instances held in mFrags, so the pager never builds a new fragment for a
      // page.
      return mFrags[i];
    }

    @Override
    public int getCount() {
      return mFrags.length;
    }

    /**
     * Overridden to do nothing, so any saved state passed in is discarded.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
      // 不恢复保存的状态
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // Keeps the radio group in step when the page changes in code, for example the start page set
    // in initData.
    switch (position) {
      case 0:
        mRadioGroup.check(R.id.bottom_encyclopedia);
        break;
      case 1:
        mRadioGroup.check(R.id.bottom_calendar);
        break;
      case 2:
        mRadioGroup.check(R.id.bottom_exercise);
        break;
      case 3:
        mRadioGroup.check(R.id.bottom_conversations);
        break;
      case 4:
        mRadioGroup.check(R.id.bottom_settings);
        break;
      default:
        break;
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private Handler mHandler = new Handler();

  @Override
  public void onBackPressed() {
    // Dismissed first so that Back closes an open loading dialog along with the toast logic.
    LoadingDialog.dismiss(this);
    // Same 3-second double-press timer as on the login screen: a second press while message 9001
    // is pending finishes the activity.
    if (!mHandler.hasMessages(9001)) {
      StringUtils.showToast(getString(R.string.quitApplication));
      mHandler.sendEmptyMessageDelayed(9001, 3000L);
    } else {
      finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    LoadingDialog.dismiss(this);
  }

  @Override
  public void finish() {
    // Any call to finish, including the double Back press, stops the Bluetooth service when the
    // connected flag is set.
    if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
      stopService(new Intent(this, BluetoothService.class));
      Log.e("ManiActivity", "stopService................. ");
    }
    Log.e("ManiActivity", "finish................. ");
    // Cleared on every finish, whatever the reason for closing.
    App.isAppRunning = false;
    super.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
