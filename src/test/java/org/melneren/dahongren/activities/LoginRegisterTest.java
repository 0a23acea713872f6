/*
 * Covers registering, logging in and resetting the password, all begun from the login screen.
 * Register and reset share a two-step screen: step one sends the phone and waits for a code, and
 * step two appears as a fragment tagged stepTwo once the code was sent. Each screen checks its
 * input locally with a toast before anything goes to the server, so the tests walk the checks in
 * order. back passes a finished screen's result to its starter by hand: from register to login,
 * then from login to the welcome guide. Each test registers a user, then logs it out to start
 * clean.
 */
package org.melneren.dahongren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Register, log in and reset the password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
	/**
	 * The app's single entry point for the logged-in user, read after each flow to see who is
	 * logged in.
	 */
	private DaHongRen dhr;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Before
	public void setUp() throws Exception {
		dhr = DaHongRen.get(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	private static void tap(Activity act, int id) throws Exception {
		act.findViewById(id).performClick();
		// Idling after the click runs posted work, so a local-check toast is readable right away.
		// Server replies may still need waitFor.
		ShadowLooper.idleMainLooper();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Hands the finished activity's result to the one that started it, as the host does. */
	private static void back(Activity from, Activity to) throws Exception {
		TestApp.waitFor(from::isFinishing);
		// The finished screen's own intent stands in for the request, since these screens are
		// started without one being captured.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Step one: the phone, then next; step two shows once the server sent the code. */
	private static Activity stepTwo(Activity login, int entry, String phone) throws Exception {
		// entry is the login screen's register button or its forget-password link, so one helper
		// opens either flow.
		tap(login, entry);
		Activity act = TestApp.next(login);
		type(act, R.id.edit_phone, phone);
		tap(act, R.id.btn_next);
		// The step-two fragment is added only after the server answers, so the test polls for its
		// tag rather than idling once.
		TestApp.waitFor(() -> ((FragmentActivity) act).getSupportFragmentManager()
				.findFragmentByTag("stepTwo") != null);
		return act;
	}

	@Test
	public void register() throws Exception {
		// A first user is registered only for its invite code, which the new account then quotes
		// in step two.
		TestApp.register(RuntimeEnvironment.getApplication(), "13700000001", "inviter88");
		String invite = dhr.getLoginUser().InviteCode;
		dhr.logoutUser();
		// first run: the guide's enter button opens login
		Activity welcome = TestApp.start(ActivityWelcome.class, new Intent());
		tap(welcome, R.id.btn_gointo);
		Activity login = TestApp.next(welcome);

		// step one: a bad phone, then a taken one are refused
		tap(login, R.id.btn_register);
		Activity reg = TestApp.next(login);
		assertEquals("注册", TestApp.texts(reg.findViewById(R.id.activity_title)).get(0));
		type(reg, R.id.edit_phone, "1370000");
		tap(reg, R.id.btn_next);
		assertEquals("请输入正确的手机号码", toast());
		// Spaces in the phone are accepted, and the server then sees this as the
		// already-registered number.
		type(reg, R.id.edit_phone, "137 0000 0001");
		tap(reg, R.id.btn_next);
		TestApp.waitFor(() -> "该手机号已注册".equals(toast()));
		// The refused register screen is finished by hand so that TestApp.next from login finds
		// the new one.
		reg.finish();

		reg = stepTwo(login, R.id.btn_register, "137 0000 0002");
		assertEquals("验证码已发送", toast());
		Button getCode = (Button) reg.findViewById(R.id.btn_get_code);
		// After a code is sent, the button counts down from 60 once a second and stays disabled. 1
		// second later it shows 59, and after 59 more it is enabled again with its label back.
		assertEquals("60", getCode.getText().toString());
		assertFalse(getCode.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("59", getCode.getText().toString());
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isEnabled());
		// The code issued first is kept so that, after a resend, it can be typed as an outdated
		// code.
		String first = TestApp.server.lastCode("13700000002", 1);
		tap(reg, R.id.btn_get_code);
		TestApp.waitFor(() -> "60".equals(getCode.getText().toString()));
		String code = TestApp.server.lastCode("13700000002", 1);
		assertNotNull(code);

		// step two: the screen's checks, then the server's refusal of a wrong code
		type(reg, R.id.edit_code, "12");
		tap(reg, R.id.btn_do);
		assertEquals("请输入正确的验证码", toast());
		// If the resend returned the same code, 000000 is used as the wrong one instead, so the
		// server's refusal can always be provoked.
		type(reg, R.id.edit_code, first.equals(code) ? "000000" : first);
		type(reg, R.id.edit_pswd, "short");
		tap(reg, R.id.btn_do);
		assertEquals("密码长度不能少于8位", toast());
		type(reg, R.id.edit_pswd, "password1");
		type(reg, R.id.edit_invitecode, invite);
		tap(reg, R.id.btn_do);
		// The agreement box is checked last; the invite code and password have already passed by
		// the time its toast shows.
		assertEquals("请先阅读并同意用户协议", toast());
		((CheckBox) reg.findViewById(R.id.ckb_agree)).setChecked(true);
		tap(reg, R.id.btn_do);
		TestApp.waitFor(() -> "验证码错误或已过期".equals(toast()));
		// The server's refusal keeps step two open for another try.
		assertFalse(reg.isFinishing());
		type(reg, R.id.edit_code, code);
		tap(reg, R.id.btn_do);

		// registered and logged in: login passes OK up and the guide opens the main screen
		back(reg, login);
		assertEquals("注册成功", toast());
		assertEquals("13700000002", dhr.getLoginUser().Account);
		// Login finishes with RESULT_OK once registration logged the user in, and the welcome
		// guide answers that by finishing and starting main.
		back(login, welcome);
		assertTrue(welcome.isFinishing());
		assertEquals(ActivityMain.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void login() throws Exception {
		TestApp.register(RuntimeEnvironment.getApplication(), "13700000011", "password1");
		dhr.logoutUser();
		Activity login = TestApp.start(ActivityLogin.class, new Intent());
		// Ten digits starting with 2 fail the phone check before the password is looked at.
		type(login, R.id.edit_phone, "2370000001");
		tap(login, R.id.btn_login);
		assertEquals("请输入正确的手机号码", toast());
		type(login, R.id.edit_phone, "137 0000 0011");
		tap(login, R.id.btn_login);
		assertEquals("请输入密码", toast());
		type(login, R.id.edit_pswd, "pass");
		tap(login, R.id.btn_login);
		assertEquals("密码不能少于8位", toast());
		type(login, R.id.edit_pswd, "password2");
		tap(login, R.id.btn_login);
		// A wrong password of valid length reaches the server, and the refusal leaves login open
		// with no user stored.
		TestApp.waitFor(() -> "密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		assertNull(dhr.getLoginUser());
		type(login, R.id.edit_pswd, "password1");
		tap(login, R.id.btn_login);
		TestApp.waitFor(login::isFinishing);
		assertEquals("登录成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("13700000011", dhr.getLoginUser().Account);
	}

	@Test
	public void resetPassword() throws Exception {
		TestApp.register(RuntimeEnvironment.getApplication(), "13700000021", "password1");
		dhr.logoutUser();
		Activity login = TestApp.start(ActivityLogin.class, new Intent());
		Activity reset = stepTwo(login, R.id.txt_forget_pswd, "13700000021");
		assertEquals("重置密码", TestApp.texts(reset.findViewById(R.id.activity_title)).get(0));
		// The invite code field belongs only to registration, so reset hides it.
		assertFalse(reset.findViewById(R.id.edit_invitecode).isShown());
		type(reset, R.id.edit_code, TestApp.server.lastCode("13700000021", 2));
		type(reset, R.id.edit_pswd, "password2");
		((CheckBox) reset.findViewById(R.id.ckb_agree)).setChecked(true);
		tap(reset, R.id.btn_do);
		// back on login with both filled, which logs in by itself
		back(reset, login);
		assertEquals("13700000021", ((TextView) login.findViewById(R.id.edit_phone)).getText().toString());
		assertEquals("password2", ((TextView) login.findViewById(R.id.edit_pswd)).getText().toString());
		TestApp.waitFor(login::isFinishing);
		assertEquals("登录成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}
}
