/*
 * Home-screen widget provider that toggles the flashlight from a button on each widget. Below API
 * 23, turning on adds a 1x1 system overlay holding a SurfaceView; when its surface appears,
 * SurfaceCallback opens the back camera, starts a preview on that surface and sets torch mode,
 * then posts a notification that broadcasts CLEAR and takes a wake lock. Turning off undoes each
 * of these steps. From API 23, TorchController switches the torch and flashState records the
 * result. Static fields carry the context, overlay views, wake lock and state between the
 * short-lived receiver instances, and each state change redraws every widget through
 * updateWidgets.
 */
package com.torrelix.flashlight;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import common.ui.UiUtils;
import app.camera.CameraController;
import app.util.TorchController;

public class AppWidget extends AppWidgetProvider {

    /**
     * Id of the widget that started the overlay, or -1 when a TOGGLE arrived without the extra;
     * turnOff resets it to 0, and surfaceCreated only opens the app or sends CLEAR when it is not
     * -1.
     */
    public static int widgetId = 0;
    /**
     * Saved by turnOn before the overlay is added; both surface callbacks return at once while it
     * is null.
     */
    public static Context context;
    /**
     * The overlay objects are static so that a later broadcast, handled by a new provider
     * instance, can still find and remove them.
     */
    public static SurfaceCallback surfaceCallback;
    public static SurfaceHolder surfaceHolder;
    public static SurfaceView surfaceView;
    public static LinearLayout overlayLayout;

    /**
     * Created on first use by acquireWakeLock and kept for the life of the process.
     */
    public static WakeLock wakeLock = null;
    /**
     * 1 when the torch is on and 0 when it is off, used only from API 23; as a static field it
     * starts at 0 again in a new process, so widgets then show off.
     */
    public static int flashState = 0;

    // Helpers

    public static void removeOverlay(Context mContext) {
        // Unhooks the callback before the view leaves the window, so destroying the old surface
        // does not run surfaceDestroyed's camera release and redraw.
        if (surfaceView != null) {
            if (surfaceView.getHolder() != null) {
                if (surfaceCallback != null) {
                    surfaceView.getHolder().removeCallback(surfaceCallback);
                }
            }
        }
        surfaceCallback = null;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Every field is nulled afterwards, so a second call changes nothing in the window.
        if (overlayLayout != null) wm.removeView(overlayLayout);
        surfaceView = null;
        overlayLayout = null;
    }

    /**
     * Below API 23 this only prepares the overlay: the widgets show the wait icon until
     * surfaceCreated finishes the camera work and redraws them. From API 23, flashState becomes 1
     * only when TorchController reports success, so a failed switch leaves the off icon.
     */
    public final void turnOn(Context mContext, int mWidgetId) {
        if (isLegacyDevice()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            updateWidgets(mContext, appWidgetManager, true);
            widgetId = mWidgetId;
            AppWidget.context = mContext;
            // Clears any overlay left from an earlier press so that only one surface and callback
            // exist.
            removeOverlay(mContext);
            // A 1x1 translucent window that takes no focus and lets touches outside it reach the
            // windows behind, so it only hosts the preview surface.
            LayoutParams parameters = new LayoutParams(
                    1,
                    1,
                    LayoutParams.TYPE_SYSTEM_ALERT,
                    LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            parameters.gravity = Gravity.BOTTOM;
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the window manager, not a view tree, hosts it.
            overlayLayout = (LinearLayout) layoutInflater.inflate(R.layout.w_overlay, null);
            surfaceView = (SurfaceView) overlayLayout.findViewById(R.id.svWidget);
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // The surface is created on a later layout pass, so registering the callback right
            // after addView still catches surfaceCreated.
            windowManager.addView(overlayLayout, parameters);
            surfaceCallback = new SurfaceCallback();
            surfaceView.getHolder().addCallback(surfaceCallback);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            TorchController torchController = new TorchController(mContext);
            if (torchController.turnOn()) {
                flashState = 1;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            updateWidgets(mContext, appWidgetManager, false);
        }
    }

    /**
     * Below API 23 this releases the camera, cancels the notification, removes the overlay, frees
     * the wake lock and resets widgetId before redrawing. From API 23, flashState drops to 0 only
     * when TorchController reports success.
     */
    public static void turnOff(Context mContext) {
        if (isLegacyDevice()) {
            CameraController cameraController = new CameraController();
            cameraController.stopAndRelease();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll clears every notification of this app, not only the torch notice posted
            // with id 310.
            notificationManager.cancelAll();
            removeOverlay(mContext);
            // release is guarded by isHeld and wrapped, so a lock that was never acquired is
            // skipped without failing the turn-off.
            if (wakeLock != null) {
                try {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
            widgetId = 0;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            updateWidgets(mContext, appWidgetManager, false);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            TorchController torchController = new TorchController(mContext);
            if (torchController.turnOff()) {
                flashState = 0;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            updateWidgets(mContext, appWidgetManager, false);
        }
    }

    /**
     * Below API 23 the camera state is not checked here, so turnOff always runs; from API 23 it
     * runs only when flashState is 1.
     */
    public static void turnOffIfOn(Context mContext) {
        if (isLegacyDevice()) {
            turnOff(mContext);
        } else {
            if (flashState == 1) {
                turnOff(mContext);
            }
        }
    }

    /**
     * Stops the camera directly below API 23, then asks this provider to run turnOff by sending
     * itself an explicit CLEAR broadcast.
     */
    public static void sendClear(Context mContext) {
        if (isLegacyDevice()) {
            CameraController cameraController = new CameraController();
            cameraController.stopAndRelease();
        }
        Intent intent = new Intent(mContext, AppWidget.class);
        intent.setAction("com.torrelix.flashlight.CLEAR");
        mContext.sendBroadcast(intent);
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off, so the torch stays lit.
     */
    public static void acquireWakeLock(Context aContext) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Flashlight:Wakelock");
            // Not counted: the main screen's exit and the widget's surface both acquire it, and
            // one release must free it.
            wakeLock.setReferenceCounted(false);
        }
        try {
            // Acquired with no timeout, so it is held until one of the turn-off paths releases it.
            wakeLock.acquire();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Rebuilds every placed widget's button. The icon is the wait icon when busy is true below API
     * 23, otherwise on or off from the camera (below API 23) or flashState (from API 23). Each
     * widget's button gets a TOGGLE PendingIntent that carries its own id and the full id list.
     */
    public static void updateWidgets(Context mContext, AppWidgetManager appWidgetManager, boolean busy) {
        int[] allWidgetsId = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, AppWidget.class));
        // No placed widgets means nothing to redraw.
        if (allWidgetsId == null) return;
        int countWidgets = allWidgetsId.length;
        if (isLegacyDevice()) {
            CameraController cameraController = new CameraController();
            // Read once before the loop, so every widget shows the same state.
            boolean isTorchOn = cameraController.isTorchOn();
            for (int i=0; i<countWidgets; i++) {
                int widgetId = allWidgetsId[i];
                Intent intentTemp = new Intent("com.torrelix.flashlight.TOGGLE");
                intentTemp.putExtra("widgetId", widgetId);
                intentTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetsId);
                // Extras do not make PendingIntents distinct, so the widget id is the request
                // code: each widget keeps its own intent with its own id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, widgetId, intentTemp,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.w_framework);
                view.setOnClickPendingIntent(R.id.butWidget, pendingIntent);
                if (busy) {
                    view.setImageViewResource(R.id.butWidget, R.drawable.ic_widget_wait);
                } else {
                    if (isTorchOn) {
                        view.setImageViewResource(R.id.butWidget, R.drawable.ic_widget_on);
                    } else {
                        view.setImageViewResource(R.id.butWidget, R.drawable.ic_widget_off);
                    }
                }
                appWidgetManager.updateAppWidget(allWidgetsId[i], view);
            }
        } else {
            for (int i=0; i<countWidgets; i++) {
                int widgetId = allWidgetsId[i];
                // From API 23 the intent names this provider explicitly instead of relying on a
                // bare action.
                Intent intentTemp = new Intent(mContext, AppWidget.class);
                intentTemp.setAction("com.torrelix.flashlight.TOGGLE");
                intentTemp.putExtra("widgetId", widgetId);
                intentTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetsId);
                // Same request-code rule as below API 23; FLAG_UPDATE_CURRENT replaces the stored
                // extras with the current id list on each redraw.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, widgetId, intentTemp,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.w_framework);
                view.setOnClickPendingIntent(R.id.butWidget, pendingIntent);
                if (flashState == 1) {
                    view.setImageViewResource(R.id.butWidget, R.drawable.ic_widget_on);
                } else {
                    view.setImageViewResource(R.id.butWidget, R.drawable.ic_widget_off);
                }
                appWidgetManager.updateAppWidget(allWidgetsId[i], view);
            }
        }
    }

    public static boolean isLegacyDevice() {
        // API 23 is Marshmallow; below it, the torch is lit through a camera preview rather than
        // TorchController.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    // Receiver

    @Override
    public void onReceive(Context mContext, Intent intent) {
        // The intent must carry an action, since each branch calls equals on it.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The periodic update and the first placement only redraw; they never change the
            // torch.
            updateWidgets(mContext, appWidgetManager, false);
        } else if (intent.getAction().equals("com.torrelix.flashlight.CLEAR")) {
            // Reached from the notification's tap or dismissal and from sendClear.
            turnOff(mContext);
        } else if (intent.getAction().equals("com.torrelix.flashlight.TOGGLE")) {
            // -1 when the intent carries no widgetId extra.
            int mWidgetId = intent.getIntExtra("widgetId", -1);
            if (isLegacyDevice()) {
                CameraController cameraController = new CameraController();
                // Below API 23 the decision uses the camera's live state, not flashState.
                if (!cameraController.isTorchOn()) {
                    turnOn(mContext, mWidgetId);
                } else {
                    turnOff(mContext);
                }
            } else {
                if (flashState == 0) {
                    turnOn(mContext, mWidgetId);
                } else {
                    turnOff(mContext);
                }
            }
        } else if (intent.getAction().equals("com.torrelix.flashlight.TURNON")) {
            // Records that the torch was switched on elsewhere, without switching anything; below
            // API 23 the camera state is read directly, so this is ignored.
            if (!isLegacyDevice()) {
                flashState = 1;
                updateWidgets(mContext, appWidgetManager, false);
            }
        } else {
            // Every other action goes to the base class, which dispatches to onUpdate, onDeleted,
            // onDisabled and the rest.
            super.onReceive(mContext, intent);
        }
    }

    // Widget updater

    @Override
    public void onUpdate(Context mContext, AppWidgetManager appWidgetManager, int[] allWidgetsId) {
        // The passed id list is ignored; updateWidgets looks up all ids itself.
        updateWidgets(mContext, appWidgetManager, false);
    }

    @Override
    public void onDisabled(Context mContext) {
        // Runs when the last widget is removed, so the torch never stays on with no button left to
        // turn it off.
        turnOff(mContext);
        super.onDisabled(mContext);
    }

    @Override
    public void onDeleted(Context mContext, int[] appWidgetIds) {
        // Turns off when at most one widget is still registered, so removing the last button also
        // ends the torch.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        int[] allWidgetsId = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, AppWidget.class));
        int countWidgets = (allWidgetsId == null) ? 0 : allWidgetsId.length;
        if (countWidgets <= 1) {
            turnOff(mContext);
        }
        super.onDeleted(mContext, appWidgetIds);
    }

    // Classes

    public class SurfaceCallback implements SurfaceHolder.Callback {

        /**
         * Result codes: 1 lit, 2 no camera, 3 open failed, 4 flash modes missing, 5 preview
         * failed. All camera work sits in one synchronized block, and the result then picks the
         * notification, wake lock, toast and redraw.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (context == null) return;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            surfaceHolder = holder;
            CameraController cameraController = new CameraController();
            int result;
            // Open the back camera, start the preview and switch the flash to torch mode
            synchronized (cameraController) {
                // Clears any camera or preview left from an earlier session before counting
                // cameras.
                cameraController.stopAndRelease();
                // min(count, 1) is 0 only when there are no cameras, for example 0 cameras gives 0
                // and 3 cameras gives 1.
                if (Math.min(cameraController.countCameras(context), 1) == 0) {
                    result = 2;
                } else {
                    cameraController.release();
                    boolean opened;
                    // Camera 0 is opened only when at least one camera was counted.
                    if (cameraController.countCameras(context) != 0 && 1 <= cameraController.countCameras(context)) {
                        try {
                            // Any exception from open or detectSupportedModes releases the camera and
                            // counts as not opened.
                            CameraController.camera = Camera.open(0);
                            // A null camera from open counts as not opened.
                            opened = CameraController.camera != null;
                            cameraController.detectSupportedModes();
                        } catch (Exception e) {
                            try {
                                cameraController.release();
                            } catch (Exception e1) {
                                // Ignore
                            }
                            opened = false;
                        }
                    } else {
                        opened = false;
                    }
                    // Each failure branch releases the camera before setting its code, so nothing
                    // stays held.
                    if (!opened) {
                        cameraController.release();
                        result = 3;
                    } else if (!(cameraController.supportsFlashMode(CameraController.FLASH_MODE_AVAILABLE)
                            && cameraController.supportsFlashMode(CameraController.FLASH_MODE_OFF)
                            && cameraController.supportsFlashMode(CameraController.FLASH_MODE_TORCH))) {
                        // Torch use needs all three modes: flash present, off and torch; missing
                        // any gives result 4.
                        cameraController.release();
                        result = 4;
                    } else {
                        // Fixed focus is preferred, then infinity; with neither, focus is left as
                        // it is.
                        if (cameraController.supportsFocusMode(CameraController.FOCUS_MODE_FIXED)) {
                            cameraController.setFocusMode(CameraController.FOCUS_MODE_FIXED);
                        } else if (cameraController.supportsFocusMode(CameraController.FOCUS_MODE_INFINITY)) {
                            cameraController.setFocusMode(CameraController.FOCUS_MODE_INFINITY);
                        }
                        result = 1;
                        // With no holder the preview is skipped and the result stays 1.
                        if (surfaceHolder != null) {
                            try {
                                CameraController.camera.setPreviewDisplay(surfaceHolder);
                                CameraController.camera.startPreview();
                                CameraController.previewing = true;
                            } catch (Exception e) {
                                cameraController.release();
                                result = 5;
                            }
                        }
                        // Torch mode is set only after the preview has started, and never after a
                        // failure.
                        if (result == 1) {
                            cameraController.setFlashMode(CameraController.FLASH_MODE_TORCH);
                        }
                    }
                }
            }
            // Final result
            if (result == 1) {
                Context mContext = context;
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // A null channel id is passed; NotificationCompat keeps it as given.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, null);
                notificationBuilder.setContentTitle("Amazing Flashlight");
                notificationBuilder.setContentText("Tap to Turn Off");
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_v11);
                notificationBuilder.setTicker("Light On!");
                // A blue LED at 500 ms on and 500 ms off blinks once per second; setLights also
                // sets the lights flag.
                notificationBuilder.setLights(Color.BLUE, 500, 500);
                notificationBuilder.setAutoCancel(true);
                Intent turnOffIntent = new Intent("com.torrelix.flashlight.CLEAR");
                // Dismissing and tapping the notification both broadcast CLEAR, so either one
                // turns the torch off.
                PendingIntent turnOffPendingIntent = PendingIntent.getBroadcast(mContext, 0, turnOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setDeleteIntent(turnOffPendingIntent);
                notificationBuilder.setContentIntent(PendingIntent.getBroadcast(mContext, 0,
                        new Intent("com.torrelix.flashlight.CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT));
                // Fixed id 310 means a second success replaces this notice instead of adding one.
                notificationManager.notify(310, notificationBuilder.build());
                // Taken only after the torch is lit; every failure path releases it instead.
                acquireWakeLock(context);
            } else {
                // Any failure clears the notice and releases the lock so neither outlives a dark
                // torch.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                if (wakeLock != null) {
                    try {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            if (result == 3) {
                // sendClear runs turnOff, which also removes this overlay.
                sendClear(context);
                UiUtils.showToast(context, "Flash is not accessible!", false, 0, 0);
            }
            if (result == 5) {
                sendClear(context);
                UiUtils.showToast(context, "Currently, for some reason, widget does not function well on your phone!", false, 0, 0);
            }
            // No camera or missing flash modes turn the attempt off and then either show a toast
            // or open the app.
            if (result == 4 || result == 2 || result == 6) {
                if (widgetId != -1) {
                    sendClear(context);
                    boolean onLockScreen = false;
                    // Widget options exist from API 17; before that, the widget is treated as on
                    // the home screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                        int widgetCategoryId = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                        // On the lock screen the app can't be shown, so only a toast is given.
                        if (widgetCategoryId == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                            onLockScreen = true;
                        }
                    }
                    if (onLockScreen) {
                        UiUtils.showToast(context, "Flash is not available!", false, 0, 0);
                    } else {
                        // Opens the main screen with Caller set to Widget; sending through a
                        // PendingIntent lets a broadcast context start the activity.
                        Intent showAppIntent = new Intent(context, AmazingFlashlightActivity.class);
                        showAppIntent.putExtra("Caller", "Widget");
                        PendingIntent showAppPendingIntent = PendingIntent.getActivity(context, 0, showAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            showAppPendingIntent.send();
                        } catch (CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Replaces the wait icon from turnOn with the final on or off state.
            updateWidgets(context, appWidgetManager, false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Runs when the overlay surface goes away while the callback is still attached. It
         * releases the camera, notification and wake lock and redraws, but leaves the overlay and
         * widgetId as they are.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (context == null) return;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            CameraController cameraController = new CameraController();
            cameraController.stopAndRelease();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            if (wakeLock != null) {
                try {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
            updateWidgets(context, appWidgetManager, false);
        }

    }
}
