/*
 * Robolectric tests drive the about screen and the library FAQ screen through their real
 * lifecycles and check what they show. The about tests build AboutActivity, read its text lines,
 * click its buttons, and inspect the latest alert dialog and the "SessionTracker" log tag. The FAQ
 * tests start FaqExampleActivity or small subclasses with the FaqTheme. They then tap rows of the
 * expandable list and step the main looper in 16 ms frames, so group animations can finish or be
 * caught halfway. The two subclasses override createSettings to cover unanimated groups and a
 * missing settings object.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.lib.common.FaqSettings;

import com.torrelix.libview.FaqActivity;
import com.torrelix.libview.elements.AnimatedExpandableListView;

/** The about dialog and the library FAQ screen through its example subclass. */
@RunWith(RobolectricTestRunner.class)
public class AboutFaqTest {

	/**
	 * Casts the view found by id to TextView, so a missing id or a non-text view throws and fails
	 * the test instead of returning a value.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsCompanyVersionLinkAndOkCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("\u00a9 2013 Examplesoft Ltd.", text(about, R.id.about_company_line));
		assertEquals("Version 1.07", text(about, R.id.about_version_line));
		assertEquals("www.examplesoft.example", text(about, R.id.about_link_line));
		// isFinishing turns true as soon as the OK click calls finish, before the activity is
		// destroyed.
		about.findViewById(R.id.bOK).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void noticeOpensTermsThatIAgreeCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.bNotice).performClick();
		// getLatestAlertDialog returns the most recent alert dialog in this test, so the Notice
		// click must have built and shown it.
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Terms & Warnings", shadowOf(terms).getTitle().toString());
		assertTrue(terms.isShowing());
		// The dialog's custom frame holds one view group whose first child is the notice text, so
		// this lookup depends on that layout order.
		ViewGroup notice = (ViewGroup) ((ViewGroup) terms.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(about.getString(R.string.about_notice_text), ((TextView) notice.getChildAt(0)).getText().toString());
		assertEquals("I Agree", terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the click posted to the main looper before the dialog is checked as dismissed.
		ShadowLooper.idleMainLooper();
		assertFalse(terms.isShowing());
	}

	@Test
	public void sessionTrackerRunsWhileVisible() {
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		// setup runs create, start and resume, so a start message must already be logged.
		assertEquals("AboutActivity session started", lastSessionLog());
		about.pause().stop();
		// Only the prefix is compared, because the elapsed time in the message varies from run to
		// run.
		assertTrue(lastSessionLog().startsWith("AboutActivity session ended after"));
	}

	private static String lastSessionLog() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SessionTracker");
		// Takes the newest entry; with no entries for the tag, get throws and the test fails.
		return logs.get(logs.size() - 1).msg;
	}

	/** The example screen with plain (unanimated) groups. */
	public static class PlainFaq extends FaqExampleActivity {
		@Override
		public FaqSettings createSettings() {
			FaqSettings settings = super.createSettings();
			// Keeps everything else from the example's settings, so expand and collapse apply at
			// once.
			settings.animateGroups = false;
			return settings;
		}
	}

	/** A subclass that gives no settings. */
	public static class NoSettingsFaq extends FaqActivity {
		@Override
		public FaqSettings createSettings() {
			// Null forces FaqActivity to use its defaults, which nullSettingsFallBackToDefaults
			// checks.
			return null;
		}
	}

	/** Starts a test subclass, which the manifest does not list, with the example's theme. */
	private static <T extends FaqActivity> T startFaq(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type);
		// The theme must be set on the created but not yet set up activity, before views are
		// inflated.
		controller.get().setTheme(R.style.FaqTheme);
		T faq = controller.setup().get();
		// Lets the list lay out its rows and run posted work, so children can be read right away.
		ShadowLooper.idleMainLooper();
		return faq;
	}

	/** Lets ms pass frame by frame. */
	private static void run(int ms) {
		// Steps 16 ms per loop until t reaches ms; for example run(250) makes 16 steps, t going 0
		// to 240, which advances 256 ms.
		for (int t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
	}

	/** Taps the row at flat position, as a finger on the list does, and lets animations finish. */
	private static void tap(AnimatedExpandableListView list, int position) {
		// Passes the row view, its flat position and its id, which is what the list's click
		// handling receives from a real tap.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// Waits 100 ms beyond the animation length so the last frame has surely run.
		run(AnimatedExpandableListView.ANIMATION_DURATION + 100);
	}

	@Test
	public void faqShowsQuestionsInColourAndTitle() {
		// its theme comes from the manifest
		FaqExampleActivity faq = Robolectric.buildActivity(FaqExampleActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Both groups start collapsed, so only the two question rows are children.
		assertEquals(2, faq.faqList.getChildCount());
		TextView question = (TextView) faq.faqList.getChildAt(1);
		assertEquals("Why is the torch greyed out?", question.getText().toString());
		assertEquals(Color.BLUE, question.getCurrentTextColor());
		assertEquals("FAQ", faq.getSupportActionBar().getTitle());
	}

	@Test
	public void tapExpandsAnswerAnimatedAndSecondTapCollapses() {
		// Plain clicks and run() below are not enough alone; the choreographer pause makes frames
		// depend on the stepped clock.
		AnimatedExpandableListView list = startFaq(FaqExampleActivity.class).faqList;
		// frames follow the clock, so the answer row can be seen half open
		ShadowChoreographer.setPaused(true);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		run(AnimatedExpandableListView.ANIMATION_DURATION / 2);
		// Height of the answer row halfway through the expand animation.
		int halfOpen = list.getChildAt(1).getHeight();
		run(AnimatedExpandableListView.ANIMATION_DURATION);
		assertTrue(list.isGroupExpanded(0));
		TextView answer = (TextView) list.getChildAt(1);
		// The midway height lying strictly between zero and the final height shows the row grew
		// over time rather than at once.
		assertTrue(halfOpen > 0 && halfOpen < answer.getHeight());
		assertEquals("Turn on \"keep the light on\" in the settings.", answer.getText().toString());
		assertEquals(Color.DKGRAY, answer.getCurrentTextColor());
		tap(list, 0);
		assertFalse(list.isGroupExpanded(0));
		// After collapsing, only the two question rows remain.
		assertEquals(2, list.getChildCount());
	}

	@Test
	public void plainTapExpandsAndCollapses() {
		AnimatedExpandableListView list = startFaq(PlainFaq.class).faqList;
		// Flat position 1 is the second question while all groups are collapsed, and its answer
		// appears at flat position 2.
		tap(list, 1);
		assertTrue(list.isGroupExpanded(1));
		assertEquals("Another app is using the camera, or the phone has no flash.",
				((TextView) list.getChildAt(2)).getText().toString());
		tap(list, 1);
		assertFalse(list.isGroupExpanded(1));
	}

	@Test
	public void nullSettingsFallBackToDefaults() {
		NoSettingsFaq faq = startFaq(NoSettingsFaq.class);
		// The default settings carry no questions, so the adapter is empty.
		assertEquals(0, faq.faqList.getAdapter().getCount());
		assertFalse(faq.settings.animateGroups);
		// With no title in the settings, the action bar shows the activity's own title.
		assertEquals(faq.getTitle(), faq.getSupportActionBar().getTitle());
	}
}
