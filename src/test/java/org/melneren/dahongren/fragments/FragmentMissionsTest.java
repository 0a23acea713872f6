/*
 * Drives the missions tab of the main activity end to end under Robolectric, with the
 * TestApp.Server rule in place for each test. The test registers a user, starts the activity and
 * switches to the missions tab, then checks paging by pulls, the type filter popup, the
 * end-of-list foot view and opening a mission's detail. The ids helper waits for any refresh to
 * finish and then reads the task ids on show, so every assertion sees a settled list. The pick
 * helper opens the filter popup and clicks the matching option. Both helpers use the pull field,
 * which the test sets before its first ids call.
 */
package org.melneren.dahongren.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.melneren.dahongren.activities.ActivityMain;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real text measurement, which the check that each popup option fits
 * its fixed height relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics
public class FragmentMissionsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Assigned in the test once the tab is found; ids dereferences it, so it must be set before
	 * ids is first called.
	 */
	private PullToRefreshListView pull;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/**
	 * Blocks until no refresh is in progress, then returns the TaskId of each MissionBrief in list
	 * order; a failure or timeout in TaskApp.waitFor surfaces as the thrown exception.
	 */
	private List<Integer> ids() throws Exception {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !pull.isRefreshing();
			}
		});
		ListView list = pull.getRefreshableView();
		List<Integer> ids = new ArrayList<>();
		// getCount also counts header and footer rows, and the instanceof check drops them: five
		// missions plus a header and the foot view give a count of 7 but five ids.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof MissionBrief)
				ids.add(((MissionBrief) list.getItemAtPosition(i)).TaskId);
		return ids;
	}

	/** Opens the filter popup and picks the option of that name. */
	private static PopupWindow pick(View tab, String name) {
		// getLatestPopupWindow returns the most recently shown popup, which is the one this click
		// just opened.
		tab.findViewById(R.id.layout_search_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		// Each child is cast to TextView and every child whose text equals the name is clicked; if
		// none matches, nothing is clicked and the popup stays open.
		for (int j = 0; j < items.getChildCount(); j++)
			if (((TextView) items.getChildAt(j)).getText().toString().equals(name))
				items.getChildAt(j).performClick();
		return popup;
	}

	/** The list by pages of 5, pulled up for page 2 until the foot view, filtered through the popup, a mission opened. */
	@Test
	public void listPagingFilterAndOpen() throws Exception {
		TestApp.register(app, "13800000701", "12345678");
		TestApp.call(app, 19, 1);
		ActivityMain main = TestApp.start(ActivityMain.class, new Intent());
		main.findViewById(R.id.txt_mission_tab).performClick();
		ShadowLooper.idleMainLooper();
		// The missions tab is the second child of the container, and it is present only after the
		// click and the main looper has been idled.
		ViewGroup tab = (ViewGroup) ((ViewGroup) main.findViewById(R.id.layout_container)).getChildAt(1);
		pull = (PullToRefreshListView) tab.findViewById(R.id.pull_list);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids());
		// A full first page of five leaves both directions on: pull from the start to reload, pull
		// from the end for more.
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		// another type picked while page 2 loads: that type's page 1 alone
		synchronized (TestApp.server) { // the server answers one call at a time, under its own lock
			// At most five pulls upward by the list's own height, stopping as soon as a refresh
			// starts.
			for (int i = 0; i < 5 && !pull.isRefreshing(); i++)
				TestApp.pull(pull, -pull.getHeight());
			assertTrue(pull.isRefreshing());
			pick(tab, "未参与");
		}
		// Only the new type's first page appears, with no page-2 rows of the old type appended.
		assertEquals(Arrays.asList(2, 3, 4, 5, 6), ids());
		pick(tab, "全部");
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids());
		// up to the end of the list, then on: page 2
		for (int i = 0; i < 5 && ids().size() == 5; i++)
			TestApp.pull(pull, -pull.getHeight());
		// Page 2 holds three missions, fewer than five, so it is taken as the last page and
		// pulling from the end is switched off.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), ids());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
		// no more: the foot view at the end
		TestApp.pull(pull, -pull.getHeight());
		TestApp.pull(pull, -pull.getHeight());
		assertFalse(pull.isRefreshing());
		assertTrue(TestApp.texts(tab).contains("没有更多了"));

		// the filter popup: not joined, highest price first, all
		TextView type = (TextView) tab.findViewById(R.id.txt_search_type);
		String[] names = {"未参与", "单价最高", "全部"};
		// The highest price order is 7, 3, 4, 1, 5, unlike the id order of the other two filters.
		List<List<Integer>> expected = Arrays.asList(Arrays.asList(2, 3, 4, 5, 6), Arrays.asList(7, 3, 4, 1, 5), Arrays.asList(1, 2, 3, 4, 5));
		// Each pick must close the popup, show the name in the type label, reload page 1 for that
		// filter and turn both pull directions back on.
		for (int i = 0; i < 3; i++) {
			PopupWindow popup = pick(tab, names[i]);
			ViewGroup items = (ViewGroup) popup.getContentView();
			assertEquals(2, items.getChildCount());
			View option = items.getChildAt(0); // tall enough for its text
			// Measuring with UNSPECIFIED gives the height the text needs, which must not exceed
			// the option's fixed layout height.
			option.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			assertTrue(option.getMeasuredHeight() <= option.getLayoutParams().height);
			assertFalse(popup.isShowing());
			assertEquals(names[i], type.getText().toString());
			assertEquals(expected.get(i), ids());
			assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		}

		ListView list = pull.getRefreshableView();
		// getChildAt takes an index among visible rows, so list position 2 is offset by the first
		// visible position; by the assertion below, position 2 holds mission 2.
		list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 2);
		// The detail is started for a result and carries the clicked brief under "brief" and a
		// "centerPos" value.
		Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(2, ((MissionBrief) detail.getSerializableExtra("brief")).TaskId);
		assertEquals(1, detail.getIntExtra("centerPos", -1));

		// fewer than 5 not joined: one page with the foot view, and only one after a pull down
		for (int id = 2; id <= 4; id++)
			TestApp.call(app, 19, id);
		// This clicks the popup's first option directly; by the assertion below it gives the
		// not-joined list, now without missions 2 to 4.
		tab.findViewById(R.id.layout_search_type).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		assertEquals(Arrays.asList(5, 6, 7, 8), ids());
		// A positive pull reloads from the start, and the footer count must stay the same so that
		// no second foot view is added.
		int footers = list.getFooterViewsCount();
		TestApp.pull(pull, pull.getHeight());
		assertEquals(Arrays.asList(5, 6, 7, 8), ids());
		assertEquals(footers, list.getFooterViewsCount());
	}
}
