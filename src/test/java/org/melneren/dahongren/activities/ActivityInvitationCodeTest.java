/*
 * Robolectric test of the invitation screen. One user's code is used by two friends who register
 * through the client's calls, and then the inviter logs back in. The test checks the code shown,
 * the masked list of invitees with their credit, and copying the code to the clipboard.
 */
package org.melneren.dahongren.activities;

import android.content.ClipboardManager;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityInvitationCodeTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void codeCopyAndInvited() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String code = TestApp.register(app, "13800000181", "pswd1234").InviteCode;
		// two friends register with the code
		for (String phone : new String[] { "13800000182", "13800000183" }) {
			// Calls 2 and 0 take the same arguments as sendCode and register, so each friend is
			// registered with the inviter's code and ends up logged in.
			TestApp.call(app, 2, phone, (byte) 1);
			TestApp.call(app, 0, phone, "pswd1234", TestApp.server.lastCode(phone, 1), code);
		}
		// Call 1 logs the inviter back in, so the screen loads the inviter's data.
		TestApp.call(app, 1, "13800000181", "pswd1234");

		ActivityInvitationCode act = TestApp.start(ActivityInvitationCode.class, new Intent());
		final PullToRefreshListView list = (PullToRefreshListView) act.findViewById(R.id.pull_list);
		TestApp.waitFor(() -> !list.isRefreshing());
		assertEquals(code, TestApp.texts(act.findViewById(R.id.txt_code)).get(0));
		// Phones are masked to their first 3 and last 4 digits, newest invitee first, and each
		// credits 1.00元.
		assertEquals(Arrays.asList("138****0183", "获得1.00元", "138****0182", "获得1.00元"), TestApp.texts(list));
		// Copying puts the code on the system clipboard and shows a toast.
		act.findViewById(R.id.btn_copy).performClick();
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
