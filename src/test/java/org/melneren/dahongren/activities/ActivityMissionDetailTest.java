/*
 * Covers the mission detail screen. It opens a mission from the missions list, shares through the
 * popup, opens the red packet that follows, and checks that the join's answer marks the mission
 * joined both in the detail and in main's two lists. The static helpers are shared by the tests:
 * waitList waits for a tab's list to fill, loaded waits for a detail to finish loading, and the
 * share helpers drive the popups. shareAndOpenSlowly swaps in a wrapper for the activity's join
 * worker and holds the server's lock, so the packet's spin runs before the join can be answered.
 * The refusal test races two details of one mission to get the server's second-join answer.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMissionDetailTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/**
	 * tab is the container's child index. A count above 2 means rows exist beyond the list's
	 * header and footer.
	 */
	static ListView waitList(final Activity main, final int tab) throws Exception {
		final ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_container);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tabs.getChildCount() > tab && ((PullToRefreshListView) tabs.getChildAt(tab).findViewById(R.id.pull_list))
						.getRefreshableView().getAdapter().getCount() > 2;
			}
		});
		return ((PullToRefreshListView) tabs.getChildAt(tab).findViewById(R.id.pull_list)).getRefreshableView();
	}

	/**
	 * An enabled preview button is taken as the sign that the detail has loaded.
	 */
	static ActivityMissionDetail loaded(Intent intent) throws Exception {
		final ActivityMissionDetail detail = TestApp.start(ActivityMissionDetail.class, intent);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.btn_preview).isEnabled();
			}
		});
		return detail;
	}

	/**
	 * Only TaskId is set on the brief; the detail loads the rest itself.
	 */
	static Intent intent(int taskId) {
		MissionBrief brief = new MissionBrief();
		brief.TaskId = taskId;
		return ActivityMissionDetail.getIntent(RuntimeEnvironment.getApplication(), brief);
	}

	/** Share from the popup, then open the red packet that follows; returns the packet's face. */
	static TextView shareAndOpen(Activity activity) throws Exception {
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		share.getContentView().findViewById(R.id.txt_wechatcircle).performClick();
		ShadowLooper.idleMainLooper();
		// The share popup closes and the toast shows; the next popup found is the red packet
		// opened by the share.
		assertFalse(share.isShowing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		PopupWindow redbag = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView open = (TextView) redbag.getContentView().findViewById(R.id.txt_openbag);
		open.performClick();
		return open;
	}

	/** As shareAndOpen, on a slow network: the join's answer (19) is held until the packet turns back (90->0). */
	@SuppressWarnings("unchecked")
	static TextView shareAndOpenSlowly(Activity activity) throws Exception {
		// No setAccessible is called, so this reflective read and write work only while join is
		// accessible from this package.
		Field field = activity.getClass().getDeclaredField("join");
		final TaskWorker<DHRRsp> join = (TaskWorker<DHRRsp>) field.get(activity);
		final List<Task<DHRRsp>> joins = new ArrayList<>();
		// The wrapper forwards every call to the original worker and records each task. It returns
		// the first task every time, and its stop does nothing.
		field.set(activity, new TaskWorker<DHRRsp>(0, null, null, null) {
			public Task<DHRRsp> workOn(Object... params) {
				joins.add(join.workOn(params));
				return joins.get(0);
			}

			public void stop() {
			}
		});
		TextView open;
		synchronized (TestApp.server) { // the server answers one call at a time, under its own lock
			open = shareAndOpen(activity);
			// Main-looper tasks run one at a time for 700 ms of uptime. This advances the packet's
			// animation while the server, blocked on the same lock, cannot answer the join.
			for (long end = SystemClock.uptimeMillis() + 700; SystemClock.uptimeMillis() < end;)
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		joins.get(0).get(false); // the answer is now on the main thread's queue
		return open;
	}

	/** A mission opened from the missions list, its ranking, share, red packet, join; both lists mark it joined. */
	@Test
	public void shareJoinAndListsMarked() throws Exception {
		TestApp.register(app, "13800000801", "12345678");
		// The first user's join returns a number that the detail shows divided by 100 with two
		// decimals; for example, 150 would read as 1.50.
		int first = Integer.parseInt((String) TestApp.call(app, 19, 1).data());
		// Registering a second user leaves that user logged in, so the ranking shows the first
		// user's masked phone.
		TestApp.register(app, "13800000802", "12345678");
		ActivityMain main = TestApp.start(ActivityMain.class, new Intent());
		ListView home = waitList(main, 0);
		main.findViewById(R.id.txt_mission_tab).performClick();
		ListView missions = waitList(main, 1);
		// Subtracting the first visible position picks the on-screen view that holds adapter
		// position 1.
		missions.performItemClick(missions.getChildAt(1 - missions.getFirstVisiblePosition()), 1, 1);
		final ActivityMissionDetail detail = loaded(shadowOf(main).getNextStartedActivity());
		List<String> texts = TestApp.texts(detail.getWindow().getDecorView());
		assertTrue(texts.contains("138****0801"));
		assertTrue(texts.contains(String.format("首次分享获得 %.2f元红包", first / 100f)));
		final Button action = (Button) detail.findViewById(R.id.btn_action);
		assertEquals("立即参与", action.getText().toString());
		action.performClick();
		final TextView open = shareAndOpenSlowly(detail);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return open.getText().toString().startsWith("￥");
			}
		});
		// The leading currency sign is dropped and the amount must lie between 1 and 8.
		float yuan = Float.parseFloat(open.getText().toString().substring(1));
		assertTrue(yuan >= 1 && yuan <= 8);
		assertEquals("成功参与任务", ShadowToast.getTextOfLatestToast());
		assertEquals("再次分享", action.getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Robolectric does not pass the detail's result back on its own, so main receives it here
		// with the detail's own code and intent.
		shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Position 1, the first row after the header, is marked joined in both the home and the
		// missions list.
		assertEquals(1, ((MissionBrief) home.getItemAtPosition(1)).IsCanYu);
		assertEquals(1, ((MissionBrief) missions.getItemAtPosition(1)).IsCanYu);
		final String profit = open.getText().toString().substring(1); // home asks its profit again
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.txt_total_profit)).getText().toString().equals(profit);
			}
		});
	}

	/** The preview of the mission's page shares it and joins; the detail then shows it joined. */
	@Test
	public void previewSharesAndJoins() throws Exception {
		TestApp.register(app, "13800000901", "12345678");
		ActivityMissionDetail detail = loaded(intent(2));
		detail.findViewById(R.id.btn_preview).performClick();
		final ActivitySharePreview preview = (ActivitySharePreview) TestApp.next(detail);
		assertEquals("http://127.0.0.1:8086/h?id=2", shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl());
		preview.findViewById(R.id.btn_share).performClick();
		final TextView open = shareAndOpenSlowly(preview);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return open.getText().toString().startsWith("￥");
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals("成功参与任务", ShadowToast.getTextOfLatestToast());
		shadowOf(detail).receiveResult(preview.getIntent(), Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertEquals("再次分享", ((Button) detail.findViewById(R.id.btn_action)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	/** The server refuses a join of an ended mission, whose detail offers none, and a second join. */
	@Test
	public void joinRefusals() throws Exception {
		TestApp.register(app, "13800000803", "12345678");
		// The ended mission's action button is disabled. A direct call confirms that the server
		// refuses the join as well.
		Button ended = (Button) loaded(intent(7)).findViewById(R.id.btn_action);
		assertFalse(ended.isEnabled());
		assertEquals("奖金已领完", ended.getText().toString());
		assertEquals("任务已结束", TestApp.call(app, 19, 7).info);

		// Both details of mission 3 load before either one joins, so the second still offers the
		// join that the server will refuse.
		ActivityMissionDetail first = loaded(intent(3)), second = loaded(intent(3));
		first.findViewById(R.id.btn_action).performClick();
		shareAndOpen(first);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast().equals("成功参与任务");
			}
		});
		second.findViewById(R.id.btn_action).performClick();
		shareAndOpen(second);
		// the red packet turns until the answer comes (and on, under Robolectric, after a refusal): run the looper task by task
		long end = System.currentTimeMillis() + 10000;
		while (!ShadowToast.getTextOfLatestToast().equals("您已参与过该任务") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
		assertEquals("您已参与过该任务", ShadowToast.getTextOfLatestToast());
		// A refused join leaves the button offering a join and the result cancelled, so the lists
		// are not marked.
		assertEquals("立即参与", ((Button) second.findViewById(R.id.btn_action)).getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
	}
}
