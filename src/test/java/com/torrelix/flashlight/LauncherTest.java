/*
 * Checks that the package's launcher intent resolves first to AmazingFlashlightActivity, then
 * starts that activity with the same intent and checks that its ten main controls exist and are on
 * screen and that its options menu holds a visible battery item with an icon and a settings item.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherScreenStartsWithItsControls() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torrelix.flashlight");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Only the first resolved activity is checked, so an empty result fails with an index
		// error rather than an assertion.
		assertEquals(AmazingFlashlightActivity.class.getName(), found.get(0).activityInfo.name);

		StartApp.phoneWithFlash();
		// setup() takes the activity through create, start and resume and makes it visible, which
		// isShown below depends on.
		AmazingFlashlightActivity activity = Robolectric.buildActivity(AmazingFlashlightActivity.class, launch).setup().get();
		for (int id : new int[] {R.id.butMainSwitch, R.id.sbrStrobe, R.id.butSOS, R.id.butStrobeMax, R.id.butScreenLocker,
				R.id.butSignalingMode, R.id.txtStrobeSpeed, R.id.butWhiteBulb, R.id.butNightVision, R.id.butFanslight}) {
			View view = activity.findViewById(id);
			// The resource entry name is the failure message, so a missing control is reported by
			// its id name.
			assertNotNull(activity.getResources().getResourceEntryName(id), view);
			// isShown is false if the view or any ancestor is not VISIBLE, so a hidden parent
			// layout also fails here.
			assertTrue(activity.getResources().getResourceEntryName(id), view.isShown());
		}
		assertTrue(activity.optionsMenu.findItem(R.id.menu_battery).isVisible());
		assertNotNull(activity.optionsMenu.findItem(R.id.menu_battery).getIcon());
		assertNotNull(activity.optionsMenu.findItem(R.id.menu_settings));
	}
}
