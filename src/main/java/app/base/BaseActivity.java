package app.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.analytics.Tracker;
import app.data.Globals;
import app.util.AppPrefs;

/**
 * Base of the app's main screen: its prefs (which count the startups), the analytics tracker
 * and the options menu once it exists.
 */
public class BaseActivity extends Activity {
	public AppPrefs prefs;
	public Tracker tracker;
	/** Null until onCreateOptionsMenu. */
	public Menu optionsMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new AppPrefs(this, true);
		tracker = Tracker.instance;
		Globals.prefs = prefs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		return true;
	}

	/** Does nothing before the menu exists or when it has no such item. */
	public void setMenuIcon(int itemId, int iconId) {
		MenuItem item = (optionsMenu == null) ? null : optionsMenu.findItem(itemId);
		if (item != null)
			item.setIcon(iconId);
	}

	public void setMenuEnabled(int itemId, boolean enabled) {
		MenuItem item = (optionsMenu == null) ? null : optionsMenu.findItem(itemId);
		if (item != null)
			item.setEnabled(enabled);
	}

	/** Colours the window behind the screen's views. */
	public void setBackgroundColor(int color) {
		getWindow().getDecorView().setBackgroundColor(color);
	}

	/** What an about box shows; screens fill in their own. */
	public AboutInfo getAboutInfo() {
		AboutInfo info = new AboutInfo();
		info.appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		info.iconId = getApplicationInfo().icon;
		info.aboutIconId = info.iconId;
		return info;
	}
}
