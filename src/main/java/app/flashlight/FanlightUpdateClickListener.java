/*
 * Click handler that calls showTeamDialog(true) on FanlightActivity each time the bound view is
 * clicked.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.FanlightActivity;

public class FanlightUpdateClickListener implements View.OnClickListener {
    public final FanlightActivity activity;

    public FanlightUpdateClickListener(FanlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showTeamDialog(true);
    }
}
