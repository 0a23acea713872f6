/*
 * Robolectric tests of the cash drawing screen. They check the amount rules that are applied
 * locally, such as two decimals, the 1 yuan minimum, the balance clamp and the 200 yuan cap. They
 * then check the password dialog and the server's own limits against a user prepared through the
 * client. Amounts are in fen (0.01 yuan), as the /100f formatting shows.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.FragmentMineInfo;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityDrawCashTest {
	private Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/** A user with a red packet and a cash password; the screen opened as Mine opens it. */
	private ActivityDrawCash open(String phone) throws Exception {
		// register leaves this phone logged in, so the red packet (call 19), the cash password
		// (call 14) and the balance all apply to it.
		TestApp.register(app, phone, "pswd1234");
		TestApp.call(app, 19, 1);
		TestApp.call(app, 14, "12345678");
		Intent i = new Intent(app, ActivityDrawCash.class);
		// The screen takes the available balance in fen from the intent, as Mine passes it.
		i.putExtra(ActivityDrawCash.EXTRA_AVAILABLE, balance());
		return TestApp.start(ActivityDrawCash.class, i);
	}

	private int balance() throws Exception {
		// Call 8 returns the mine info whose CanCarry is the withdrawable balance in fen.
		return ((FragmentMineInfo) TestApp.call(app, 8).data()).CanCarry;
	}

	private String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Draws now and types the password into the dialog; gives the toast. */
	private String draw(Activity act, String pswd) throws Exception {
		// Clears earlier toasts so an old one cannot satisfy the wait below.
		ShadowToast.reset();
		act.findViewById(R.id.btn_draw_now).performClick();
		// Advances the paused looper by 300 ms so the password dialog gets shown.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edit_cash_pswd)).setText(pswd);
		// The dialog submits by itself on the eighth digit; the wait lasts until it closes and the
		// server's answer is toasted.
		TestApp.waitFor(() -> !dialog.isShowing() && ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void drawAll() throws Exception {
		ActivityDrawCash act = open("13800000161");
		int before = balance();
		act.findViewById(R.id.txt_draw_all).performClick();
		// Draw all fills in the whole balance, for example 100 fen shown as 1.00元.
		assertEquals(String.format("%.2f元", before / 100f), text(act, R.id.txt_draw_rmb));
		assertEquals("提现申请已提交，请等待审核", draw(act, "12345678"));
		// After a success the screen zeroes the available amount, sets RESULT_OK, and the server
		// balance agrees.
		assertEquals("可提现金额：0.00元", text(act, R.id.txt_jifen_available));
		assertEquals("0.00元", text(act, R.id.txt_draw_rmb));
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(0, balance());
	}

	@Test
	public void amountRules() {
		// No server is needed: these checks are local, against an available balance of 30000 fen,
		// which is 300.00 yuan.
		Intent i = new Intent(app, ActivityDrawCash.class);
		i.putExtra(ActivityDrawCash.EXTRA_AVAILABLE, 30000);
		ActivityDrawCash act = TestApp.start(ActivityDrawCash.class, i);
		EditText amount = (EditText) act.findViewById(R.id.edit_draw_amount);
		// two decimals at most, cut
		amount.setText("12.345");
		// Extra decimals are cut, not rounded: 12.345 becomes 12.34.
		assertEquals("12.34", amount.getText().toString());
		assertEquals("12.34元", text(act, R.id.txt_draw_rmb));
		// at least 1 yuan
		amount.setText("0.99");
		act.findViewById(R.id.btn_draw_now).performClick();
		// 0.99 is refused on submit by the 1 yuan minimum.
		assertEquals("提现金额不得低于1元", ShadowToast.getTextOfLatestToast());
		// at most the balance, then at most 200 yuan
		amount.setText("400");
		// 400 is clamped to the 300 yuan balance and written back as 300.0.
		assertEquals("300.0", amount.getText().toString());
		assertEquals("300.00元", text(act, R.id.txt_draw_rmb));
		act.findViewById(R.id.btn_draw_now).performClick();
		// 300 passes the balance but not the 200 yuan cap; since no dialog was ever shown,
		// getLatestDialog gives null.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("金额不得超过200元"));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void passwordAndServerLimits() throws Exception {
		ActivityDrawCash act = open("13800000162");
		int before = balance();
		((EditText) act.findViewById(R.id.edit_draw_amount)).setText("1");
		// the dialog waits for all 8 digits
		act.findViewById(R.id.btn_draw_now).performClick();
		// The amount typed above is 1 yuan; the dialog is then given only seven digits.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_cash_pswd)).setText("1234567");
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isShowing());
		// Seven digits left it open; it is dismissed before the real attempt.
		dialog.dismiss();
		// The wrong password leaves the balance unchanged on screen and on the server.
		assertEquals("提现密码错误", draw(act, "87654321"));
		assertEquals(String.format("可提现金额：%.2f元", before / 100f), text(act, R.id.txt_jifen_available));
		assertEquals(before, balance());
		// Server limits without the screen: before + 100 is 1 yuan over the balance, 20001 is
		// 200.01 yuan, just over the cap, and 99 is just under the 1 yuan minimum.
		assertEquals("可提现余额不足", TestApp.call(app, 21, before + 100, "12345678").info);
		assertEquals("单次提现金额不得超过200元", TestApp.call(app, 21, 20001, "12345678").info);
		assertEquals("提现金额不得低于1元", TestApp.call(app, 21, 99, "12345678").info);
		// A new user with a red packet but no cash password; registering makes it the logged-in
		// user.
		TestApp.register(app, "13800000163", "pswd1234");
		TestApp.call(app, 19, 1);
		assertEquals("请先设置提现密码", TestApp.call(app, 21, 100, "12345678").info);
	}
}
