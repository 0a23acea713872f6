/*
 * Edits each field of the user info screen through the editor screen its row opens, and checks
 * both the edited value and the validation of each editor. open taps a row, captures the request
 * for a result that the tap started, and launches that screen itself. back then waits for the
 * editor to finish and feeds its result code and intent back to the info screen, standing in for
 * the framework. The field request ties the two together: every open must be followed by its own
 * back before the next open. A located-city system property feeds the area screen and is cleared
 * after each test.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.AreaInfo;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserInfoTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Replaced whenever a test starts a fresh info screen; open and back always act on the current
	 * one.
	 */
	private ActivityUserInfo info;
	/**
	 * Set by open and read by back, so results are always delivered against the request made by
	 * the latest tap.
	 */
	private ShadowActivity.IntentForResult request;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@After
	public void tearDown() {
		// Cleared so that a test which sets no city sees the area screen still locating, as
		// editScreensChecks expects.
		System.clearProperty("baidu.location.city");
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static void type(Activity act, int id, String s) {
		((EditText) act.findViewById(id)).setText(s);
	}

	private static void ok(Activity editor) {
		editor.findViewById(R.id.title_right_txt).performClick();
	}

	/** Taps a row of the user info screen and starts the screen it asks for. */
	@SuppressWarnings("unchecked")
	private Activity open(int row) throws Exception {
		// The row starts its editor for a result, so getNextStartedActivityForResult returns the
		// intent and the request it belongs to.
		info.findViewById(row).performClick();
		request = shadowOf(info).getNextStartedActivityForResult();
		String name = request.intent.getComponent().getClassName();
		// The screen class comes from the intent's component, so one helper serves every row
		// whatever editor it opens.
		return TestApp.start((Class<Activity>) Class.forName(name), request.intent);
	}

	/** Waits for the editor to close and hands its result back as the host does. */
	private void back(final Activity editor) throws Exception {
		// Editors finish only after their server reply arrives, so the result is read once
		// isFinishing turns true.
		TestApp.waitFor(editor::isFinishing);
		shadowOf(info).receiveResult(request.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
	}

	/** The list of provinces or cities that the area screen shows. */
	private static ListView places(Activity area) {
		// The list is swapped when a province is picked, so the looper is idled first and the
		// container's first child is read afresh on every call.
		ShadowLooper.idleMainLooper();
		return (ListView) ((ViewGroup) area.findViewById(R.id.layout_container)).getChildAt(0);
	}

	@Test
	public void editUserInfo() throws Exception {
		// Set before the area editor opens, so its header shows this city as the located one.
		System.setProperty("baidu.location.city", "深圳市");
		TestApp.register(context, "13800140001", "password1");
		info = TestApp.start(ActivityUserInfo.class, new Intent());
		// With no nickname set, the nick row shows the account masked as 138****0001.
		assertEquals("138****0001", text(info, R.id.txt_user_nick));
		assertEquals("未设置", text(info, R.id.txt_user_cash_pswd));
		// The find-cash-password entry stays unclickable until a cash password exists. It is
		// opened at the end, after one has been set.
		assertFalse(info.findViewById(R.id.txt_find_cash_pswd).isClickable());

		Activity editor = open(R.id.layout_user_name);
		type(editor, R.id.edit_user_name, "小红");
		ok(editor);
		back(editor);
		assertEquals("小红", text(info, R.id.txt_user_nick));

		editor = open(R.id.layout_user_gender);
		editor.findViewById(R.id.txt_female).performClick();
		ok(editor);
		back(editor);
		assertEquals("女", text(info, R.id.txt_user_gender));

		editor = open(R.id.layout_user_area);
		ShadowLooper.idleMainLooper();
		assertEquals("当前定位城市：深圳市", text(editor, R.id.txt_location));
		// The first tap picks a province and swaps the list to its cities, and the second picks a
		// city. That second pick closes the editor with the area as its result.
		shadowOf(places(editor)).performItemClick(1); // 广东
		shadowOf(places(editor)).performItemClick(1); // 深圳
		back(editor);
		assertEquals("广东 深圳", text(info, R.id.txt_user_area));

		Activity web = open(R.id.layout_user_wexin);
		// The WeChat row's screen is only checked for its title text, and no result is delivered
		// for it.
		assertTrue(TestApp.texts(web.getWindow().getDecorView()).contains("绑定微信"));

		// The first cash-password edit sets a new one, so only the new password and its
		// confirmation are typed, and the row text then changes to 修改.
		editor = open(R.id.layout_user_cash_pswd);
		type(editor, R.id.edit_cash_pswd, "12345678");
		type(editor, R.id.edit_pswd_confirm, "12345678");
		ok(editor);
		back(editor);
		assertEquals("修改", text(info, R.id.txt_user_cash_pswd));

		// The row now opens the change form, which also needs the old password just set.
		editor = open(R.id.layout_user_cash_pswd);
		type(editor, R.id.edit_pswd_old, "12345678");
		type(editor, R.id.edit_cash_pswd, "87654321");
		type(editor, R.id.edit_pswd_confirm, "87654321");
		ok(editor);
		back(editor);
		assertEquals("提现密码修改成功", ShadowToast.getTextOfLatestToast());

		final Activity find = open(R.id.txt_find_cash_pswd);
		assertEquals("13800140001", text(find, R.id.edit_phone));
		find.findViewById(R.id.btn_next).performClick();
		TestApp.waitFor(() -> find.findViewById(R.id.btn_do) != null);
		// The code is read from the server's record for this phone, after next has asked for it.
		type(find, R.id.edit_code, TestApp.server.lastCode("13800140001", 3));
		type(find, R.id.edit_pswd, "11223344");
		find.findViewById(R.id.ckb_agree).performClick();
		find.findViewById(R.id.btn_do).performClick();
		back(find);
		assertEquals("提现密码已重置", ShadowToast.getTextOfLatestToast());

		// a new user info screen shows the stored user
		info = TestApp.start(ActivityUserInfo.class, new Intent());
		assertEquals("小红", text(info, R.id.txt_user_nick));
		assertEquals("女", text(info, R.id.txt_user_gender));
		assertEquals("广东 深圳", text(info, R.id.txt_user_area));
	}

	@Test
	public void editScreensChecks() throws Exception {
		TestApp.register(context, "13800140002", "password1");
		Intent i = new Intent(context, ActivityEditName.class).putExtra("data", "小红");
		Activity editor = TestApp.start(ActivityEditName.class, i);
		// An empty name is refused on the screen with a toast and no server call.
		type(editor, R.id.edit_user_name, "");
		ok(editor);
		assertEquals("姓名不能为空！", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.edit_user_name, "小红");
		// Saving the name that was passed in finishes with no result intent, so the info screen
		// would see nothing changed.
		ok(editor); // unchanged: closes without asking the server
		assertTrue(editor.isFinishing());
		assertNull(shadowOf(editor).getResultIntent());

		// With no data extra, no gender is chosen and saving asks for one.
		editor = TestApp.start(ActivityEditGender.class, new Intent());
		ok(editor);
		assertEquals("请选择你的性别", ShadowToast.getTextOfLatestToast());
		editor = TestApp.start(ActivityEditGender.class, new Intent().putExtra("data", (byte) 1));
		editor.findViewById(R.id.txt_male).performClick();
		ok(editor);
		assertTrue(editor.isFinishing());
		assertNull(shadowOf(editor).getResultIntent());

		// the area screen, turned once: no located city; picking the current city sends nothing; back goes to the provinces
		AreaInfo area = new AreaInfo();
		area.id = 4403;
		// recreate rebuilds the activity once, to check that the rebuilt screen holds one list
		// rather than two and that no city is found without the location property.
		editor = Robolectric.buildActivity(ActivityEditArea.class, new Intent().putExtra("data", area)).setup().recreate().get();
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.layout_container)).getChildCount());
		assertEquals("正在定位…", text(editor, R.id.txt_location));
		shadowOf(places(editor)).performItemClick(1); // 广东
		// Picking a province replaces the provinces with that province's cities, here 4 rows.
		assertEquals(4, places(editor).getCount());
		shadowOf(places(editor)).performItemClick(1); // 深圳
		// Picking the area the screen was opened with does not finish it.
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.title_left_txt).performClick();
		// The left title button steps back from cities to provinces, here 3 rows. Tapped again at
		// the province level, it closes the screen.
		assertEquals(3, places(editor).getCount());
		editor.findViewById(R.id.title_left_txt).performClick();
		assertTrue(editor.isFinishing());

		editor = TestApp.start(ActivityEditCashPswd.class, new Intent().putExtra("data", false));
		// data false means no cash password exists yet, so the old-password field is hidden.
		assertFalse(editor.findViewById(R.id.edit_pswd_old).isShown());
		type(editor, R.id.edit_cash_pswd, "1234567");
		ok(editor);
		// Seven digits fail the length check of exactly 8 before the confirmation is compared.
		assertEquals("请设置有效的8位提现密码！", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.edit_cash_pswd, "12345678");
		type(editor, R.id.edit_pswd_confirm, "12345679");
		ok(editor);
		assertEquals("两次输入的提现密码不一致", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.edit_pswd_confirm, "12345678");
		ok(editor);
		TestApp.waitFor(editor::isFinishing);

		final Activity change = TestApp.start(ActivityEditCashPswd.class, new Intent().putExtra("data", true));
		type(change, R.id.edit_pswd_old, "1234");
		ok(change);
		assertEquals("请输入原有效8位提现密码！", ShadowToast.getTextOfLatestToast());
		// Eight characters pass the screen's check but do not match the password this user set.
		// The server refuses it, and the screen stays open.
		type(change, R.id.edit_pswd_old, "00000000");
		type(change, R.id.edit_cash_pswd, "87654321");
		type(change, R.id.edit_pswd_confirm, "87654321");
		ok(change);
		TestApp.waitFor(() -> "原提现密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());

	}
}
