/*
 * Each test builds a fresh main screen with launch, acts through menu items and dialog buttons,
 * and checks the dialogs, toasts, started activities and stored values that follow. After every
 * click the helpers idle the main looper, so work posted by the screen runs before anything is
 * asserted. Between steps the tests read and set the screen's static parts (billing, ads, prompt
 * dialogs, promo store). The @After hook clears the stub store's premium ownership, so each test
 * starts unpaid. Tests in NATIVE graphics mode also measure the dialogs with assertShowsWhole.
 */
package app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.torrelix.flashlight.AmazingFlashlightActivity;
import com.torrelix.flashlight.R;
import com.torrelix.flashlight.SettingsActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import app.base.PromoStore;
import app.base.RateDialog;
import app.base.TellFriendsDialog;
import app.billing.BillingHelper;
import app.util.AdManager;

/** The main screen's menu, prompts, premium purchase and ads, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * The Robolectric application: shared prefs, granted permissions, the connectivity shadow and
	 * declared-unbindable actions are all reached through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<AmazingFlashlightActivity> controller;
	/**
	 * The same instance the controller builds, held as MainActivity so the tests can read its
	 * fields (theme, prefs, isPremium) directly.
	 */
	private MainActivity activity;

	/**
	 * Ownership on the stub is set through a static call, so it outlives a single test; clearing
	 * it here keeps a purchase owned in one test from showing up in the next.
	 */
	@After
	public void storeAnswersUnpaidAgain() {
		IInAppBillingService.Stub.setOwned("premium", false);
	}

	/** Starts the main screen; with again, the app has run before (no first run). */
	private void launch(boolean again) {
		// Mode 0 is MODE_PRIVATE, and commit writes at once, so the startup count is stored before
		// setup reads it. launch(false) leaves the prefs untouched, which is how the ads rule test
		// sees no ads on a first run and ads on the next launch.
		if (again)
			app.getSharedPreferences(app.getPackageName() + ".app_prefs", 0).edit().putInt("general_startups", 1).commit();
		// setup takes the activity through create, start, post-create, resume and visible, so the
		// options menu and any dialog shown at start exist when the test goes on.
		controller = Robolectric.buildActivity(AmazingFlashlightActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		// leave the back key's guard time after a resume behind
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Runs every task already due on the paused main looper without moving its clock; tasks posted
	 * with a delay still wait.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the latest dialog, whichever it is: if the menu item shows only a toast (restore
	 * purchase), this is an older dialog or null, which is why those callers ignore it.
	 */
	private Dialog menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * Throws ClassCastException or NullPointerException if the id is not a TextView in this
	 * dialog.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * The text of every view in the dialog's window, so a test can look for a phrase without
	 * knowing which view holds it.
	 */
	private static String all(Dialog d) {
		return ShadowView.innerText(d.getWindow().getDecorView());
	}

	/**
	 * The dialog is not squeezed to its buttons' width (the screen is 320 dp wide) and each
	 * text view's layout holds every line its text needs. Lines are measured only with native graphics.
	 */
	static void assertShowsWhole(Dialog d) {
		View decor = d.getWindow().getDecorView();
		// The decor must span at least 80 % of the screen's pixel width: with widthPixels 320 that
		// means 256 px or more.
		assertTrue("dialog width " + decor.getWidth(), decor.getWidth() >= decor.getResources().getDisplayMetrics().widthPixels * 0.8);
		assertLinesFit(decor);
	}

	/**
	 * Walks the whole tree depth-first. For each visible text view, room is its height less the
	 * compound padding above and below; the layout's height, which counts every line, must fit in
	 * it. Example: height 100 with 10 px padding top and bottom leaves 80, so a layout of 96 px
	 * fails. Visibility is tested on the text view's own flag.
	 */
	private static void assertLinesFit(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			TextView t = (TextView) v;
			int room = t.getHeight() - t.getCompoundPaddingTop() - t.getCompoundPaddingBottom();
			assertTrue("cut off: " + t.getText(), t.getLayout().getHeight() <= room);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				assertLinesFit(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * Pausing and resuming is the path on which the rules test makes the screen re-check its
	 * session prompts; the idle lets a dialog posted on resume appear.
	 */
	private void resumeAgain() {
		controller.pause().resume();
		idle();
	}

	/**
	 * Opens the premium dialog, presses its action button and returns the purchase flow the screen
	 * started for a result, or null if none was started.
	 */
	private IntentForResult buyPremium() {
		click(menu(R.id.menu_iap), R.id.butAction);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	// ---- what the menu does

	@Test
	public void settingsScreenHoldsEveryKeyAndAppliesOnReturn() {
		// A first run, with the brightness of 1 as the starting point the settings return is
		// compared against.
		launch(false);
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

		// The settings screen is built from the very intent the main screen sent, so it is checked
		// as that intent opens it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		for (String key : new String[] { "pref_theme", "pref_brightness", "pref_darkening", "pref_vibrate",
				"pref_startup_mode", "pref_strobe_remember", "pref_exit_mode", "pref_flash", "pref_remember" })
			assertNotNull(key, settings.findPreference(key));
		ListPreference theme = (ListPreference) settings.findPreference("pref_theme");
		assertEquals("Dark", theme.getSummary());
		assertEquals("[Light, Dark, By time of day]", java.util.Arrays.toString(theme.getEntries()));
		// setValue does not call the preference's change listener, so the listener is called by
		// hand first, as a user's choice would; the summary then reads Light for value "1".
		theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1");
		theme.setValue("1");
		assertEquals("Light", theme.getSummary());
		((CheckBoxPreference) settings.findPreference("pref_brightness")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("pref_darkening")).setChecked(false);

		// Delivering RESULT_OK between pause and resume reproduces a return from the settings
		// screen: the new theme, the system brightness (-1, as setScreenBrightness describes) and
		// the darkening choice are applied.
		controller.pause();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		controller.resume();
		assertEquals(1, activity.theme);
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertFalse(activity.prefs.getBoolean("pref_darkening", true));
	}

	/**
	 * The help text sits in the first child of the layoutContent ScrollView, not in a text view of
	 * its own id.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void helpDialogShowsHelpTextAndOkCloses() {
		launch(false);
		Dialog d = menu(R.id.menu_help);
		assertEquals("Help", text(d, R.id.txtTitle));
		TextView content = (TextView) ((ScrollView) d.findViewById(R.id.layoutContent)).getChildAt(0);
		assertTrue(content.getText().toString().startsWith("Main switch"));
		assertShowsWhole(d);
		click(d, R.id.bOK);
		assertFalse(d.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rateDialogOpensStorePageOrCloses() {
		launch(false);
		Dialog d = menu(R.id.menu_rate);
		assertEquals("Amazing Flashlight", text(d, R.id.txtTitle));
		ImageView icon = (ImageView) d.findViewById(R.id.imgIcon);
		assertEquals(R.drawable.ic_star_fans, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertShowsWhole(d);
		click(d, R.id.butAction);
		assertFalse(d.isShowing());
		// getNextStartedActivity takes the intent off the shadow's list, so the null after the
		// second, closed dialog means nothing new was started.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("market://details?id=com.torrelix.flashlight"), page.getData());

		d = menu(R.id.menu_rate);
		click(d, R.id.butClose);
		assertFalse(d.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tellFriendsSharesTheMessageAndFansVariantFollowsFanLight() {
		launch(false);
		// The message is read from the static dialog before opening, so the comparison does not
		// depend on its wording.
		String message = MainActivity.tellFriendsDialog.message;
		Dialog d = menu(R.id.menu_tellfriends);
		assertEquals(message, text(d, R.id.txtMessage));
		assertShowsWhole(d);
		click(d, R.id.butAction);
		// Sharing goes through a chooser that wraps an ACTION_SEND of plain text; its text has to
		// begin with the message and may carry more after it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(message));

		// the fan light closes without an ad having been shown: request 2
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// With the camera granted the fan light starts for a result with request code 2; returning
		// RESULT_OK then shows the fans variant of the prompt.
		activity.findViewById(R.id.butFanslight).performClick();
		IntentForResult fan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, fan.requestCode);
		shadowOf(activity).receiveResult(fan.intent, Activity.RESULT_OK, null);
		idle();
		d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(all(d).contains("Enjoyed the fans light?"));
		assertShowsWhole(d);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compassCalibrationDialogOkCloses() {
		launch(false);
		Dialog d = menu(R.id.menu_compasscalib);
		assertTrue(d.isShowing());
		assertShowsWhole(d);
		click(d, R.id.bOK);
		assertFalse(d.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void premiumPurchaseStaysUnpaidUntilTheStoreOwnsIt() {
		launch(false);
		Dialog d = menu(R.id.menu_iap);
		// The price view is checked before buying; once the store reports the item owned, the same
		// view reads PRO.
		assertEquals(View.GONE, d.findViewById(R.id.txtPrice).getVisibility()); // the store gives no price
		assertShowsWhole(d);
		IntentForResult buy = buyPremium();
		assertEquals(31, buy.requestCode);
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Purchase canceled.", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.billingHelper.isPurchased("premium"));

		// Only after the stub reports premium owned does restore say so, and the reopened dialog
		// shows PRO and has no action button.
		IInAppBillingService.Stub.setOwned("premium", true);
		menu(R.id.menu_restorepurchase);
		assertEquals("You aro PRO! Thank you.", ShadowToast.getTextOfLatestToast());
		d = menu(R.id.menu_iap);
		assertEquals("PRO", text(d, R.id.txtPrice));
		assertShowsWhole(d);
		assertNull(d.findViewById(R.id.butAction));
		click(d, R.id.butClose);

		// Even with the premium count at 99, back finishes the screen and the latest dialog is
		// still the closed premium one, so an owner is offered nothing.
		MainActivity.premiumDialog.setSessionCount(99);
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		assertSame(d, ShadowDialog.getLatestDialog());
		assertFalse(activity.adsDisabled()); // despite its name: false means no ads are to be requested
		assertTrue(activity.isPremium);
	}

	@Test
	public void restorePurchaseChecksConnectionAndStore() {
		launch(false);
		// The active network is kept so it can be put back after the offline check.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(R.id.menu_restorepurchase);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		menu(R.id.menu_restorepurchase);
		assertEquals("No purchases found.", ShadowToast.getTextOfLatestToast());

		// Binding to the billing action is refused from here on; a new launch is needed so the
		// screen's billing set-up runs again against the refusal.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		launch(false);
		menu(R.id.menu_restorepurchase);
		assertEquals("Purchasing service not active. Check your Google Play settings.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adsAreRequestedButNoneServedAndScreenGoesOn() {
		// A repeat launch, so ads are enabled; the banner sits in ads_layout, but with nothing
		// served the row is not visible and the mode stays 0.
		launch(true);
		AdManager ads = MainActivity.adManager;
		assertTrue(ads.adsEnabled);
		View row = activity.findViewById(R.id.ads_layout);
		assertSame(row, ads.bannerView.getParent());
		assertNotEquals(View.VISIBLE, row.getVisibility());
		assertEquals(0, ads.adMode);

		// With no interstitial loaded, the white bulb starts the screen light at once.
		activity.findViewById(R.id.butWhiteBulb).performClick();
		assertEquals("com.torrelix.flashlight.SCREENLIGHT", shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(ads.interstitial.isLoaded());
	}

	@Test
	public void eachStartCountsASession() {
		// A stop and a new start of the same activity adds exactly one to the rate dialog's count;
		// pause and resume alone are not asserted to count.
		launch(false);
		int count = MainActivity.rateDialog.getSessionCount();
		controller.pause().stop().start().resume();
		assertEquals(count + 1, MainActivity.rateDialog.getSessionCount());
	}

	// ---- the rules they rest on

	@Test
	public void rules_promptsComeAtTheirThresholdsAndRateNotAgainOnceAnswered() {
		// The rate prompt shows at 21 but not at 20, the tell-friends prompt at 23 but not at 22.
		// Once rate is answered with its action button, a count of 40 no longer brings it back:
		// after the last resume the latest dialog is tell-friends, and two dialogs have been shown
		// in all.
		launch(false);
		RateDialog rate = MainActivity.rateDialog;
		TellFriendsDialog tell = MainActivity.tellFriendsDialog;
		rate.setSessionCount(20);
		tell.setSessionCount(22);
		resumeAgain();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		rate.setSessionCount(21);
		resumeAgain();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(all(d).contains("rate it"));
		click(d, R.id.butAction);
		rate.setSessionCount(40);
		tell.setSessionCount(23);
		resumeAgain();
		d = ShadowDialog.getLatestDialog();
		assertEquals(tell.message, text(d, R.id.txtMessage));
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// back offers premium once its count reaches 29
		MainActivity.premiumDialog.setSessionCount(29);
		// The clock moves on 1 s first, past the back key's guard time after a resume, so back is
		// taken as a real press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		activity.onBackPressed();
		assertTrue(all(ShadowDialog.getLatestDialog()).contains("Go PRO"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rules_promoWindowsStayClosed() {
		// With that package installed the screen still offers no promo code, holds no code, and
		// opens no dialog.
		PackageInfo appOfTheDay = new PackageInfo();
		appOfTheDay.packageName = "com.appturbo.appoftheday2015";
		shadowOf(app.getPackageManager()).installPackage(appOfTheDay);
		launch(false);
		assertFalse(activity.isPromoCodeAvailable());
		PromoStore store = MainActivity.promoStore;
		assertFalse(store.hasCode("appoftheday2013"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// The date decides the flag: with 1 January 2000 the code is recorded but the flag reads
		// unset, with 1 January 2999 it reads set.
		store.setFlag("gift", true, 1, 1, 2000);
		assertTrue(store.hasCode("gift"));
		assertFalse(store.isFlagSet("gift"));
		store.setFlag("gift", true, 1, 1, 2999);
		assertTrue(store.isFlagSet("gift"));
	}

	@Test
	public void rules_onlyTheStoresAnswerMakesPremiumOwned() {
		launch(false);
		assertFalse(MainActivity.adManager.adsEnabled); // first run: no ads
		launch(true);
		assertTrue(MainActivity.adManager.adsEnabled);
		BillingHelper iab = MainActivity.billingHelper;
		assertTrue(iab.isReady());
		// a purchase flow reporting success is not proof: the store is asked again
		shadowOf(activity).receiveResult(buyPremium().intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals("Purchase not confirmed by the store.", ShadowToast.getTextOfLatestToast());
		assertFalse(iab.isPurchased("premium"));
	}
}
