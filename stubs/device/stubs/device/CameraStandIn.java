/*
 * Stand-in for the phone's back camera (android.hardware.Camera) that the scanner's CaptureCodeFragment opens, as
 * a Robolectric shadow (it extends ShadowCamera; a test or runner names it: @Config(shadows = CameraStandIn.class)).
 * While previewing it hands the preview callback a frame 30 times a second, on the main looper as the camera does
 * on the thread that opened it; a one-shot callback gets one frame and is then cleared. A frame is NV21 at the
 * preview size (640x480 unless set): its luminance plane shows what is in front of the camera, its chroma is
 * neutral. What is in front of it: nothing (grey) until showQrCode(text) (a QR code drawn by ZXing's QRCodeWriter)
 * or showBarcode(digits) (EAN-8 for 7-8 digits, EAN-13 for 12-13, otherwise Code 128).
 * showPreviewSurfaces(activity) is the window system's part: it reports the SurfaceViews' surfaces as created,
 * which Robolectric does not do by itself, so that a preview can start.
 *
 *   CameraStandIn.showQrCode("12345");   CameraStandIn.showPreviewSurfaces(activity);   idle the main looper
 */
package stubs.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    static final long FRAME_INTERVAL = 33;
    private static final byte DARK = 16;
    private static final byte LIGHT = (byte) 235;
    private static final byte GREY = (byte) 128;

    /** What is in front of the camera: null for nothing, else the text and its format; for this run's application. */
    private static String sceneText;
    private static BarcodeFormat sceneFormat;
    private static Object sceneApplication;

    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean started;
    private boolean framesRunning;

    /** A QR code holding text, from the next frame on. */
    public static synchronized void showQrCode(String text) {
        sceneText = text;
        sceneFormat = BarcodeFormat.QR_CODE;
        sceneApplication = RuntimeEnvironment.getApplication();
    }

    /** A 1-D barcode of digits, from the next frame on. */
    public static synchronized void showBarcode(String digits) {
        sceneText = digits;
        int length = digits.length();
        if (length == 7 || length == 8) {
            sceneFormat = BarcodeFormat.EAN_8;
        } else if (length == 12 || length == 13) {
            sceneFormat = BarcodeFormat.EAN_13;
        } else {
            sceneFormat = BarcodeFormat.CODE_128;
        }
        sceneApplication = RuntimeEnvironment.getApplication();
    }

    /** Nothing to read in front of the camera. */
    public static synchronized void showNothing() {
        sceneText = null;
        sceneFormat = null;
    }

    /** Reports every SurfaceView's surface of the activity as created (and sized), as the window system does. */
    public static void showPreviewSurfaces(Activity activity) {
        List<SurfaceView> views = new ArrayList<SurfaceView>();
        collect(activity.getWindow().getDecorView(), views);
        for (SurfaceView view : views) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    private static void collect(View view, List<SurfaceView> views) {
        if (view instanceof SurfaceView) {
            views.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        started = true;
        runFrames();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        started = false;
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        callback = null;
        super.release();
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
        oneShot = false;
        runFrames();
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setOneShotPreviewCallback(previewCallback);
        callback = previewCallback;
        oneShot = true;
        runFrames();
    }

    private void runFrames() {
        if (framesRunning || !started || callback == null) {
            return;
        }
        framesRunning = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!started || callback == null) {
                    framesRunning = false;
                    return;
                }
                Camera.PreviewCallback target = callback;
                if (oneShot) {
                    callback = null;
                    CameraStandIn.super.setOneShotPreviewCallback(null);
                }
                Camera.Size size = camera.getParameters().getPreviewSize();
                byte[] frame = frame(size.width, size.height);
                framesRunning = false;
                target.onPreviewFrame(frame, camera);
                runFrames();
            }
        }, FRAME_INTERVAL);
    }

    /** One NV21 frame of what is in front of the camera. */
    static byte[] frame(int width, int height) {
        String text;
        BarcodeFormat format;
        synchronized (CameraStandIn.class) {
            // a scene set for an earlier test's application is not in front of this one's camera
            text = sceneApplication == RuntimeEnvironment.getApplication() ? sceneText : null;
            format = sceneFormat;
        }
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, GREY);
        if (text == null) {
            return frame;
        }
        BitMatrix code;
        try {
            if (format == BarcodeFormat.QR_CODE) {
                int side = Math.min(width, height) * 3 / 4;
                code = new MultiFormatWriter().encode(text, format, side, side);
            } else {
                code = new MultiFormatWriter().encode(text, format, width * 3 / 4, height / 2);
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot draw " + format + " of " + text, e);
        }
        // a white card with the code, in the middle of the picture
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[(top + y) * width + left + x] = code.get(x, y) ? DARK : LIGHT;
            }
        }
        return frame;
    }
}
