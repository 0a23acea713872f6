/*
 * Tests the chart screen for one of the user's missions. intent() registers a user, adds one
 * mission with two clicks through direct calls, reads that mission from the my-missions list and
 * wraps it in the intent. The week and month charts are compared as point strings read after the
 * animation has finished. The failure test stops the server once the intent is built and expects
 * the gray placeholder line.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyMissionDetailTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/** The chart screen's intent with the user's mission as my missions lists it; two clicks today. */
	private Intent intent(String phone) throws Exception {
		TestApp.register(context, phone, "password1");
		TestApp.call(context, 19, 6);
		TestApp.click(context, 6);
		TestApp.click(context, 6);
		ActivityMyMissions act = TestApp.start(ActivityMyMissions.class, new Intent());
		final ListView list = act.pullList.getRefreshableView();
		// A count of 3 is the list's header, the one mission and its footer.
		TestApp.waitFor(() -> list.getCount() == 3);
		Intent i = new Intent(context, ActivityMyMissionDetail.class);
		return i.putExtra(ActivityMyMissionDetail.EXTRA_MISSION, (java.io.Serializable) list.getItemAtPosition(1));
	}

	/** The chart's points once its animation ended. */
	private static String points(ActivityMyMissionDetail act) {
		// Idling one second lets the chart's animation finish, so the values read are the final
		// points.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		StringBuilder sb = new StringBuilder();
		for (PointValue v : act.chart.getLineChartData().getLines().get(0).getValues()) {
			sb.append(String.format("(%.1f,%.2f)", v.getX(), v.getY()));
		}
		return sb.toString();
	}

	/**
	 * Only the last day, today, has profit; for example, zeros(3) gives
	 * (0.0,0.00)(1.0,0.00)(2.0,0.10).
	 */
	private static String zeros(int days) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < days - 1; i++) {
			sb.append(String.format("(%d.0,0.00)", i));
		}
		return sb.append(String.format("(%d.0,0.10)", days - 1)).toString();
	}

	@Test
	public void weekAndMonthChartAndShare() throws Exception {
		final ActivityMyMissionDetail act = TestApp.start(ActivityMyMissionDetail.class, intent("13800130001"));
		// A tag on the period button marks that its data has arrived.
		TestApp.waitFor(() -> act.aWeek.getTag() != null);
		assertEquals(zeros(7), points(act));
		act.aMonth.performClick();
		TestApp.waitFor(() -> act.aMonth.getTag() != null);
		assertEquals(zeros(30), points(act));
		Line line = act.chart.getLineChartData().getLines().get(0);
		assertEquals(act.getResources().getColor(R.color.main_red), line.getColor());

		act.findViewById(R.id.btn_mission_share).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.txt_wechatcircle).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isShowing());
	}

	@Test
	public void placeholderChartWhenLoadingFails() throws Exception {
		Intent i = intent("13800130002");
		// The server stops after the list has loaded, so only the chart's own request fails.
		TestApp.stopServer();
		final ActivityMyMissionDetail act = TestApp.start(ActivityMyMissionDetail.class, i);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(act.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// These are the placeholder's fixed points, drawn in place of data.
		assertEquals("(0.0,-1.00)(2.0,1.00)(3.0,-1.00)(5.0,1.00)(9.0,1.00)(7.0,-1.00)(4.0,-1.00)(5.8,0.80)", points(act));
		assertEquals(act.getResources().getColor(R.color.font_gray),
				act.chart.getLineChartData().getLines().get(0).getColor());
	}
}
