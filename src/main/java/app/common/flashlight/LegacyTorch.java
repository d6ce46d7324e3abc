package app.common.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.ViewGroup;

import app.camera.CameraController;
import app.flashlight.EffectPreviewView;

import com.torrelix.flashlight.R;

import java.io.IOException;

/**
 * The camera LED before Android M, and the night-vision camera, on the old Camera API through
 * CameraController. Usage 0 only drives the LED; usage 1 also runs the preview and hands every
 * frame to previewView, which sits at the back of the activity's night-vision frame.
 */
public class LegacyTorch implements Camera.PreviewCallback {

    /** CameraController's flash mode bits used here. */
    public static final int MODE_OFF = CameraController.FLASH_MODE_OFF;
    public static final int MODE_TORCH = CameraController.FLASH_MODE_TORCH;

    public final Context context;

    public final Device camera = new Device();

    /** Gets the preview frames; null for usage 0. */
    public EffectPreviewView previewView;

    public SurfaceTexture previewTexture;

    public int previewWidth;
    public int previewHeight;

    /** Last flash mode written (MODE_OFF or MODE_TORCH), 0 while unknown or closed. */
    public int mode;

    public LegacyTorch(Context context, int usage) {
        this.context = context;
        if (usage == 1) {
            previewView = new EffectPreviewView(context);
            ViewGroup layer = ((Activity) context).findViewById(R.id.flNightVision);
            layer.addView(previewView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public int getMode() {
        return mode;
    }

    public int getCameraCount() {
        return camera.countCameras(context);
    }

    /** Opens the camera if it is closed; false when no camera can be had. */
    public boolean isReady() {
        return openCamera();
    }

    /** The open camera can light its LED steadily. */
    public boolean isFlashAvailable() {
        return camera.supportsFlashMode(MODE_TORCH);
    }

    /** The LED can be driven: it is switched off to find out. */
    public boolean isTorchAccessible() {
        return isFlashAvailable() && setFlashMode(MODE_OFF);
    }

    /**
     * Opens the back camera, reads its flash and focus modes and, for night vision, starts the
     * preview. An already open camera is kept. False when another app holds the camera or there
     * is none.
     */
    public synchronized boolean openCamera() {
        if (CameraController.camera != null) {
            return true;
        }
        try {
            CameraController.camera = Camera.open();
        } catch (RuntimeException e) {
            CameraController.camera = null;
        }
        if (CameraController.camera == null) {
            return false;
        }
        camera.detectSupportedModes();
        mode = 0;
        if (previewView != null) {
            startPreview();
        }
        return true;
    }

    public final void startPreview() {
        Camera device = CameraController.camera;
        Camera.Size size = device.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        try {
            // the old API only delivers frames to a camera that has somewhere to draw
            previewTexture = new SurfaceTexture(0);
            device.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        device.setPreviewCallback(this);
        device.startPreview();
        CameraController.previewing = true;
    }

    /**
     * Frames come as NV21 at the preview size. The view's buffers are made for the first frame
     * (again when the size changes); the frame is drawn on the next onDraw. Frames are shown
     * turned a quarter when the screen is upright.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera device) {
        EffectPreviewView view = previewView;
        synchronized (view) {
            int w = previewWidth;
            int h = previewHeight;
            if (view.bitmap == null || view.width != w || view.height != h) {
                view.width = w;
                view.height = h;
                view.pixels = new int[w * h];
                view.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                view.rotate = context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                view.srcRect = view.rotate ? new Rect(0, 0, h, w) : new Rect(0, 0, w, h);
            }
            view.yuvData = data;
            view.dstRect = new Rect(0, 0, view.getWidth(), view.getHeight());
        }
        view.invalidate();
    }

    public void setSensitivity(int percent) {
        if (previewView != null) {
            previewView.setSensitivity(percent);
        }
    }

    /** Writes a flash mode (MODE_OFF, MODE_TORCH) to the open camera; false when it can't. */
    public synchronized boolean setFlashMode(int flashMode) {
        if (!camera.setFlashMode(flashMode)) {
            return false;
        }
        mode = flashMode;
        return true;
    }

    /** Sets the flash mode, opening the camera first if it was released. */
    public boolean openAndSetFlashMode(int flashMode) {
        return openCamera() && setFlashMode(flashMode);
    }

    /** Sets the flash mode only while the camera is open; never opens it. */
    public boolean setFlashModeIfOpen(int flashMode) {
        return CameraController.camera != null && setFlashMode(flashMode);
    }

    /** LED off, preview stopped, camera released for other apps. */
    public synchronized void release() {
        if (CameraController.camera != null) {
            CameraController.camera.setPreviewCallback(null);
        }
        camera.stopAndRelease();
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        mode = 0;
    }

    /** The shared camera, with the calls made when the screen is unlocked again. */
    public static class Device extends CameraController {

        /** Takes the camera back after another process used it. */
        public void reopen() {
            if (camera != null) {
                try {
                    camera.reconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /** Lets other processes use the camera while it stays open here. */
        public void unlock() {
            if (camera != null) {
                camera.unlock();
            }
        }
    }
}
