package app.flashlight;

import android.view.ViewTreeObserver;

import app.data.Globals;

/**
 * Global layout listener that toggles the darkening overlay based on flash availability,
 * current mode, submode and the darkening preference.
 */
public class DarkeningLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainActivity activity;

    public DarkeningLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        boolean darken = activity.hasFlash && activity.lightState == 1
                && activity.touchMode == 0
                && Globals.prefs.getBoolean("pref_darkening", true);
        activity.updateDarkFrame(darken ? 1 : 0, false);
    }
}
