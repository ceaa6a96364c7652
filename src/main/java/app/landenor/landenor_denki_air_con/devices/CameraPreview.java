package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * camera preview class
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder holder;
    // preview callback used whenever new frame is available
    private Camera.PreviewCallback previewCallback;
    // auto focus callback used when camera auto focuses
    private Camera.AutoFocusCallback autoFocusCallback;
    // flag for camera preview orientation mode
    private int previewMode = kPreviewModePortrait;
    private static final int kPreviewModePortrait = 1;
    private int cameraId = -1;

    public CameraPreview(Context context, Camera camera,
                            Camera.PreviewCallback previewCallback,
                            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 画面のサイズの計算
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        double GAMEN_ASPECT = 3.0 / 4.0;        //　書き込む数値（カメラの縦横）の比率を合わす
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);

        int orientationPortraitFlag = getResources().getConfiguration().orientation;

        // 縦
        if (orientationPortraitFlag == Configuration.ORIENTATION_PORTRAIT){
            if (width > height * GAMEN_ASPECT) {
                width = (int)((double) height * GAMEN_ASPECT +0.5);
            } else {
                height = (int)((double) width / GAMEN_ASPECT +0.5);
            }
        // 横
        } else {
            if (height > width * GAMEN_ASPECT) {
                height =(int)((double) width * GAMEN_ASPECT +0.5);
            } else {
                width = (int)((double) height / GAMEN_ASPECT +0.5);
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Called when the SurfaceView changes
     *
     * @param holder surface view holder
     * @param format surface view format
     * @param width  surface view width
     * @param height surface view height
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            camera.setDisplayOrientation(90);

            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);

        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Called when SurfaceView created. Set camera preview.
     *
     * @param holder surface view holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Called when SurfaceView destroyed.
     *
     * @param holder surface view holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
