/*
 * Checks the mine tab's figures and the screen each of its rows opens, then the guide's third and
 * fourth steps. openMine builds main with a kept controller, switches to the mine tab and waits
 * until the missions count is a number. pause then resume through that controller makes the tab
 * refresh, which is how a step changed elsewhere reaches the screen. Every started screen is read
 * as the next started activity of main, so each tap must be checked before the next one.
 */
package org.melneren.dahongren.fragments;

import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.melneren.dahongren.activities.ActivityBills;
import org.melneren.dahongren.activities.ActivityDrawCash;
import org.melneren.dahongren.activities.ActivityInvitationCode;
import org.melneren.dahongren.activities.ActivityMain;
import org.melneren.dahongren.activities.ActivityMessages;
import org.melneren.dahongren.activities.ActivityMyMissions;
import org.melneren.dahongren.activities.ActivitySettings;
import org.melneren.dahongren.activities.ActivityUserInfo;
import org.melneren.dahongren.widgets.HighLightView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentMineTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so the tests can pause and resume main, which makes the mine tab read the user again.
	 */
	private ActivityController<ActivityMain> controller;
	private ActivityMain main;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The main screen, then the mine tab once its figures came. */
	private void openMine() throws Exception {
		controller = Robolectric.buildActivity(ActivityMain.class).setup().windowFocusChanged(true);
		main = controller.get();
		main.findViewById(R.id.txt_my_tab).performClick();
		// The missions figure is filled from the server, so digits there mean the tab's data has
		// arrived.
		TestApp.waitFor(() -> text(R.id.txt_my_missions).matches("\\d+"));
	}

	private String nextScreen() {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void mine() throws Exception {
		DHRUser user = TestApp.register(context, "13800110001", "password1");
		int fen = Integer.parseInt((String) TestApp.call(context, 19, 1).data());
		TestApp.click(context, 1);
		TestApp.click(context, 1);
		openMine();
		// The available figure is the joined amount plus 20, after the two clicks above. For
		// example, 135 gives 1.55.
		assertEquals(String.format("%.2f", (fen + 20) / 100f), text(R.id.txt_jifen_available));
		assertEquals("0.00", text(R.id.txt_jifen_used));
		assertEquals("1", text(R.id.txt_my_missions));
		assertEquals("1", text(R.id.txt_system_info)); // the welcome message
		assertEquals("邀请码(" + user.InviteCode + ")", text(R.id.txt_invitacode));
		// entries and screens are parallel arrays: the row at index i must start the class at the
		// same index.
		int[] entries = {R.id.layout_my_missions, R.id.txt_personal_info, R.id.txt_bill_inquiry, R.id.txt_draw_cash,
				R.id.layout_system_info, R.id.txt_settings, R.id.txt_invitacode};
		Class<?>[] screens = {ActivityMyMissions.class, ActivityUserInfo.class, ActivityBills.class,
				ActivityDrawCash.class, ActivityMessages.class, ActivitySettings.class, ActivityInvitationCode.class};
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), nextScreen());
		}
	}

	@Test
	public void guideStepsThreeAndFour() throws Exception {
		TestApp.register(context, "13800110002", "password1");
		openMine();
		// the step moved on elsewhere; a user refresh (4) hands the user to mine
		TestApp.call(context, 23, 3);
		TestApp.call(context, 4);
		ShadowLooper.idleMainLooper();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		// step 3 points at my missions; a tap goes there
		final PopupWindow three = popup();
		assertTrue(three.getContentView() instanceof HighLightView);
		three.getContentView().performClick();
		TestApp.waitFor(() -> !three.isShowing());
		assertEquals(ActivityMyMissions.class.getName(), nextScreen());
		// Tapping step 3 opens my missions and stores step 4.
		assertEquals(4, TestApp.storedStep(context));
		// back on mine, step 4 points at draw cash
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		final PopupWindow four = popup();
		assertTrue(four.isShowing() && four.getContentView() instanceof HighLightView);
		four.getContentView().performClick();
		TestApp.waitFor(() -> !four.isShowing());
		assertEquals(ActivityDrawCash.class.getName(), nextScreen());
		// The step-4 tap opens draw cash and stores 10000.
		assertEquals(10000, TestApp.storedStep(context));
	}
}
