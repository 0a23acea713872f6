/*
 * Checks the home tab's sliding panel for a logged-in user: the total profit and a rotating ticker
 * built from the user's own red packets, the hot missions list with pull to refresh, and the
 * new-user guide. loaded waits until the list holds more than two rows and the profit has replaced
 * its placeholder, so every later assertion sees server data. The guide test follows popups in
 * order: each HighLightView tap moves the stored step on and shows the next popup. Results from
 * the detail screen are fed back to main by hand.
 */
package org.melneren.dahongren.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.melneren.dahongren.activities.ActivityMain;
import org.melneren.dahongren.activities.ActivityMissionDetail;
import org.melneren.dahongren.widgets.HighLightView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentHomeSlidingUpTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	private ActivityMain loaded(final ActivityMain main) throws Exception {
		// The pull-to-refresh widget wraps the real ListView, and rows and adapter are read from
		// that inner list.
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_list)).getRefreshableView();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// ???? is the profit text before its figure arrives. The row count is checked as
				// well, since the profit and the missions come back separately.
				return list.getAdapter().getCount() > 2 && !"????".equals(text(main, R.id.txt_total_profit));
			}
		});
		return main;
	}

	static View row(ListView list, int position) {
		// getChildAt counts only the views on screen, so the list position is shifted by the first
		// visible one. For example, position 2 with position 1 first on screen is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(ActivityMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Profit and the ticker, hot missions, a pull to refresh, a mission opened. */
	@Test
	public void profitTickerHotMissionsRefreshAndOpen() throws Exception {
		TestApp.register(app, "13800000601", "12345678");
		int fen = 0;
		// Each call's data is a whole number, and dividing it by 100 gives the amount shown with
		// two decimals. For example, 135 becomes 1.35.
		String[] lines = new String[4];
		for (int id = 2; id <= 5; id++) {
			String red = (String) TestApp.call(app, 19, id).data();
			fen += Integer.parseInt(red);
			// Index 5 - id puts mission 5's line first and mission 2's last, so the ticker lists
			// the newest packet at the top.
			lines[5 - id] = String.format("138****0601 参与「%s」获得红包%.2f元", new String[] {"云上书城 读书月", "城市健身房 免费体验",
					"家电以旧换新", "周末亲子游"}[id - 2], Integer.parseInt(red) / 100f);
		}
		final ActivityMain main = loaded(TestApp.start(ActivityMain.class, new Intent()));
		// The total is the sum of the four amounts. For example, 100 and 50 and 25 and 25 sum to
		// 200, which shows as 2.00.
		assertEquals(String.format("%.2f", fen / 100f), text(main, R.id.txt_total_profit));
		assertEquals("0.00", text(main, R.id.txt_yesterday_profit));
		assertEquals("0", text(main, R.id.txt_yesterday_flow));
		View ticker = main.findViewById(R.id.layout_scroll);
		assertEquals(Arrays.asList(lines), TestApp.texts(ticker));
		// After 6 seconds the ticker has moved by one line, so the top line wraps to the bottom.
		ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(lines[1], lines[2], lines[3], lines[0]), TestApp.texts(ticker));

		// hot missions: 1 not joined; joined elsewhere, a pull shows it
		final PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.pull_list);
		final ListView list = pull.getRefreshableView();
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.img_mission_status).getVisibility());
		// This call for mission 1 happens outside the screen, so the list still shows it as not
		// joined until the pull reloads it.
		TestApp.call(app, 19, 1);
		TestApp.pull(pull, 500);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !pull.isRefreshing();
			}
		});
		assertEquals(3, ((MissionBrief) list.getItemAtPosition(3)).TaskId);
		assertEquals(1, ((MissionBrief) list.getItemAtPosition(1)).IsCanYu);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_mission_status).getVisibility());

		// The clicked list position is 2, and the detail is told homePos 1, one less than the list
		// position.
		list.performItemClick(row(list, 2), 2, 2);
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityMissionDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, ((MissionBrief) detail.getSerializableExtra("brief")).TaskId);
		assertEquals(1, detail.getIntExtra("homePos", -1));
	}

	/** The new-user guide, for a user who logs in on the open main screen: the first hot mission pointed at, step 1, the detail's share guide, step 3, the red packet, back home without the guide. */
	@Test
	public void newUserGuide() throws Exception {
		// Main is started before the user exists, so the guide must appear after login reaches the
		// open screen.
		ActivityMain main = TestApp.start(ActivityMain.class, new Intent());
		TestApp.register(app, "13800000602", "12345678");
		loaded(main);
		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing() && guide.getContentView() instanceof HighLightView);
		guide.getContentView().performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A tap on the guide moves the user's StepTask to 1 and opens the first hot
				// mission's detail with isGuid set.
				return DaHongRen.get(app).getLoginUser().StepTask == 1;
			}
		});
		final ActivityMissionDetail detail = (ActivityMissionDetail) TestApp.next(main);
		assertTrue(detail.getIntent().getBooleanExtra("isGuid", false));
		assertFalse(guide.isShowing());
		// the back key waits for the guide
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// While the guide is running the back key is swallowed, and the detail stays open until
		// its action button is enabled.
		assertFalse(detail.isFinishing());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.btn_action).isEnabled();
			}
		});
		// the guide points at the share button, then at the moments item of the share popup
		PopupWindow onAction = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(onAction.getContentView() instanceof HighLightView);
		onAction.getContentView().performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(onAction.isShowing());
		PopupWindow onCircle = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(onCircle.getContentView() instanceof HighLightView);
		onCircle.getContentView().performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_openbag) != null;
			}
		});
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// Sharing moves the stored step to 3 and brings up the red packet popup holding
		// txt_openbag.
		assertEquals(3, TestApp.storedStep(app));
		assertFalse(onCircle.isShowing());
		// the red packet joins; back on home, the guide stays closed
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_openbag).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(detail).getResultCode() == Activity.RESULT_OK;
			}
		});
		// The test passes the detail's result to main itself, and main then asks for the profit
		// again.
		shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !"0.00".equals(text(main, R.id.txt_total_profit)); // the profit asked again
			}
		});
		PopupWindow last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Step 3 is shown on the mine tab, so home must not reopen a guide popup.
		assertFalse(last.isShowing() && last.getContentView() instanceof HighLightView);
	}
}
