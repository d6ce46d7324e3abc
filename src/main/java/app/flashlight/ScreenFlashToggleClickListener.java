/*
 * Click handler that flips the stored screen-flash setting between 0 and 1, then has
 * ScreenlightActivity apply it.
 */
package app.flashlight;

import android.content.SharedPreferences;
import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

import app.util.AppPrefs;

public class ScreenFlashToggleClickListener implements View.OnClickListener {
    public final ScreenlightActivity activity;

    public ScreenFlashToggleClickListener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while flashAvailable is false.
        if (activity.flashAvailable) {
            AppPrefs settings = activity.preferences;
            // A missing key reads as 0 and becomes 1, and any nonzero value becomes 0.
            if (settings.getInt("gui_screen_flash_val", 0) == 0) {
                SharedPreferences.Editor editor = settings.editor;
                // With a null editor the write is skipped, yet applyFlashState still runs
                // afterwards.
                if (editor != null) {
                    editor.putInt("gui_screen_flash_val", 1);
                    settings.editor.commit();
                }
            } else {
                SharedPreferences.Editor editor = settings.editor;
                if (editor != null) {
                    editor.putInt("gui_screen_flash_val", 0);
                    settings.editor.commit();
                }
            }
            // Runs after the commit, so the activity sees the value just stored.
            activity.applyFlashState();
        }
    }
}
