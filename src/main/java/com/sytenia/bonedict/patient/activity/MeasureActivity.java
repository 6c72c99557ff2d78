/*
 * Measurement screen with views for the measured value, its unit, a prompt, and next, pause and
 * record-finished controls. The views are injected from activity_measure, and clicks are routed
 * through onClick, whose switch keeps only a default branch.
 */
package com.sytenia.bonedict.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

/**
 * 测量界面
 */
@InjectLayer(R.layout.activity_measure)
public class MeasureActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "VideoWatchActivity";

  /** 下一个 */
  @InjectView(R.id.measure_next)
  private TextView mTv_next;
  /** 暂停 */
  @InjectView(R.id.measure_pause)
  private TextView mTv_pause;
  /** 记录完成按钮 */
  @InjectView(R.id.measure_finishedRecord)
  private Button mBt_finishedRecord;
  /** 测量的数据 */
  @InjectView(R.id.measure_data)
  private TextView mTv_measureData;
  /** 测量的单位 */
  @InjectView(R.id.measure_unit)
  private TextView mTv_measureUnit;
  /** 测量提示的内容 */
  @InjectView(R.id.measure_promptContent)
  private TextView mTv_promptContent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }


  /**
   * Marked with InjectInit so the injection framework calls it at initialization; currently it
   * adds no behaviour.
   */
  @InjectInit
  public void initViews() {

  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      default:
        break;
    }
  }

}
