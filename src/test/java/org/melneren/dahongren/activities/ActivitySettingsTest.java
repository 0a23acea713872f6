/*
 * Drives the settings screen, opened from the main screen's mine tab, and checks four of its rows.
 * The about page loads a fixed URL, the Q&A page loads inline HTML, the contact row dials after a
 * confirm dialog, and logout clears the logged-in user. The dialog helper taps a row and returns
 * the newest dialog, so each call must follow the tap that opens it. Settings stays open
 * throughout, and TestApp.next picks each screen it starts. The last steps replay the intent that
 * settings sent back to main, to see main then ask for login.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
	/**
	 * A JUnit rule wrapped around the test method, created fresh for each test instance.
	 */
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/**
	 * Idling the main looper lets the click's posted work show the dialog. getLatestDialog returns
	 * only the newest dialog, so if the tap opened none an older dialog would come back.
	 */
	private AlertDialog dialog(Activity settings, int row) {
		settings.findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void aboutQaContactLogout() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestApp.register(app, "13800000191", "pswd1234");
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.windowFocusChanged(true);
		main.get().findViewById(R.id.txt_my_tab).performClick();
		ShadowLooper.idleMainLooper();
		main.get().findViewById(R.id.txt_settings).performClick();
		Activity settings = TestApp.next(main.get());

		settings.findViewById(R.id.txt_about_us).performClick();
		Activity about = TestApp.next(settings);
		assertEquals(Arrays.asList("关于我们"), TestApp.texts(about.findViewById(R.id.activity_title)));
		assertEquals(ActivitySettings.ABOUT_US_URL,
				shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());

		settings.findViewById(R.id.txt_question_answer).performClick();
		Activity qa = TestApp.next(settings);
		assertEquals(Arrays.asList("常见问题"), TestApp.texts(qa.findViewById(R.id.activity_title)));
		// The Q&A page is loaded as data with a base URL rather than by URL, so it is checked by
		// the start of its markup, not by getLastLoadedUrl.
		assertTrue(shadowOf((WebView) qa.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
				.startsWith("<p>问：怎样赚取收益？"));

		// logout asked and cancelled, then the same dialog asks to call
		dialog(settings, R.id.btn_logout).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog call = dialog(settings, R.id.layout_contact_us);
		assertEquals("是否确定拨打电话:400-000-0000？", shadowOf(call).getMessage().toString());
		// The positive button starts the dial only after the looper runs, so the started intent is
		// read after idling.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent dial = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());
		// Dialing after a cancelled logout must leave the login untouched.
		assertNotNull(DaHongRen.get(app).getLoginUser());

		AlertDialog logout = dialog(settings, R.id.btn_logout);
		assertEquals("是否确定注销当前账号？", shadowOf(logout).getMessage().toString());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(DaHongRen.get(app).getLoginUser());
		assertTrue(settings.isFinishing());
		// Logging out also refreshes the mine tab that main still holds, so its container already
		// shows the logged-out text before main gets the intent below.
		assertTrue(TestApp.texts(main.get().findViewById(R.id.layout_container)).contains("未登录"));
		// back on the main screen (singleTop, CLEAR_TOP), which asks for login
		Intent back = shadowOf(settings).getNextStartedActivity();
		// assertEquals compares the whole flag set, so any flag besides CLEAR_TOP would fail here.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		// newIntent hands the intent to the existing main instance. With no user logged in, main
		// answers by starting the login screen.
		main.newIntent(back);
		Intent login = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
	}
}
