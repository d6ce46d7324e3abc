package app.flashlight;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Handles dismissal of the camera permission dialog.
 * Clears the showing flag and requests the camera permission if it is not granted.
 */
public class CameraPermissionDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity mainActivity;

    public CameraPermissionDismissListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mainActivity.permissionDialogShown = false;

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainActivity,
                    new String[]{Manifest.permission.CAMERA},
                    31412);
        }
    }
}
