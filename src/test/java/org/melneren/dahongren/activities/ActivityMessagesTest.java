/*
 * Tests the messages screen reached from the mine tab. The tab shows the unread count, the list
 * loads a first page and fetches older messages when pulled up, and opening a message shows it in
 * a web page and lowers the count. The unread label and the pull list are kept in fields that the
 * helpers and tests share, so openFromMine must run first in each test. The fixed screen
 * qualifiers give a known layout for getChildAt to read rows from.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityMessagesTest {
	private Context app = RuntimeEnvironment.getApplication();
	private TextView unread;
	private PullToRefreshListView pull;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/** Mine shows the unread count; its entry opens the messages, first page loaded. */
	private Activity openFromMine(String count) throws Exception {
		Activity main = TestApp.start(ActivityMain.class, new Intent());
		main.findViewById(R.id.txt_my_tab).performClick();
		ShadowLooper.idleMainLooper();
		unread = (TextView) main.findViewById(R.id.txt_system_info);
		// The count is text set asynchronously, so the test waits until it equals the expected
		// string.
		TestApp.waitFor(() -> count.equals(unread.getText().toString()));
		main.findViewById(R.id.layout_system_info).performClick();
		Activity messages = TestApp.next(main);
		pull = (PullToRefreshListView) messages.findViewById(R.id.pull_list);
		TestApp.waitFor(() -> !pull.isRefreshing());
		return messages;
	}

	/** Taps the row (first is 1, after the list's header) and opens the page it asks for. */
	private Activity open(Activity messages, int row) throws Exception {
		ListView list = pull.getRefreshableView();
		// row is passed as both position and id; getChildAt(row) is the matching view only while
		// the list sits at its top.
		list.performItemClick(list.getChildAt(row), row, row);
		return TestApp.next(messages);
	}

	private boolean unreadIcon(int row) {
		ViewGroup item = (ViewGroup) pull.getRefreshableView().getChildAt(row);
		// An unread row has a left compound drawable on its first TextView; null means the row has
		// been read.
		return ((TextView) item.getChildAt(0)).getCompoundDrawables()[0] != null;
	}

	@Test
	public void pageOpenAndRead() throws Exception {
		TestApp.register(app, "13800000171", "pswd1234");
		// the welcome message and one for each of five draws
		TestApp.call(app, 19, 1);
		TestApp.call(app, 19, 3);
		TestApp.call(app, 19, 4);
		for (int i = 0; i < 5; i++) {
			TestApp.click(app, 3);
		}
		TestApp.call(app, 14, "12345678");
		for (int i = 0; i < 5; i++) {
			TestApp.call(app, 21, 100, "12345678");
		}
		Activity messages = openFromMine("6");
		List<String> texts = TestApp.texts(pull);
		// The first page gives 10 texts. A pull with a negative distance loads the older page, and
		// the welcome message then appears at index 10.
		assertEquals(10, texts.size());
		assertEquals(5, Collections.frequency(texts, "提现申请已提交"));
		TestApp.pull(pull, -600);
		TestApp.waitFor(() -> !pull.isRefreshing());
		assertEquals("欢迎注册", TestApp.texts(pull).get(10));

		// Opening the welcome row loads its body as data into the WebView. The count then falls
		// from 6 to 5, and only that row loses its unread icon.
		Activity web = open(messages, 6);
		assertEquals(Arrays.asList("欢迎注册"), TestApp.texts(web.findViewById(R.id.activity_title)));
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals("欢迎注册！参与任务并分享给朋友，即可获得红包和点击收益。",
				shadowOf(view).getLastLoadDataWithBaseURL().data);
		TestApp.waitFor(() -> "5".equals(unread.getText().toString()));
		assertFalse(unreadIcon(6));
		assertTrue(unreadIcon(5));
	}

	@Test
	public void readCountsOnce() throws Exception {
		// A fresh user has only the welcome message, so the count starts at 1.
		TestApp.register(app, "13800000172", "pswd1234");
		Activity messages = openFromMine("1");
		assertTrue(unreadIcon(1));
		open(messages, 1);
		TestApp.waitFor(() -> "0".equals(unread.getText().toString()));
		// a read message opens again without a read call, so no second broadcast
		assertNotNull(open(messages, 1));
		// A positive distance pulls down to refresh. After reloading from the server the count
		// stays 0 and the row stays marked read.
		TestApp.pull(pull, 600);
		TestApp.waitFor(() -> !pull.isRefreshing());
		assertEquals("0", unread.getText().toString());
		assertFalse(unreadIcon(1));
	}
}
