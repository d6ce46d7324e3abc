package app.flashlight;

import android.view.View;
import android.widget.AdapterView;

import app.util.AppPrefs;
import com.torrelix.flashlight.NightVisionActivity;

/**
 * Handles user selection of a filter preset.
 * Stores filter type 2 and the selected filter code
 * in preferences, updates the info line and
 * refreshes the adapter.
 */
public class NightVisionFilterItemClickListener implements AdapterView.OnItemClickListener {

    public final NightVisionActivity activity;

    public NightVisionFilterItemClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

        AppPrefs typePrefs = NightVisionActivity.prefs;
        if (typePrefs.editor != null) {
            typePrefs.editor.putInt("gui_nv_filter_type_val", 2);
            typePrefs.editor.commit();
        }

        AppPrefs prefs = NightVisionActivity.prefs;

        int filterCode = activity.getFilterCodeAt(index);
        if (prefs.editor != null) {
            prefs.editor.putInt("gui_nv_filter_spain_val", filterCode);
            prefs.editor.commit();
        }

        activity.updateInfoLine();
        activity.filterAdapter.notifyDataSetChanged();
    }
}
