/*
 * Drives the launch flow under Robolectric against the TestApp server rule. On a first launch the
 * splash finishes at once and hands over to a three-page guide; the guide's enter button shows
 * only on the last page, opens login, and opens main once login reports success. The later
 * sections then reuse the shared preferences that the guide's button wrote, so there the splash
 * waits 3 s before opening main. The three sections must stay in this order, because each one
 * starts from the preference state the one before it left.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the first run's guide pages, and a later run's main screen after 3 s. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void firstRunGuideThenLaterRunMainAfterThreeSeconds() throws Exception {
		// first run: the splash gives way to the guide at once (it never gets the focus)
		Activity splash = Robolectric.buildActivity(ActivityLaunch.class, new Intent()).setup().get();
		// setup() runs create through resume, and the splash is already finishing before any focus
		// event; that is the first-run path.
		assertTrue(splash.isFinishing());
		Activity welcome = TestApp.next(splash);
		assertTrue(welcome instanceof ActivityWelcome);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		View enter = welcome.findViewById(R.id.btn_gointo);
		assertEquals(3, pager.getAdapter().getCount());
		// pages and shown are read in pairs. Going back to page 1 and then to 2 again checks that
		// the button hides and shows on each arrival, not only on the first.
		int[] pages = {0, 1, 2, 1, 2};
		int[] shown = {View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
		for (int i = 0; i < pages.length; i++) {
			pager.setCurrentItem(pages[i], false);
			// Idling the main looper lets the pager's page-change callback run before the
			// visibility is read.
			ShadowLooper.idleMainLooper();
			assertEquals("page " + pages[i], shown[i], enter.getVisibility());
		}
		// Back is consumed (returns true) and the guide stays open, so the enter button is the
		// only way out of it.
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(welcome.isFinishing());

		enter.performClick();
		// The default is true, so this fails if the key was never written; the click must have
		// stored false.
		assertFalse(welcome.getSharedPreferences(ActivityLaunch.DHRSP_NAME, Activity.MODE_PRIVATE)
				.getBoolean(ActivityLaunch.ExtraFirstCome, true));
		// peek leaves the started entry in place, so TestApp.next below can still open the same
		// login.
		ShadowActivity.IntentForResult login = shadowOf(welcome).peekNextStartedActivityForResult();
		assertEquals(627, login.requestCode);
		assertTrue(TestApp.next(welcome) instanceof ActivityLogin);
		// logged in: the guide opens the main screen and closes
		shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(ActivityMain.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// a later run: the splash stays 3 s, back does not leave it, then main, which asks for login;
		// the focus lost and gained again (the notification shade) opens main once
		ActivityController<ActivityLaunch> splashAgain = Robolectric.buildActivity(ActivityLaunch.class, new Intent()).setup();
		// Focus is gained, lost and gained again. Main is the only started intent found below, so
		// the second gain scheduled no second launch.
		splashAgain.windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true);
		Activity again = splashAgain.get();
		assertFalse(again.isFinishing());
		assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// At 2999 ms nothing has started and the splash is still open; the next single millisecond
		// reaches 3000 ms and fires the launch.
		ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(again).peekNextStartedActivity());
		assertFalse(again.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertTrue(again.isFinishing());
		Intent toMain = shadowOf(again).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), toMain.getComponent().getClassName());
		// getNextStartedActivity removed the main intent, so an empty queue here means main was
		// started exactly once.
		assertNull(shadowOf(again).peekNextStartedActivity());
		Activity main = TestApp.start(ActivityMain.class, toMain);
		assertEquals(627, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		assertTrue(TestApp.next(main) instanceof ActivityLogin);

		// a splash left before its 3 s opens nothing
		ActivityController<ActivityLaunch> left = Robolectric.buildActivity(ActivityLaunch.class, new Intent()).setup();
		left.windowFocusChanged(true);
		// The splash is destroyed before its delay runs out. Idling a full 3000 ms afterwards
		// shows that the pending launch was dropped rather than only late.
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(left.get()).peekNextStartedActivity());
	}
}
