/*
 * Opens a full-screen camera scanner for adding a doctor and hands a decoded QR code to the doctor
 * search screen. onCreate sets the scanning library's switches and shows a closing dialog on
 * devices below API level FROYO. Otherwise it keeps the screen on, inflates the capture layout and
 * wires up the decode pipeline. initDecodeFlows connects the capture fragment, a scan controller
 * and a custom result processor. That processor forwards QR results and cancels on barcodes.
 */
package com.sytenia.bonedict.patient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.CaptureCodeFragment;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.business.decodeflow.KakaLibDecodeFlowBuilder;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultAccessMtopProcesser;
import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.CommonWebviewActivity;
import com.sytenia.bonedict.patient.utils.AndTools;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ScanDoctorActivity extends BaseActivity {

    private CaptureCodeFragment captureCodeFragment;
    private KakaLibScanController kakaLibScanController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The library switches are set before super.onCreate and before the capture fragment is
        // inflated, turning off user tracking and the initial animation.
        KaKaLibConfig.needUserTrack = false;
        KaKaLibConfig.needInitAnim = false;
        super.onCreate(savedInstanceState);
        // On older platforms setContentView and initDecodeFlows are skipped, so no scanner is
        // built; the dialog's confirm button is the only thing that finishes the activity.
        if (!AndTools.isCompatibleApiLevel(Build.VERSION_CODES.FROYO)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.qr_code_msg_version_tip));
            builder.setPositiveButton(R.string.dialog_confirm,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScanDoctorActivity.this.finish();

                        }
                    });
            builder.show();
        } else {
            Window window = getWindow();
            // 保持屏幕常亮
            window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 全屏显示
            window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            // Must run before initDecodeFlows, which looks up the capture fragment by id in this
            // layout; otherwise findFragmentById returns null.
            setContentView(R.layout.activity_capture);
            initDecodeFlows();
            setTitle();
            // 通过反射将 sHasPermanentMenuKey 置为 false，使菜单以溢出按钮显示
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // The field is private and static, so it is set on the shared instance after
                // setAccessible; if the platform lacks it, getDeclaredField throws, the catch only
                // logs, and the scanner still opens.
                Field menuKeyField = ViewConfiguration.class
                        .getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setTitle() {
        setmTitleText(getString(R.string.addDoctor_scan));
    }

    /**
     * Order matters: the fragment is found first, the controller wraps it, the processor and flow
     * are built on the controller, and the fragment receives the controller last.
     */
    private void initDecodeFlows() {
        // 自定义 打开浏览器的Activity
        ArrayList<Intent> customOpenBrowserIntents = new ArrayList<Intent>();
        customOpenBrowserIntents.add(new Intent(getApplicationContext(), CommonWebviewActivity.class));
        // The list is assigned to a static field of the library config, so the custom web view
        // activity stays configured beyond this activity's lifetime.
        KaKaLibConfig.customOpenBrowserIntents = customOpenBrowserIntents;
        captureCodeFragment = (CaptureCodeFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentScan);
        // 设置是否显示从相册获取按钮
        captureCodeFragment.setGetImageFromAlbumButtonVisibility(false);
        // 设置是否显示手电按钮
        captureCodeFragment.setTorchButtonShow(true);
        // 获得控制器
        kakaLibScanController = new KakaLibScanController(
                captureCodeFragment, this);

        // 自定义解码结果处理
        DecodeReulstQRAndBarProcesser resultProcesser = new DecodeReulstQRAndBarProcesser(
                kakaLibScanController, this);
        // 创建识别流程
        KakaLibAbsDecodeFlow decodeQRAndBarcodeFlow = KakaLibDecodeFlowBuilder.buildDecodeQRAndBarCodeFlow(kakaLibScanController,
                resultProcesser);
        // 注册解码流程部分和调用
        kakaLibScanController.registerDecodeResultProcesser(decodeQRAndBarcodeFlow);
        // The same flow is registered as the result processer and made the current preview flow
        // before the fragment is given the controller.
        kakaLibScanController.setCurrentPreviewDecodeFlow(decodeQRAndBarcodeFlow);
        // 这是预览和控制器结合的地方
        captureCodeFragment.setScanController(kakaLibScanController);
    }

    /**
     * Overrides only the two decode callbacks; every other result behaviour comes from the
     * library's base processer.
     */
    private class DecodeReulstQRAndBarProcesser extends KakaLibDecodeResultAccessMtopProcesser {

        public DecodeReulstQRAndBarProcesser(KakaLibScanController scanController, FragmentActivity fragmentActivity) {
            super(scanController, fragmentActivity);
        }

        @Override
        protected void handleQRCodeDecodeResult(DecodeResult rawResult) {
            // The raw decoded string goes to searchDoctorActivity under extra_scanResult, and the
            // scanner finishes so Back does not return to the camera.
            Intent intent = new Intent(mContext, searchDoctorActivity.class);
            intent.putExtra("extra_scanResult", rawResult.strCode);
            startActivity(intent);
            finish();
        }

        @Override
        protected void handleBarCodeDecodeResult(DecodeResult rawResult) {
            // Barcodes are not accepted for adding a doctor: the scanner closes with
            // RESULT_CANCELED for any caller that started it for a result.
            setResult(RESULT_CANCELED);
            finish();
        }

    }

}
