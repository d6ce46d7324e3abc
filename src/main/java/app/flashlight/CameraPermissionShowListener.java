package app.flashlight;

import android.content.DialogInterface;

/**
 * Tracks when the camera permission dialog is displayed by setting the dialog-showing flag.
 */
public class CameraPermissionShowListener implements DialogInterface.OnShowListener {

    public final MainActivity mainActivity;

    public CameraPermissionShowListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        mainActivity.permissionDialogShown = true;
    }
}
