/*
 * Click handler that finishes ScreenlightActivity when the bound view is clicked.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

public class ScreenCloseListener implements View.OnClickListener {
    public final ScreenlightActivity activity;

    public ScreenCloseListener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
