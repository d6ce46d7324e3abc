/*
 * Wraps one android.hardware.Camera kept in static fields, so every instance of the controller
 * shares the same camera, preview flag and capability masks. detectSupportedModes turns the
 * camera's supported flash and focus mode strings into bit masks built from the FLASH_MODE_ and
 * FOCUS_MODE_ constants. supportsFlashMode and supportsFocusMode test those masks, and
 * setFlashMode and setFocusMode map one constant back to a platform string and apply it through
 * setParameters. The masks start at zero, so detection has to run after camera is assigned and
 * before any set call, or every set returns false. stopAndRelease and release take the state back
 * to zero masks and a null camera.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

public class CameraController {

    /**
     * Flash values are distinct powers of two so several can be OR-ed into flashModes; AVAILABLE
     * only records that the camera listed some flash mode, and NONE (zero) means nothing was
     * detected.
     */
    public static final int FLASH_MODE_NONE = 0;
    public static final int FLASH_MODE_AVAILABLE = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int FLASH_MODE_ON = 4;
    public static final int FLASH_MODE_AUTO = 8;
    public static final int FLASH_MODE_RED_EYE = 16;
    public static final int FLASH_MODE_TORCH = 32;

    /**
     * Same scheme as the flash bits: powers of two OR-ed into focusModes, with AVAILABLE meaning a
     * non-empty supported list and NONE meaning nothing detected.
     */
    public static final int FOCUS_MODE_NONE = 0;
    public static final int FOCUS_MODE_AVAILABLE = 1;
    public static final int FOCUS_MODE_AUTO = 2;
    public static final int FOCUS_MODE_INFINITY = 4;
    public static final int FOCUS_MODE_MACRO = 8;
    public static final int FOCUS_MODE_FIXED = 16;
    public static final int FOCUS_MODE_EDOF = 32;
    public static final int FOCUS_MODE_CONTINUOUS_VIDEO = 64;
    public static final int FOCUS_MODE_CONTINUOUS_PICTURE = 128;

    /**
     * Static, so shared by all instances; null means no camera is held, and the methods that use
     * it check it before touching the device.
     */
    public static Camera camera;

    /**
     * Set false on stop or release; it gates stopPreview in stopAndRelease and the auto focus
     * cancel in setFlashMode.
     */
    public static boolean previewing;

    /**
     * Bit mask of FLASH_MODE_ values filled by detectSupportedModes; for example, a camera listing
     * off and torch gives 1 | 2 | 32 = 35.
     */
    public static int flashModes;

    /**
     * Bit mask of FOCUS_MODE_ values; for example, a camera listing auto and continuous picture
     * gives 1 | 2 | 128 = 131.
     */
    public static int focusModes;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void release() {
        flashModes = FLASH_MODE_NONE;
        focusModes = FOCUS_MODE_NONE;
        if (camera != null) {
            camera.release();
        }

        previewing = false;
        camera = null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final int countCameras(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return 0;
        }

        int numCameras = Camera.getNumberOfCameras();

        int featureCount = 0;

        // check if back camera is present
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            featureCount = 1;
        }

        // check if front camera is present
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            featureCount++;
        }

        return Math.min(numCameras, featureCount);
    }

    /**
     * Reads the live flash mode string and maps it onto a FLASH_MODE_ constant, answering true
     * only for torch; a null camera, null parameters, an empty string or an unrecognised mode
     * (mapped to -1) all give false.
     */
    public boolean isTorchOn() {
        int flashType = FLASH_MODE_NONE;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                String flashMode = parameters.getFlashMode();
                if (flashMode != null && !(flashMode.length() == 0)) {
                    if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                        flashType = FLASH_MODE_AUTO;
                    } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        flashType = FLASH_MODE_OFF;
                    } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                        flashType = FLASH_MODE_ON;
                    } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        flashType = FLASH_MODE_RED_EYE;
                    } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        flashType = FLASH_MODE_TORCH;
                    } else {
                        flashType = -1;
                    }
                }
            }
        }

        return flashType == FLASH_MODE_TORCH;
    }

    /**
     * Rebuilds both masks from scratch on each call, reading parameters separately for flash and
     * focus. The AVAILABLE bit is set whenever a list is non-empty, even if none of its strings
     * match a known mode, while a null or empty list leaves that mask at zero.
     */
    public final void detectSupportedModes() {
        flashModes = FLASH_MODE_NONE;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
                    flashModes |= FLASH_MODE_AVAILABLE;
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        flashModes |= FLASH_MODE_OFF;
                    }
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        flashModes |= FLASH_MODE_ON;
                    }
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        flashModes |= FLASH_MODE_AUTO;
                    }
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        flashModes |= FLASH_MODE_RED_EYE;
                    }
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        flashModes |= FLASH_MODE_TORCH;
                    }
                }

            }
        }
        focusModes = FOCUS_MODE_NONE;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
                    focusModes |= FOCUS_MODE_AVAILABLE;
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusModes |= FOCUS_MODE_AUTO;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        focusModes |= FOCUS_MODE_INFINITY;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        focusModes |= FOCUS_MODE_MACRO;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        focusModes |= FOCUS_MODE_FIXED;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                        focusModes |= FOCUS_MODE_EDOF;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        focusModes |= FOCUS_MODE_CONTINUOUS_VIDEO;
                    }
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusModes |= FOCUS_MODE_CONTINUOUS_PICTURE;
                    }
                }
            }
        }
    }

    /**
     * Flash is turned off first because release clears flashModes, after which setFlashMode would
     * refuse; on a camera without an off mode that call just returns false. Errors from
     * stopPreview are swallowed so release still runs.
     */
    public synchronized void stopAndRelease() {
        setFlashMode(FLASH_MODE_OFF);

        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            previewing = false;
        }

        release();
    }

    /**
     * Tests whether any bit of the argument is in the detected mask, so a combined argument such
     * as FLASH_MODE_ON | FLASH_MODE_AUTO (12) is true when either mode is supported; with a zero
     * mask, before detection or after release, it is false.
     */
    public boolean supportsFlashMode(int flashMode) {
        if (camera == null) {
            return false;
        }

        return (flashMode & flashModes) > 0;
    }

    /**
     * Same bit test as supportsFlashMode against focusModes.
     */
    public boolean supportsFocusMode(int focusMode) {
        if (camera == null) {
            return false;
        }

        return (focusMode & focusModes) > 0;
    }

    /**
     * Takes one flash constant at a time: a combined mask can pass supportsFlashMode but matches
     * no branch below and returns false. The parameters are prepared first, then the current focus
     * mode is read so a running auto focus can be cancelled before they are applied.
     */
    public boolean setFlashMode(int flashMode) {
        if (!supportsFlashMode(flashMode)) {
            return false;
        }

        // get params
        Camera.Parameters parameters;

        // A throwing getParameters is reported as false instead of propagating.
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            return false;
        }

        if (parameters == null) {
            return false;
        }

        // set flash mode
        if (flashMode == FLASH_MODE_AUTO) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        } else if (flashMode == FLASH_MODE_OFF) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (flashMode == FLASH_MODE_ON) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (flashMode == FLASH_MODE_RED_EYE) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
        } else if (flashMode == FLASH_MODE_TORCH) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            return false;
        }

        // get current focus mode
        int focusType = FOCUS_MODE_NONE;
        // The current focus mode is mapped to a FOCUS_MODE_ constant only to decide whether auto
        // focus may be running; unknown strings become -1 and skip the cancel.
        if (camera != null) {
            Camera.Parameters focusParameters = camera.getParameters();
            if (focusParameters != null) {
                String focusMode = focusParameters.getFocusMode();
                if (focusMode != null && !(focusMode.length() == 0)) {
                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusType = FOCUS_MODE_AUTO;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        focusType = FOCUS_MODE_MACRO;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        focusType = FOCUS_MODE_INFINITY;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        focusType = FOCUS_MODE_FIXED;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
                        focusType = FOCUS_MODE_EDOF;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusType = FOCUS_MODE_CONTINUOUS_PICTURE;
                    } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        focusType = FOCUS_MODE_CONTINUOUS_VIDEO;
                    } else {
                        focusType = -1;
                    }
                }
            }
        }

        // cancel a running auto focus before applying the new flash mode
        if (focusType == FOCUS_MODE_AUTO && previewing) {
            // Cancels a pending auto focus and waits 150 ms before setParameters; an interruption
            // only shortens the wait and is printed.
            camera.cancelAutoFocus();
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (camera != null) {
            try {
                // An exception here is swallowed, so true means the mode was supported and mapped,
                // not that the camera accepted it.
                camera.setParameters(parameters);
            } catch (Exception ignored) {
            }
        }

        return true;
    }

    /**
     * Follows setFlashMode for focus but without the auto focus cancel and delay; here an
     * exception from getParameters reaches the caller.
     */
    public boolean setFocusMode(int focusMode) {
        if (!supportsFocusMode(focusMode)) {
            return false;
        }

        if (supportsFocusMode(focusMode)) {

            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {

                if (focusMode == FOCUS_MODE_AUTO) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusMode == FOCUS_MODE_INFINITY) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else if (focusMode == FOCUS_MODE_MACRO) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (focusMode == FOCUS_MODE_FIXED) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (focusMode == FOCUS_MODE_EDOF) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                } else if (focusMode == FOCUS_MODE_CONTINUOUS_VIDEO) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusMode == FOCUS_MODE_CONTINUOUS_PICTURE) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    return true;
                }

                if (camera != null) {
                    try {
                        // Errors from setParameters are ignored and the method still returns true.
                        camera.setParameters(parameters);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return true;
    }
}
