/*
 * Shows one exercise action passed in the launching intent, fetches its details from the server
 * and plays its video. init reads the action and sends the detail request. setActionInfo fills in
 * the text, image and counts, then either plays the local file at once or downloads it to a ".tmp"
 * path. During a download, onEventMainThread gets EventBus events; on success it renames the file
 * and plays it. A two-second timer hides the video toolbar, and taps on the surface toggle it. The
 * bottom button either opens another screen or records one more finished repetition, then closes.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.download.FileLoaderManager;
import com.android.pc.ioc.download.FileResultEntity;
import com.android.pc.ioc.event.EventBus;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.entity.OptDetailEntity;
import com.sytenia.bonedict.patient.entity.TargetEntity;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.OptDetailResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.FileUtils;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.Player;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频观看界面
 */
@InjectLayer(R.layout.activity_video_watch)
public class VideoWatchActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "VideoWatchActivity";

	@InjectView(R.id.rl_video)
	private RelativeLayout mRl_video;//所在位置的相对布局
	
	@InjectView(R.id.video_action_image)
	private ImageView mIv_actionImage;// 动作图片
	@InjectView(R.id.tv_actionGistDescribe)
	private TextView mTv_actionDescribe;// 动作描述

	@InjectView(R.id.video_groupCount)
	private TextView mTv_groupCount;// 总组数
	@InjectView(R.id.video_groupPerCount)
	private TextView mTv_groupPerCount;// 每组次数
	@InjectView(R.id.video_finishExercise)
	private Button mBt_finishExercise;// 完成锻炼按钮

	@InjectView(R.id.video_ll_bottom)
	private RelativeLayout mLl_bottom;
	
	// 视频SurfaceView：
	@InjectView(R.id.video_surfaceView)
	private SurfaceView mSurfaceView;// 视频容器
	@InjectView(R.id.video_start)
	private ImageView mIv_start;// 开始按钮
	@InjectView(R.id.video_progressText)
	private TextView mTv_progressText;// 进度百分文本
	@InjectView(R.id.video_progressBar)
	private ProgressBar mPb_progressBar;// 进度条

	// 视频尺寸切换：
	@InjectView(R.id.video_toolbar)
	private LinearLayout mLl_videoToolbar;// 视频工具条
	@InjectView(R.id.video_seekBar)
	private SeekBar mSeekBar;// 进度条
	@InjectView(R.id.video_currentTime)
	private TextView mTv_currentTime;// 当前时间
	@InjectView(R.id.video_iv_size)
	private ImageButton mIv_videoSize;// 尺寸切换按钮
	
	/**
	 * Read by changeVideoSize to pick the direction of the switch, and by onBackPressed to decide
	 * whether back only leaves full screen.
	 */
	private boolean mIsFull = false;//是否全屏
	/**
	 * Set in init for every skip type other than 3000; onClick uses it to choose between opening
	 * another screen and counting a repetition.
	 */
	private boolean mIsSkip;//是否跳转动作
	private ActionEntity mActionEntity;// 动作实体
	private DbUtils mDbUtils;
	
	private Player mPlayer;//播放器
	/**
	 * Stays null until the detail reply arrives, so download events received before then never
	 * match it and are ignored.
	 */
	private String mVideoUrl;//视频Url地址
	/**
	 * The download writes to this path plus mTempExtName and is renamed on success, so a file at
	 * this exact path is a finished download.
	 */
	private String mVideoFilePath;// 视频存储路径
	private File mVideoFile;// 视频存储文件
	private String mTempExtName = ".tmp";// 视频缓存临时后缀名称
	/**
	 * Kept as a flag because both the timer and surface taps change the toolbar, and onClick needs
	 * its current state.
	 */
	private boolean mVideoToolbarIsShow = true;//视频工具条是否显示

	// 两秒后自动隐藏视频工具条
	private CountDownTimer mDownTimer=new CountDownTimer(2000, 2000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
		
		}
		
		// Fires 2000 ms after start(); onTick is empty because the only interval equals the whole
		// count.
		@Override
		public void onFinish() {
			mLl_videoToolbar.setVisibility(View.GONE);
			mVideoToolbarIsShow=false;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared database handle that the finish-exercise thread uses to save the raised
		// count.
		mDbUtils=App.appDbUtils;
	}

	@InjectInit
	public void init() {
		if (getIntent() != null) {
			// The same key is used again when the action is passed on to the next screen in
			// onClick.
			mActionEntity = (ActionEntity) getIntent().getSerializableExtra(
					"extra_action_entity");
			String gid = mActionEntity.gid;
			setmTitleText(mActionEntity.name);
			if (!TextUtils.isEmpty(gid)) {
				// Only a non-empty gid starts the request; without one, no details, video or
				// counts are shown.
				requestActionInfo(gid);
			}

			// 3000 keeps the button as a finish action; any other value relabels it and sets
			// mIsSkip.
			if (mActionEntity.getActionSkipType() == 3000) {
				mBt_finishExercise.setText(getString(R.string.finishedExercise));
			} else {// 跳转
				mBt_finishExercise.setText(getString(R.string.startMeasure));
				mIsSkip = true;
			}
		}
		
		//启动播放器
		mPlayer=new Player(mSurfaceView, mSeekBar, new Player.PlayerStateListener() {

			@Override
			public void onCurrentTime(String time) {
				// The player hands over the time as ready text; it is shown in the toolbar.
				mTv_currentTime.setText(time);
			}

			@Override
			public void onComplete() {
				// Shows the start button again so a tap can replay through play().
				mIv_start.setVisibility(View.VISIBLE);
				Log.e(TAG, "complete....................");
			}

		});
		
		// Progress text starts at 0 before any download event arrives.
		mTv_progressText.setText(getString(R.string.downLoadProgress, 0));

		// 设置点击事件
		mBt_finishExercise.setOnClickListener(this);
		mIv_start.setOnClickListener(this);
		mIv_videoSize.setOnClickListener(this);
		mSurfaceView.setOnClickListener(this);
	}

	/**
	 * 消息返回时调用(视频下载进度)
	 * @param entity fileResult文件下载结果实体
	 */
	public void onEventMainThread(FileResultEntity entity) {
		// Only events for this screen's video are handled; downloads of other URLs are skipped.
		if(entity.getUrl().equals(mVideoUrl)){
			switch (entity.getStatus()) {
			// Status 0 carries a progress value; statuses other than 0, 2 and 3 fall through to
			// default and are ignored.
			case 0://进度：
				mTv_progressText.setText(getString(R.string.downLoadProgress, entity.getProgress()));
				break;
			case 2:// 失败：
				showToast("视频载入失败");
				break;
			case 3:// 成功：
				mPb_progressBar.setVisibility(View.GONE); // 移除进度布局
				mTv_progressText.setVisibility(View.GONE);
				// Renaming gives the file its final name, so the next visit finds
				// mVideoFile.exists() true and plays it locally.
				new File(mVideoFilePath+mTempExtName).renameTo(mVideoFile);
				mPlayer.playUrl(mVideoFilePath);
				// Starts the countdown so the toolbar hides two seconds after playback begins.
				mDownTimer.start();
				break;
			default:
				break;
			}
		}
		
		
	}
	
	/**
	 * 请求动作及视频信息
	 */
	private void requestActionInfo(String gid) {
		// Shown before the request; both callbacks dismiss it before doing anything else.
		LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
		RecoveryManager.getInstance().requestOptDetail(gid,
				new HttpCallBack() {

					@Override
					public void success(ServiceResult result) {
						LoadingDialog.dismiss(mContext);
						// The reply is cast to OptDetailResult; a null result or null result_data
						// leaves the screen unfilled.
						OptDetailResult optResult = (OptDetailResult) result;

						if (optResult != null) {
							OptDetailEntity entity = optResult.result_data;
							if (entity != null) {
								setActionInfo(entity);
							}
						}
					}

					@Override
					public void failure(ServiceError error) {
						LoadingDialog.dismiss(mContext);
						showToast(error.getMessage());
					}
				});
	}

	/**
	 * 设置动作详情信息
	 * @param entity 动作实体
	 */
	private void setActionInfo(OptDetailEntity entity) {
		mTv_actionDescribe.setText(entity.slogan);// 添加动作描述文本

		String imageName = entity.pic;
		if (!TextUtils.isEmpty(imageName)) {
			ImageUtils.setImage(imageName, mIv_actionImage);// 添加动作描述图片
		}

		// vid is both the download URL and, through FileUtils.getFileName, the source of the local
		// file name. Two URLs that give the same name share one cached file.
		mVideoUrl = entity.vid;
		if (!TextUtils.isEmpty(mVideoUrl)) { 			// 添加视频播放信息
			// 通过视频url，获取视频名称
			String fileName = FileUtils.getFileName(mVideoUrl);

			// 通过视频名称及自定义存储目录，获取视频文件file对象
			mVideoFile = new File(Constants.FILE_DIRECTORY_ROOT	+ "/videos/", fileName);
			mVideoFilePath = mVideoFile.getAbsolutePath();
			Log.e(TAG, "mVideoFilePath: " + mVideoFilePath);
			
			// Example: on the first visit a.mp4 is downloaded as a.mp4.tmp and renamed on success;
			// on the next visit a.mp4 exists and plays at once.
			if (mVideoFile.exists()) {// 文件存在
				mPb_progressBar.setVisibility(View.GONE);//隐藏缓冲进度条
				mTv_progressText.setVisibility(View.GONE);
				// The player is created in init only after the request has been sent.
				if (mPlayer != null) {
					mPlayer.playUrl(mVideoFilePath);// 播放Url地址
				}
				mDownTimer.start();
				Log.e(TAG, "本地播放");
			} else { // 文件不存在,通过连接下载视频
				// The activity registers for events only when a download is needed, and only while it
				// lives: a reply that comes after onDestroy leaves the download unwatched. Progress and
				// results then arrive in onEventMainThread.
				if (!isDestroyed()) {
					EventBus.getDefault().register(this);//注册事件
				}
				FileLoaderManager.download(mVideoUrl, mVideoFilePath+mTempExtName);
				Log.e(TAG, "下载文件");
			}
		}

		//设置锻炼组数、次数
		ArrayList<TargetEntity> targetList = entity.lstTaget;
		// Only the first target's group count and per-group count are shown.
		TargetEntity targetEntity = targetList.get(0);
		mTv_groupCount.setText(String.format(getString(R.string.video_groupCount), targetEntity.gCount));
		mTv_groupPerCount.setText(String.format(getString(R.string.video_groupPerCount), targetEntity.eCount));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.video_surfaceView://显示、隐藏视频工具条
			// Hiding by tap cancels the countdown; showing restarts it, so the toolbar hides again
			// after two seconds.
			if (mVideoToolbarIsShow) {
				mLl_videoToolbar.setVisibility(View.GONE);
				mVideoToolbarIsShow = false;
				mDownTimer.cancel();
			} else {
				mLl_videoToolbar.setVisibility(View.VISIBLE);
				mDownTimer.start();
				mVideoToolbarIsShow = true;
			}
			break;

		case R.id.video_start:// 开始视频
			mIv_start.setVisibility(View.GONE);
			// Plays the video the player already has from playUrl.
			mPlayer.play();
			break;

		case R.id.video_iv_size:// 视频尺寸切换
			changeVideoSize();
			break;

		case R.id.video_finishExercise:// 完成锻炼
			if(mIsSkip){
				Intent intent=new Intent();
				// The flag is read at tap time. Without a connection the user is sent to the
				// connect screen, still carrying the action.
				if(Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED){//如果设备已连接
					switch (mActionEntity.getActionSkipType()) {
					case 1100:					
						intent.setClass(mContext, TraceAngelActivity.class);
						break;
					case 1101:
						intent.setClass(mContext, ShortTraceAngelActivity.class);
						break;
					case 1102:
						intent.setClass(mContext, LongTraceAngelActivity.class);
						break;
					case 1200:
						intent.setClass(mContext, TraceHeightActivity.class);
						break;
					case 2000:
						intent.setClass(mContext, MeasureAngelActivity.class);
						break;
					default:	
						break;
					}
				}else{
					intent.setClass(mContext, ConnectHardwareActivity.class);
				}
				
				intent.putExtra("extra_action_entity", mActionEntity);
				startActivity(intent);
			}else if(AuthManager.getInstance().isAuthenticated()&&
					mActionEntity.finishedCount<mActionEntity.targetCount){
				///如果当前动作完成次数小于目标次数，则完成次数自增
				new Thread(new Runnable() {
					// Raising the count, saving it and broadcasting "dataChanged_plan" happen off
					// the main thread. The count only rises while below target: for example 2 of 3
					// becomes 3, and later taps leave it unchanged.
					@Override
					public void run() {
						mActionEntity.finishedCount++;
						mDbUtils.update(mActionEntity);
						sendBroadcast(new Intent("dataChanged_plan"));//发送计划进度变化广播
					}
				}).start();
				
			}	
			// The screen closes in every case, whether or not anything was recorded.
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new orientation; the layout itself is switched in changeVideoSize.
		Log.e(TAG, "orientation: "+newConfig.orientation);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	    { 
	    	Log.e(TAG, "orientation: LANDSCAPE");
	         
	    } 
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
	    { 
	    	Log.e(TAG, "orientation: PORTRAIT");
	    } 
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is stopped when the screen is destroyed, and download events no longer reach it.
		mPlayer.stop();
		EventBus.getDefault().unregister(this);
	}	
	
	/**
	 * 视频尺寸切换
	 */
	public void changeVideoSize(){
		// Back to the small view: restores the bottom panel, a 200 dp video height, the action bar
		// and portrait orientation.
		if(mIsFull){//原来是全屏,切换到小屏
			mLl_bottom.setVisibility(View.VISIBLE);
			LayoutParams layoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndTools.dp2px(this, 200));
			mRl_video.setLayoutParams(layoutParams);
			mIv_videoSize.setImageResource(R.mipmap.bg_video_screen_widow);
			getActionBar().show();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			mIsFull = false;
		}else{//原来是小屏，切换到全屏
			// To full screen: hides the bottom panel, lets the video fill its parent, hides the
			// action bar and asks for landscape.
			mLl_bottom.setVisibility(View.GONE);
			LayoutParams layoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mRl_video.setLayoutParams(layoutParams);
			mIv_videoSize.setImageResource(R.mipmap.bg_video_screen_full);
			getActionBar().hide();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			mIsFull=true;
		}
	}

	@Override
	public void onBackPressed() {
		// In full screen, back returns to the small view instead of closing the screen.
		if(mIsFull){//全屏切换为小屏
			changeVideoSize();
		}else{
			// Unregisters from EventBus before leaving so download events stop reaching this
			// screen.
			EventBus.getDefault().unregister(this);
			super.onBackPressed();
		}
	}
	
	
}
