/*
 * Robolectric test of the bills screen against the server. It builds one user's history of six
 * paid clicks, a red packet and a 1.00 yuan withdrawal. It then checks the income list's first
 * page, the page loaded by pulling up, and the switch to the withdrawals list.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityBillsTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void incomeThenWithdrawals() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestApp.register(app, "13800000151", "pswd1234");
		// Call 19 gives the user a red packet, which is listed only on the second page.
		TestApp.call(app, 19, 1);
		// Six clicks on mission 1's link: the first page shows five 0.10 yuan rows, so the sixth
		// comes with the next page.
		for (int i = 0; i < 6; i++) {
			TestApp.click(app, 1);
		}
		// Call 14 sets the cash password that withdrawal call 21 needs; 100 fen makes the 1.00元
		// row checked below.
		TestApp.call(app, 14, "12345678");
		TestApp.call(app, 21, 100, "12345678");

		ActivityBills bills = TestApp.start(ActivityBills.class, new Intent());
		final PullToRefreshListView list = (PullToRefreshListView) bills.findViewById(R.id.pull_list);
		// The list loads on start; waitFor returns once the pull-to-refresh indicator stops.
		TestApp.waitFor(() -> !list.isRefreshing());
		List<String> texts = TestApp.texts(list);
		assertEquals(5, Collections.frequency(texts, "0.10元"));
		assertEquals(5, Collections.frequency(texts, "点击收益：鲜果到家 新用户立减"));
		// the next page by pulling up
		TestApp.pull(list, -600);
		// The 600 px pull up above loads the next page, which is appended to the first.
		TestApp.waitFor(() -> !list.isRefreshing());
		texts = TestApp.texts(list);
		assertEquals(6, Collections.frequency(texts, "0.10元"));
		assertTrue(texts.contains("红包：鲜果到家 新用户立减"));
		// withdrawals, with their state
		bills.findViewById(R.id.title_right_txt).performClick();
		TestApp.waitFor(() -> !list.isRefreshing());
		// The title now names the withdrawal list, and the right text offers the way back to
		// income.
		assertEquals(Arrays.asList("账单(提现)", "收入"), TestApp.texts(bills.findViewById(R.id.activity_title)));
		texts = TestApp.texts(list);
		// A withdrawal row gives four texts: a label, one at index 1 that is not checked, the
		// amount and the review state.
		assertEquals(Arrays.asList("提现", "1.00元", "审核中"), Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));
		assertEquals(4, texts.size());
	}
}
