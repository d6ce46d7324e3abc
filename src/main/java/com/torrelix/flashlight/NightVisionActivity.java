/*
 * Runs a full-screen camera preview with selectable colour filters, an optional torch and a
 * sensitivity slider, and can save or share the filtered frame as a JPEG. Filter type, filter
 * code, light state and sensitivity are kept as ints in the static prefs object. onCreate resets
 * and range-checks them. The click, slider and key handlers change them. updateInfoLine,
 * applyLight and updateSensitivityLine push the stored values into the label, the torch and its
 * preview. onResume opens the camera and decides whether flash is usable, and onPause releases it.
 * The static torch, prefs and orientationSensor fields are created in onCreate, and every other
 * method relies on them existing.
 */
package com.torrelix.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import common.ui.UiUtils;
import app.flashlight.EffectPreviewView;
import app.common.flashlight.LegacyTorch;
import app.flashlight.NightVisionColorClickListener;
import app.flashlight.NightVisionFilterItemClickListener;
import app.flashlight.NightVisionFilterResetClickListener;
import app.flashlight.NightVisionLightClickListener;
import app.flashlight.NightVisionMonoClickListener;
import app.flashlight.NightVisionNoOpClickListener;
import app.flashlight.NightVisionSaveClickListener;
import app.flashlight.NightVisionSensitivityListener;
import app.flashlight.NightVisionShareClickListener;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.OrientationSensor;

import com.torrelix.libview.VerticalSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NightVisionActivity extends Activity
{
    // ==== Permission ====
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 31413;
    /**
     * Only REQUEST_INFO_ACTIVITY and REQUEST_DATABASE_SETTINGS are checked on return, where they
     * clear actionBusy. REQUEST_SHARE_PICTURE only tags the share chooser launch and gets no
     * handling in onActivityResult.
     */
    private static final int REQUEST_DATABASE_SETTINGS = 10;
    private static final int REQUEST_SHARE_PICTURE = 11;
    private static final int REQUEST_INFO_ACTIVITY = 1;

    // ---- Stuff ----
    public static AppPrefs prefs;
    /**
     * Static and replaced by each onCreate. The code locks on this object whenever it reads
     * torch.previewView, in both updateInfoLine and saveSnapshot.
     */
    public static LegacyTorch torch;
    /**
     * Started in onResume, and unregistered and reset in onPause. saveSnapshot reads its config,
     * accelerometer and rotation to decide whether to turn the saved picture.
     */
    public static OrientationSensor orientationSensor;

    // ---- ListView ----
    public ListView filterListView;
    /**
     * Shares this activity's filter lookups. setFilterListVisible(1) calls notifyDataSetChanged on
     * it so the highlighted row follows the current prefs.
     */
    public FilterAdapter filterAdapter;

    // =========== Variables ============
    // ---- Camera ----
    public boolean cameraAvailable = false;
    /**
     * All three flags are cleared at the start of every onResume and then set from what the torch
     * reports. flashAvailable gates both the Light action and applyLight.
     */
    public boolean flashAvailable = false;
    public boolean cameraAccessible = false;
    /**
     * Cleared in onCreate and set on the first onResume that finds the camera accessible.
     */
    public boolean firstResumeDone = false;
    // -------------- //
    public long lastBackPressTime = 0L;
    // -------------- //
    public int actionBusy = 0;

    // =============================================================
    // Action
    // =============================================================
    public static void handleAction(NightVisionActivity activity, String action)
    {
        // A value of 1 means an action is still being handled, so a nested or repeated call
        // returns without doing anything. The flag is cleared at the end of this method, and also
        // by onActivityResult for two request codes. Each action string is compared
        // case-insensitively in its own if. An unknown string still takes and releases the flag
        // without effect.
        if (activity.actionBusy == 1)        // do not proceed if there are other events to be processed
            return;
        activity.actionBusy = 1;

        // ===========================
        // == Light On/Off
        // ===========================
        if (action.equalsIgnoreCase("Light"))
        {
            // Without a usable flash, the Light action changes nothing.
            if (activity.flashAvailable)    // camera flash available
            {
                // Toggles the stored light value, and applyLight then reads it back. Any nonzero
                // value counts as on, so a stored 3 becomes 0.
                if (prefs.getInt("gui_nv_light_val", 0) == 0)
                {
                    // With a null editor the value isn't written, so applyLight just reapplies the
                    // current state.
                    if (prefs.editor != null)
                    {
                        prefs.editor.putInt("gui_nv_light_val", 1);
                        prefs.editor.commit();
                    }
                    activity.applyLight();
                }
                else
                {
                    if (prefs.editor != null)
                    {
                        prefs.editor.putInt("gui_nv_light_val", 0);
                        prefs.editor.commit();
                    }
                    activity.applyLight();
                }
            }
        }

        // ===========================
        // == Toggle Filter List
        // ===========================
        if (action.equalsIgnoreCase("Color"))
        {
            // Mode 2 toggles the list between shown and hidden.
            activity.setFilterListVisible(2);
        }

        // ===========================
        // == Select Color Mode
        // ===========================
        if (action.equalsIgnoreCase("Mono"))
        {
            // switch filter to mono
            int filter_type = activity.getFilterType();
            // filter_type was read before the type is forced to mono. Because of that, the mono
            // code only advances when mono was already active. Coming from the spain type, the
            // last stored mono filter is kept.
            if (prefs.editor != null)
            {
                prefs.editor.putInt("gui_nv_filter_type_val", 1);    // 1 = mono
                prefs.editor.commit();
            }

            // switch through 1,2,3,4,5,1,2,3,...
            int filter_code = activity.getFilterCode();
            // getFilterCode now reads the mono key, because the type was just written as 1.
            // Example: mono already active with code 5 gives 6, which the next line wraps to 1.
            // Coming from spain with stored mono 3, the code stays 3.
            int mono_code = (filter_type == 1) ? filter_code + 1 : filter_code;
            // Out-of-range values wrap to 1 rather than clamping to 5, so 0 becomes 1 and 6
            // becomes 1.
            mono_code = (mono_code < 1) ? 1 : ((mono_code > 5) ? 1 : mono_code);
            if (prefs.editor != null)
            {
                prefs.editor.putInt("gui_nv_filter_mono_val", mono_code);
                prefs.editor.commit();
            }

            // Hides the filter list. updateInfoLine then updates the label and applies the new
            // mode to the preview.
            activity.setFilterListVisible(0);
            activity.updateInfoLine();
        }

        // ===========================
        // == Save Snapshot
        // ===========================
        if (action.equalsIgnoreCase("Save"))
        {
            // The same routine handles both buttons. The flag decides the toast text and whether a
            // share chooser is launched after the file is written.
            activity.saveSnapshot(false);
        }

        // ===========================
        // == Share Snapshot
        // ===========================
        if (action.equalsIgnoreCase("Share"))
        {
            activity.saveSnapshot(true);
        }

        // ======================
        // reset incoming flag
        activity.actionBusy = 0;
    }

    // =============================================================
    // Filter Code
    // =============================================================
    public final int getFilterCode()
    {
        int defaultfiltercode = 1;

        int filter_type = getFilterType();
        int filter_code = defaultfiltercode;
        // Spain codes are checked against R.array.filter_code. A stored code that isn't listed
        // falls back to the first entry, and to -1 if that array is empty.
        if (filter_type == 2)    // spain filter
        {
            filter_code = prefs.getInt("gui_nv_filter_spain_val", defaultfiltercode);

            // check valid range in filter list
            if (indexOfFilterCode(filter_code) == -1)
            {
                filter_code = getFilterCodeAt(0);
            }
        }
        else    // mono
        {
            // Mono codes are limited to 1..5. Anything outside goes to 1, so 0 gives 1 and 7 gives
            // 1.
            filter_code = prefs.getInt("gui_nv_filter_mono_val", defaultfiltercode);

            // safety barrier
            filter_code = (filter_code < 1) ? 1 : filter_code;
            filter_code = (filter_code > 5) ? 1 : filter_code;
        }

        return filter_code;
    }

    // =============================================================
    // Filter Type
    // =============================================================
    public final int getFilterType()
    {
        // ==== Filter Type ====
        // 	1 = MONO
        //	2 = SPAIN
        int defaultfiltertype = 1;

        // Any stored type other than 1 or 2 is treated as 1. For example 0 gives 1 and 3 gives 1.
        int filter_type = prefs.getInt("gui_nv_filter_type_val", defaultfiltertype);

        // safe barrier
        filter_type = (filter_type < 1) ? 1 : filter_type;
        filter_type = (filter_type <= 2) ? filter_type : 1;

        return filter_type;
    }

    // =============================================================
    // Sensitivity
    // =============================================================
    public final int getSensitivity()
    {
        int defaultsensitivity = 0;

        // Returns the raw stored value with no range check. onCreate stores 30, and the volume
        // keys keep it within 0..100.
        return prefs.getInt("gui_nv_sensitivity", defaultsensitivity);
    }

    // =============================================================
    // Info Line
    // =============================================================
    public final void updateInfoLine()
    {
        // ---- find filter name ---
        TextView txt_information_name = (TextView) findViewById(R.id.textInformationLine);
        // The label may be missing, in which case only the preview effect below is applied.
        if (txt_information_name != null)
        {
            int filter_code = getFilterCode();
            int filter_type = getFilterType();
            String filter_name = "Nameless";
            // R.array.filter_code and R.array.filter_name are treated as parallel arrays: the
            // code's index selects the name at the same position.
            if (filter_type == 2)
            {
                int[] array_filter_codes = getResources().getIntArray(R.array.filter_code);
                String[] array_filter_names = getResources().getStringArray(R.array.filter_name);
                int code_at_pos = -1;
                for (int i = 0; i < array_filter_codes.length; i++)
                {
                    if (array_filter_codes[i] == filter_code)
                    {
                        code_at_pos = i;
                        break;
                    }
                }

                // A code not found in the array leaves the name null, which the next check turns
                // into "Nameless".
                if (code_at_pos == -1)
                {
                    filter_name = null;
                }
                else
                {
                    filter_name = array_filter_names[code_at_pos];
                }
                if (filter_name == null)
                    filter_name = "Nameless";
            }
            else
            {
                // mono
                if (filter_code == 1)
                    filter_name = "Desert";
                else if (filter_code == 2)
                    filter_name = "B&W";
                else if (filter_code == 3)
                    filter_name = "Chlorophyll";
                else if (filter_code == 4)
                    filter_name = "Sepia";
                else if (filter_code == 5)
                    filter_name = "Full Moon";
            }
            // For mono, codes 1..5 have fixed names. Any other code keeps "Nameless", though
            // getFilterCode already limits mono codes to that range.
            txt_information_name.setText(filter_name);
        }

        // ---- switch to filter ---
        LegacyTorch camera = torch;
        int filter_type = getFilterType();
        int filter_code = getFilterCode();
        // Reads previewView under the torch's lock, the same lock saveSnapshot uses. The effect is
        // set only when a preview exists, so a closed camera just skips it.
        synchronized (camera)
        {
            EffectPreviewView previewView = camera.previewView;
            if (previewView != null)
            {
                previewView.setEffectMode(filter_type, filter_code);
            }
        }
    }

    // =============================================================
    // Apply Light
    // =============================================================
    public final void applyLight()
    {
        // With flash, the torch mode and the button icon are both set from the stored light value:
        // 0 means off, and anything else means torch.
        if (flashAvailable)    // flash available
        {
            if (prefs.getInt("gui_nv_light_val", 0) == 0)
            {
                torch.setFlashMode(LegacyTorch.MODE_OFF);
                updateLightIcon(0);
            }
            else
            {
                torch.setFlashMode(LegacyTorch.MODE_TORCH);
                updateLightIcon(1);
            }
        }
        else
        {
            // Without flash, the stored light value is forced to 0 so no later path treats the
            // light as on. The icon isn't touched here; onResume hides the button instead.
            if (prefs.editor != null)
            {
                prefs.editor.putInt("gui_nv_light_val", 0);
                prefs.editor.commit();
            }
        }
    }

    // =============================================================
    // Update Sensitivity Line
    // =============================================================
    public final void updateSensitivityLine()
    {
        TextView txt_sensitivity_line = (TextView) findViewById(R.id.textSensitivityLine);
        if (txt_sensitivity_line != null)
        {
            // Shows the stored value with a percent sign, for example "30%". The same raw value is
            // then passed to the torch.
            txt_sensitivity_line.setText("" + getSensitivity() + "%");
        }

        // -- pass to camera --
        torch.setSensitivity(getSensitivity());
    }

    // =============================================================
    // Get Filter Code At
    // =============================================================
    public final int getFilterCodeAt(int position)
    {
        int code_at_pos = -1;

        int[] array_filter_codes = getResources().getIntArray(R.array.filter_code);
        // Positions outside the array give -1. For example, position 0 on an empty array returns
        // -1.
        if (position >= 0 && position <= (array_filter_codes.length - 1))
        {
            code_at_pos = array_filter_codes[position];
        }

        return code_at_pos;
    }

    // ===============================================================================
    // Index Of Filter Code
    // ===============================================================================
    public final int indexOfFilterCode(int filter_code)
    {
        int index = -1;

        int[] array_filter_codes = getResources().getIntArray(R.array.filter_code);
        // Linear search that returns the first matching index, so duplicate codes resolve to the
        // earliest position. Returns -1 when the code isn't listed.
        for (int i = 0; i < array_filter_codes.length; i++)
        {
            if (array_filter_codes[i] == filter_code)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    // =============================================================
    // Save Snapshot
    // =============================================================
    public final void saveSnapshot(boolean send)
    {
        // ---- First check for permission ----
        // Without write permission the method only starts the request and returns.
        // onRequestPermissionsResult doesn't retry, so the user has to press Save or Share again
        // after granting.
        if (ContextCompat.checkSelfPermission(NightVisionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // we require write permission
            ActivityCompat.requestPermissions(NightVisionActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // -----------------------------
        // hide previous snapshot
        // -----------------------------
        final ImageView imgSnapShot = (ImageView) findViewById(R.id.imgSnapShot);
        // The previous snapshot is hidden before capture, so a failed save leaves nothing stale on
        // screen.
        imgSnapShot.setVisibility(View.INVISIBLE);
        imgSnapShot.setEnabled(false);

        // ---------------------------
        // snapshot picture
        // ---------------------------
        Bitmap bitmap;
        LegacyTorch camera = torch;
        // The frame is taken from the effect preview, so the saved picture carries the active
        // filter. No preview, or a null bitmap, ends with the capture error toast.
        synchronized (camera)
        {
            EffectPreviewView previewView = camera.previewView;
            if (previewView == null)
            {
                bitmap = null;
            }
            else
            {
                bitmap = previewView.getBitmap();
            }
        }
        if (bitmap == null)
        {
            UiUtils.showToast(this, "Save Error: failed to capture picture!", false, 0.0F, 0.0F);
            return;
        }

        // ---------------------------
        // see whether rotate picture
        // ---------------------------
        boolean rotatePicture = false;
        // Rotation is only considered when the sensor config enables the accelerometer and one was
        // found. Otherwise the bitmap is saved as captured.
        if (orientationSensor.config.accelEnabled && orientationSensor.accelerometer != null)
        {
            // get current device orientation
            WindowManager window_manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The display rotation and the sensor rotation are compared by odd difference. For
            // example, sensor 1 and display 0 give |1-0|%2 = 1, so the picture is turned. Sensor 2
            // and display 0 give 0, so it isn't.
            int orientation = window_manager.getDefaultDisplay().getRotation();

            // see whether rotate 90 degree
            rotatePicture = (Math.abs(orientationSensor.getRotation() - orientation) % 2 == 1);
        }

        // ---------------------------
        // apply rotate to picture
        // ---------------------------
        if (rotatePicture)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Creating the bitmap with a 90-degree matrix yields a new bitmap whose width and
            // height are swapped. The EXIF dimensions written later come from this rotated bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        }

        // -----------------------------
        // take a picture
        // -----------------------------
        String picture_timestamp = UiUtils.formatTimestamp(3);

        // -----------------------------
        // construct picture file name
        // -----------------------------
        String file_name = "AF_" + UiUtils.formatTimestamp(1);

        // -----------------------------
        // its to be saved in "AmazingFlashlight" folder
        // -----------------------------
        File saved_photo_file = null;
        FileOutputStream photo_output_stream = null;
        int error = UiUtils.getStorageStatus();
        String message = null;
        // A nonzero storage status leaves saved_photo_file null with a chosen message, so the
        // shared error handler below shows it. Status codes 6 and 7 share one message, and
        // unlisted codes get the generic one.
        if (error != 0)
        {
            // external share unavailable
            if (error == 6)        // gone
                message = "Save Error: storage for pictures is not mounted!";
            else if (error == 7)    // removed
                message = "Save Error: storage for pictures is not mounted!";
            else if (error == 2)    // readonly
                message = "Save Error: storage is read only!";
            else if (error == 4)    // shared
                message = "Save Error: storage is shared and blocked via USB!";
            else
                message = "Save Error: storage for pictures is not available!";
        }
        else
        {
            File amazing_directory = null;
            // Looks for the named folder under the external storage root and uses it if it already
            // exists. Otherwise it tries to create it below.
            if (UiUtils.getStorageAvailability() != -1)
            {
                // look for an existing pictures folder
                File external_directory;
                // The assignments inside this condition run in order and stop at the first failing
                // test. So amazing_directory is only kept when the root exists and the folder is a
                // directory.
                if (UiUtils.getStorageAvailability() == -1
                        || (external_directory = Environment.getExternalStorageDirectory()) == null
                        || !(amazing_directory = new File(external_directory, "AmazingFlashlight")).isDirectory())
                {
                    amazing_directory = null;
                }

                // otherwise create it
                if (amazing_directory == null)
                {
                    // Storage status is checked again before creating the folder. A failed mkdir
                    // is caught by the isDirectory test, which resets the directory to null.
                    if (UiUtils.getStorageStatus() == 0)
                    {
                        File new_external_directory = Environment.getExternalStorageDirectory();
                        if (new_external_directory != null)
                        {
                            amazing_directory = new File(new_external_directory, "AmazingFlashlight");
                            amazing_directory.mkdir();
                            if (!amazing_directory.isDirectory())
                            {
                                amazing_directory = null;
                            }
                        }
                    }
                }
            }

            if (amazing_directory != null)
            {
                // -------------------------
                // now ready to save file
                // -------------------------
                saved_photo_file = new File(amazing_directory, file_name + ".jpg");
                try
                {
                    photo_output_stream = new FileOutputStream(saved_photo_file);
                    // JPEG quality 90. The same number is written into the EXIF JpegQuality tag
                    // below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, photo_output_stream);
                    // The stream is closed before scanning so the media scanner sees the complete
                    // file. The scan registers it so it shows up in gallery apps.
                    photo_output_stream.close();

                    MediaScannerConnection.scanFile(NightVisionActivity.this,
                            new String[]
                                    {saved_photo_file.toString()},
                            null,
                            null);
                }
                catch (IOException io_ex)
                {
                    // Any IOException clears the file so the shared handler shows the save error
                    // instead of continuing.
                    saved_photo_file = null;
                    message = "Save Error: failed to save captured picture!";
                }
            }
            else
            {
                saved_photo_file = null;
                message = "Save Error: can't open pictures directory!";
            }
        }

        // error handler
        if (saved_photo_file == null)
        {
            // Every failure path above reaches here with a message set and with the snapshot view
            // still hidden.
            UiUtils.showToast(this, message, false, 0.0F, 0.0F);
            return;
        }

        // ---------------------------
        // add exif data
        // ---------------------------
        try
        {
            ExifInterface exif = null;
            // EXIF tags are added to the already closed JPEG. A failure here is only printed, and
            // the saved picture and the rest of the flow are kept.
            exif = new ExifInterface(saved_photo_file.getPath());
            // add timestamp, dimension and app info
            exif.setAttribute("DateTime", picture_timestamp);
            // Width and height come from the bitmap after any rotation, so they match the stored
            // image.
            exif.setAttribute("ImageWidth", Integer.toString(bitmap.getWidth()));
            exif.setAttribute("ImageHeight", Integer.toString(bitmap.getHeight()));
            exif.setAttribute("JpegQuality", Integer.toString(90));
            exif.setAttribute("Android App", "Amazing Flashlight (Version " + AppUtils.getVersionName(getApplicationContext()) + ")");
            exif.saveAttributes();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Save shows a toast pointing to the gallery, while Share shows a shorter one before the
        // chooser opens.
        if (!send)
        {
            UiUtils.showToast(this, "Picture Saved \u2192 Gallery", false, 0.0F, 0.0F);
        }
        else
        {
            UiUtils.showToast(this, "Saved", false, 0.0F, 0.0F);
        }

        // -----------------------------
        // share option
        // -----------------------------
        if (send)
        {
            // invite sharing
            Intent intent = new Intent(Intent.ACTION_SEND);
            // FileProvider.getUriForFile needs a provider with the package name plus
            // ".extimg.provider" as its authority, covering this folder. If none matches, it
            // throws instead of returning a URI.
            intent.setType("image/jpeg");
            // output file
            Uri uri_for_file = FileProvider.getUriForFile(this, this.getPackageName() + ".extimg.provider", saved_photo_file);
            intent.putExtra(Intent.EXTRA_STREAM, uri_for_file);
            // content message
            intent.putExtra(Intent.EXTRA_TEXT, "-- Sent from Amazing Flashlight");
            // launch now
            AppUtils.startActivityForResultSafely(this,
                    Intent.createChooser(intent, "Share picture using"),
                    REQUEST_SHARE_PICTURE);
        }

        // ---------------------------
        // show the snapshot
        // ---------------------------
        imgSnapShot.setImageBitmap(bitmap);
        // The snapshot preview only appears after a successful save, whether or not a share
        // chooser was launched.
        imgSnapShot.setVisibility(View.VISIBLE);
        imgSnapShot.setEnabled(true);
    }

    // =============================================================
    // updateLightIcon
    // =============================================================
    public final void updateLightIcon(int light_mode)
    {
        // The button can be absent, in which case nothing is changed. Otherwise it is re-enabled
        // and shown. A mode of 1 selects the on icon, and any other value selects the off icon.
        ImageButton imgbutLight = (ImageButton) findViewById(R.id.butItemBarLight);
        if (imgbutLight == null) {
            return;
        }
        imgbutLight.setEnabled(true);
        imgbutLight.setVisibility(View.VISIBLE);

        // light on
        if (light_mode == 1) {
            imgbutLight.setImageResource(R.drawable.ic_ibar_light_on);
        } else {
            imgbutLight.setImageResource(R.drawable.ic_ibar_light_off);
        }
    }

    // =============================================================
    // Set Filter List Selection
    // =============================================================
    public final void setFilterListVisible(int mode)
    {
        // Mode 0 hides and 1 shows; any other value does nothing. Mode 2 toggles by calling this
        // method again with 0 or 1. If the list is INVISIBLE rather than GONE or VISIBLE, the
        // toggle leaves it as it is.
        ListView listColorFilters = (ListView) findViewById(R.id.listColorFilters);
        ImageView imgCloseFilters = (ImageView) findViewById(R.id.imgCloseFilters);

        if ((listColorFilters == null) || (imgCloseFilters == null))
            return;

        // ==== show or not show ====
        if (mode == 0)    // hide
        {
            // GONE, not INVISIBLE, so the hidden list and its close button take no layout space,
            // and the mode-2 toggle recognises the state.
            listColorFilters.setVisibility(View.GONE);
            imgCloseFilters.setVisibility(View.GONE);
        }
        else if (mode == 1)    // show
        {
            listColorFilters.setVisibility(View.VISIBLE);
            imgCloseFilters.setVisibility(View.VISIBLE);

            // ---- draw the ListView ----
            if (filterAdapter != null)
                filterAdapter.notifyDataSetChanged();
        }
        else if (mode == 2)    // toggle
        {
            if (listColorFilters.getVisibility() == View.GONE)
            {
                setFilterListVisible(1);
            }
            else if (listColorFilters.getVisibility() == View.VISIBLE)
            {
                setFilterListVisible(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ======================
        // reset incoming flag
        if (requestCode == REQUEST_INFO_ACTIVITY)
        {
            // Clears the busy flag for results of the two listed requests. The share chooser
            // result leaves it alone, since handleAction already cleared it.
            actionBusy = 0;
        }
        if (requestCode == REQUEST_DATABASE_SETTINGS)
        {
            actionBusy = 0;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Two presses within 2500 ms exit. For example, a press at 10000 ms elapsed shows the
        // toast and records the time, and a second press at 11200 ms gives 1200, so it exits.
        // Because the field starts at 0, the first press shows the toast unless the device has run
        // for less than 2.5 s.
        long time_elapsed = Math.abs(SystemClock.elapsedRealtime() - lastBackPressTime);
        if (time_elapsed < 2500)
        {
            super.onBackPressed();
            return;
        }
        else
        {
            UiUtils.showToast(NightVisionActivity.this, "Press back again to exit", false, 0.0F, 0.0F);
        }
        lastBackPressTime = SystemClock.elapsedRealtime();
    }

    // =============================================================================
    // CREATE()
    // =============================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ==============================
        // == Init Database
        // ==============================
        prefs = new AppPrefs(this, false);

        // ---- init here ----
        if (prefs.editor != null)
        {
            // The light setting is forced off on every create, so the first applyLight in onResume
            // turns the torch off.
            prefs.editor.putInt("gui_nv_light_val", 0);
            prefs.editor.commit();
        }

        // check for filter type
        int filter_type = getFilterType();
        if ((filter_type != 1) && (filter_type != 2))
        {
            if (prefs.editor != null)
            {
                prefs.editor.putInt("gui_nv_filter_type_val", 1);    // mono
                prefs.editor.commit();
            }
        }

        // check for mono code
        int mono_code = prefs.getInt("gui_nv_filter_mono_val", 1);
        // Stored mono codes outside 1..5 are reset to 1 and written back, for example 9 becomes 1.
        mono_code = (mono_code < 1) ? 1 : mono_code;
        mono_code = (mono_code > 5) ? 1 : mono_code;
        if (prefs.editor != null)
        {
            prefs.editor.putInt("gui_nv_filter_mono_val", mono_code);
            prefs.editor.commit();
        }

        // check for spain code
        int spain_code = prefs.getInt("gui_nv_filter_spain_val", 1);        // default
        // A stored spain code missing from R.array.filter_code is replaced by the first listed
        // code. The value is written back either way.
        if (indexOfFilterCode(spain_code) == -1)
        {
            spain_code = getFilterCodeAt(0);    // at first pos
        }
        if (prefs.editor != null)
        {
            prefs.editor.putInt("gui_nv_filter_spain_val", spain_code);
            prefs.editor.commit();
        }

        // reset sensitivity
        if (prefs.editor != null)
        {
            // Sensitivity is reset to 30 on each create, and the slider below starts from it.
            prefs.editor.putInt("gui_nv_sensitivity", 30);
            prefs.editor.commit();
        }

        // ==============================
        // == Create Window
        // ==============================
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above has to come before setContentView. The remaining flags make
        // the window full screen and keep the display awake while the activity shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keeps screen on

        // layout the window
        setContentView(R.layout.b_nightvision);

        // ==============================
        // == Camera
        // ==============================
        torch = new LegacyTorch(this, 1);

        // ==============================
        // == Sensor
        // ==============================
        OrientationSensor.SensorConfig cfg = new OrientationSensor.SensorConfig();
        // Enables the accelerometer that saveSnapshot checks before deciding whether to rotate the
        // picture.
        cfg.accelEnabled = true;
        cfg.accelSmoothing = 0.7f;
        orientationSensor = new OrientationSensor(this, cfg);

        // ==============================
        // == Layout
        // ==============================
        // -------- nightvision layer ---------
        FrameLayout flNightVision = (FrameLayout) findViewById(R.id.flNightVision);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View xNightVision = inflater.inflate(R.layout.z_layer_nightvision, null);
        // The overlay is inflated without a parent. addView therefore gives it the FrameLayout
        // default parameters, which fill the container.
        flNightVision.addView(xNightVision);

        // ---------------------------
        // button
        // ---------------------------
        ImageButton imgbutLight = (ImageButton) findViewById(R.id.butItemBarLight);
        // Views are looked up after the overlay is added, so findViewById searches the content
        // layout and the overlay together.
        ImageButton imgbutColor = (ImageButton) findViewById(R.id.butItemBarColor);
        ImageButton imgbutMono = (ImageButton) findViewById(R.id.butItemBarMono);
        ImageButton imgbutSave = (ImageButton) findViewById(R.id.butItemBarSave);
        ImageButton imgbutShare = (ImageButton) findViewById(R.id.butItemBarShare);
        imgbutLight.setOnClickListener(new NightVisionLightClickListener(this));        // toggle LED on/off
        imgbutColor.setOnClickListener(new NightVisionColorClickListener(this));        // show filter list
        imgbutMono.setOnClickListener(new NightVisionMonoClickListener(this));        // switch mono
        imgbutSave.setOnClickListener(new NightVisionSaveClickListener(this));        // save picture
        imgbutShare.setOnClickListener(new NightVisionShareClickListener(this));        // share picture

        // ---------------------------
        // slider
        // ---------------------------
        VerticalSeekBar sbrSensitivity = (VerticalSeekBar) findViewById(R.id.sbrSensitivity);
        // A maximum of 100 matches the 0..100 bounds the volume keys use. The listener is attached
        // before the initial progress is set from prefs.
        sbrSensitivity.setMax(100);
        sbrSensitivity.setOnSeekBarChangeListener(new NightVisionSensitivityListener(this));
        sbrSensitivity.setProgress(getSensitivity());

        // ---------------------------
        // snap shot holder
        // ---------------------------
        ImageView imgSnapShot = (ImageView) findViewById(R.id.imgSnapShot);
        // The snapshot view starts hidden and disabled. saveSnapshot enables and shows it only
        // after a successful save.
        imgSnapShot.setVisibility(View.INVISIBLE);
        imgSnapShot.setEnabled(false);
        imgSnapShot.setOnClickListener(new NightVisionNoOpClickListener(this));

        // -------------------------
        // close filters button
        // -------------------------
        ImageView imgCloseFilters = (ImageView) findViewById(R.id.imgCloseFilters);
        imgCloseFilters.setOnClickListener(new NightVisionFilterResetClickListener(this));

        // -------------------------
        // filter list view
        // -------------------------
        filterListView = (ListView) findViewById(R.id.listColorFilters);
        // set list view adapter
        filterAdapter = new FilterAdapter(this);
        // The adapter takes its rows from the filter arrays. Item clicks are handled by a separate
        // listener that receives this activity.
        filterListView.setAdapter(filterAdapter);
        filterListView.setOnItemClickListener(new NightVisionFilterItemClickListener(this));
        // hide initially
        setFilterListVisible(0);

        // ==============================
        // == Flags
        // ==============================
        firstResumeDone = false;
    }

    // =============================================================================
    // DESTROY()
    // =============================================================================
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // =============================================================================
    // KEY LISTENER/PROCESSING
    // =============================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Menu and search keys are consumed. startTracking lets a long press on them be reported
        // later.
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH))
        {
            event.startTracking();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // ---- get sensitivity bar ----
            VerticalSeekBar sbrSensitivity = (VerticalSeekBar) findViewById(R.id.sbrSensitivity);
            if (sbrSensitivity != null)
            {
                // With the slider hidden the key is still consumed, so the system volume doesn't
                // change, but the sensitivity stays the same.
                if (sbrSensitivity.getVisibility() == View.INVISIBLE)        // latch in inactive mode
                    return true;
                // ==== decrease sensitivity ====
                int progress = sbrSensitivity.getProgress();

                // Steps down by 10 with a floor at 0. For example 30 gives 20, and 5 gives -5,
                // which becomes 0. The value is set on the slider and also stored directly.
                progress -= 10;        // STEP=10
                progress = (progress < 0) ? 0 : progress;
                sbrSensitivity.setProgress(progress);
                if (prefs.editor != null)
                {
                    prefs.editor.putInt("gui_nv_sensitivity", progress);
                    prefs.editor.commit();
                }

                event.startTracking();
            }
            // Returning true consumes the key, so volume keys never reach the default handling
            // while this activity has focus.
            return true;    // always eat event
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // ---- get sensitivity bar ----
            VerticalSeekBar sbrSensitivity = (VerticalSeekBar) findViewById(R.id.sbrSensitivity);
            if (sbrSensitivity != null)
            {
                if (sbrSensitivity.getVisibility() == View.INVISIBLE)        // latch in inactive mode
                    return true;
                // ==== increase sensitivity ====
                int progress = sbrSensitivity.getProgress();

                // Steps up by 10 with a ceiling at 100. For example 95 gives 105, which becomes
                // 100.
                progress += 10;        // STEP=10
                progress = (progress > 100) ? 100 : progress;
                sbrSensitivity.setProgress(progress);
                if (prefs.editor != null)
                {
                    prefs.editor.putInt("gui_nv_sensitivity", progress);
                    prefs.editor.commit();
                }

                event.startTracking();
            }
            return true;    // always eat event
        }

        // All other keys get the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        // -------------------
        // release camera
        // -------------------
        torch.release();

        // -------------------
        // stop sensor
        // -------------------
        OrientationSensor sensor = orientationSensor;
        // The sensor is stopped and its values reset so they aren't kept while paused. onResume
        // starts it again.
        sensor.unregister();
        sensor.resetValues();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Only the storage request is handled. A grant does nothing further, and only a denial or
        // a cancelled request, which gives empty results, shows a toast.
        if (requestCode != REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            return;
        }
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            UiUtils.showToast(this, "Oops ... you did not grant permission to write to external folder!", true, 0.0F, 0.0F);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // ==============================
        // == Check whether widget is on
        // ==============================
        AppWidget.turnOffIfOn(this);

        // ===============================
        // see whether override brightness
        // ===============================
        // With the brightness pref set, the window is forced to full brightness. Otherwise the
        // system setting is used.
        if (prefs.getBoolean("pref_brightness", false))
        {
            UiUtils.setScreenBrightness(NightVisionActivity.this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);    // max
        }
        else
        {
            UiUtils.setScreenBrightness(NightVisionActivity.this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);    // phone setting
        }

        // ---------------------------------
        // -- sensor --
        // ---------------------------------
        orientationSensor.start();

        // ---------------------------------
        // -- reset default --
        // ---------------------------------
        cameraAccessible = false;
        // Flags are cleared before probing so that every failure path below leaves them false.
        flashAvailable = false;
        cameraAvailable = false;

        // ========================================
        // START CAMERA PREVIEW
        // ========================================
        int camera_count = torch.getCameraCount();
        // The count is capped at 1, so 3 cameras count as 1 and only zero counts as no camera.
        camera_count = (camera_count > 1) ? 1 : camera_count;
        if (camera_count == 0)    // no camera
        {
            // With no camera reported, the torch is still released before the error handler
            // finishes the activity.
            torch.release();
        }
        else
        {
            cameraAvailable = true;
            // === Camera Object ===
            if (!torch.openCamera())
            {
                // A failed open releases the torch and leaves cameraAccessible false, which
                // triggers the "not accessible" toast below.
                torch.release();
            }
            else
            {
                // Flash support is only queried once the camera is open.
                cameraAccessible = true;

                // === Test Flash Support ===
                flashAvailable = (torch.isFlashAvailable());
            }
        }

        // -----------------------
        // error handler
        // -----------------------
        if (!cameraAvailable)
        {
            // finish() doesn't end this method, so the info line, sensitivity and button updates
            // below still run after it.
            UiUtils.showToast(this, "Camera is not available!", false, 0.0F, 0.0F);
            finish();
        }
        else if (!cameraAccessible)
        {
            UiUtils.showToast(this, "Camera is not accessible!", false, 0.0F, 0.0F);
            finish();
        }

        // =======================================
        // INIT: applications data
        // =======================================
        // ---------- info line ----------
        updateInfoLine();

        // ---------- update sensitivity line ----------
        updateSensitivityLine();

        // ---------- update button states ----------
        if (!flashAvailable)        // flash unavailable
        {
            // -- flash item --
            ImageButton imgbutLight = null;
            // Without flash, the light button is disabled and hidden. applyLight isn't called on
            // this path.
            imgbutLight = (ImageButton) findViewById(R.id.butItemBarLight);
            imgbutLight.setEnabled(false);
            imgbutLight.setVisibility(View.INVISIBLE);
        }
        else
        {
            ImageButton imgbutLight = null;
            // With flash, the button is shown. applyLight then sets the torch and icon from the
            // stored light value, which onCreate reset to off.
            imgbutLight = (ImageButton) findViewById(R.id.butItemBarLight);
            imgbutLight.setEnabled(true);
            imgbutLight.setVisibility(View.VISIBLE);
            // apply latest setting

            applyLight();
        }

        // Set once per create, on the first resume that actually opened the camera.
        if (!firstResumeDone && cameraAccessible)
        {
            firstResumeDone = true;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /* =============================================
     * FilterAdapter - Adapter Class
     * =============================================
     */
    public class FilterAdapter extends BaseAdapter
    {
        public LayoutInflater inflater = null;
        public Activity activity;

        /**
         * Keeps the activity to obtain the inflater. The filter lookups themselves use the
         * enclosing NightVisionActivity's methods.
         */
        public FilterAdapter(Activity a)
        {
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // position of the selected spain filter, -1 if mono is active
        public final int getSelectedIndex()
        {
            // Returns -1 while mono is active, so no row matches and none is highlighted. For
            // spain, it returns the position of the current code in R.array.filter_code.
            int index = -1;

            int filter_type = getFilterType();

            if (filter_type == 2)    // spain
            {
                int filter_code = getFilterCode();
                index = indexOfFilterCode(filter_code);
            }

            return index;
        }

        @Override
        public int getCount()
        {
            // Row count follows R.array.filter_name. The code and drawable arrays are read at the
            // same positions.
            return getResources().getStringArray(R.array.filter_name).length;
        }

        @Override
        public Object getItem(int position)
        {
            // The item is just its position; selection is resolved through the filter code arrays,
            // not through this object.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given. Background, text, colour and icon are all
            // reset below, so no state from an earlier row leaks through.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.z_filter_listrow, null);

            // ---- selected row: change background ----
            if (position == getSelectedIndex())
            {
                // The selected row gets its own background, and its title text is coloured gold
                // below.
                convertView.setBackgroundResource(R.drawable.list_filter_selected_bg);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.list_filter_nonselected_bg);
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);

            String filter_name = null;
            String[] array_filter_names = getResources().getStringArray(R.array.filter_name);
            // A position beyond the names array gives a null name, which is shown as "Nameless".
            if (position >= 0 && position <= (array_filter_names.length - 1))
            {
                filter_name = array_filter_names[position];
            }
            if (filter_name != null)
            {
                title.setText(filter_name);
            }
            else
            {
                title.setText("Nameless");
            }

            // ---- selected row: change text color ----
            if (position == getSelectedIndex())
            {
                // Gold text marks the selected row, and white marks every other row.
                title.setTextColor(Color.rgb(255, 214, 0));        // gold
            }
            else
            {
                title.setTextColor(Color.WHITE);
            }

            ImageView iconic = (ImageView) convertView.findViewById(R.id.iconic);

            // ==== set image drawable to imageview ====
            TypedArray drawable = getResources().obtainTypedArray(R.array.filter_drawable);
            // Positions without a drawable fall back to ic_flt_apple. The TypedArray is recycled
            // right after use, as the framework requires.
            iconic.setImageResource(drawable.getResourceId(position, R.drawable.ic_flt_apple));
            drawable.recycle();

            return convertView;
        }
    }
}
