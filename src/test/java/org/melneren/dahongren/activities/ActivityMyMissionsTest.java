/*
 * Tests the my-missions list for a user with six joined missions. The list pages five at a time, a
 * search narrows it, and a row opens the per-day detail with its click and profit figures and
 * sharing. A search with no match shows a toast, and a refresh with the server stopped ends with a
 * network error. The two clicks on one mission give the 0.10 profit and the count of 2 checked in
 * the detail.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyMissionsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/** A finger scrolls the list to its last row and pulls it up. */
	private static void pullUp(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		list.setSelection(list.getCount() - 2); // the last row above the footer
		// Idling 100 ms lets the list lay out at the new selection before the drag starts.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// A negative distance drags upward from the end of the list, which asks for the next page.
		TestApp.pull(pull, -400);
	}

	@Test
	public void myMissionsSearchPagingAndProfitDays() throws Exception {
		TestApp.register(context, "13800120001", "password1");
		for (int id = 1; id <= 6; id++) {
			TestApp.call(context, 19, id);
		}
		TestApp.click(context, 6);
		TestApp.click(context, 6);
		final ActivityMyMissions act = TestApp.start(ActivityMyMissions.class, new Intent());
		final ListView list = act.pullList.getRefreshableView();
		// rows between the pull-to-refresh header and footer
		TestApp.waitFor(() -> list.getCount() - 2 == 5);
		// Mode stays BOTH while the first page is full (5 rows). After the sixth row arrives it
		// becomes PULL_FROM_START, so no further page is asked for.
		assertEquals(Mode.BOTH, act.pullList.getMode());
		pullUp(act.pullList);
		TestApp.waitFor(() -> list.getCount() - 2 == 6);
		assertEquals(Mode.PULL_FROM_START, act.pullList.getMode());

		act.search.setText("咖啡");
		act.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestApp.waitFor(() -> list.getCount() - 2 == 1);
		// The single match shows its title and the accumulated profit from the two clicks.
		assertEquals(List.of("咖啡馆 第二杯半价", "累计收益：0.10"), TestApp.texts(list));

		shadowOf(list).performItemClick(1);
		final ActivityMyMissionND nd = (ActivityMyMissionND) TestApp.next(act);
		TestApp.waitFor(() -> nd.pullList.getRefreshableView().getCount() == 3);
		List<String> texts = TestApp.texts(nd.getWindow().getDecorView());
		// %tH gives the current two-digit hour, which the detail's row for today shows.
		String hour = String.format("%tH时", System.currentTimeMillis());
		for (String s : new String[] {"累计点击:2", "累计收益:0.10", "状态:到账", hour, "点击量:2", "收益:0.10元", "状态:有效"}) {
			assertTrue(s + " in " + texts, texts.contains(s));
		}
		nd.findViewById(R.id.btn_mission_share).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.txt_wechatfriend).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		act.search.setText("没有这个");
		act.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestApp.waitFor(() -> "没有相关任务".equals(ShadowToast.getTextOfLatestToast()));

		// the days asked again while the network is down: the refresh ends
		TestApp.stopServer();
		// A positive distance pulls down on the detail's list to ask for the days again.
		TestApp.pull(nd.pullList, 400);
		TestApp.waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		TestApp.waitFor(() -> !nd.pullList.isRefreshing());
	}
}
