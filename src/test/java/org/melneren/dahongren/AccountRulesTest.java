/*
 * Robolectric tests that drive the app's DaHongRen client against the server, which the Server
 * rule starts fresh for each test. They check which code type each account flow accepts, that
 * codes are used once and expire, that a phone registers only once and credits its inviter, and
 * that a missing or unknown login shows up as DHRNetException type 3.
 */
package org.melneren.dahongren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's account rules that register, login and reset rest on, as the app's client meets them. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * The client keeps login state between calls within a test, hence the logoutUser calls after
	 * each registration.
	 */
	private DaHongRen dhr;

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Before
	public void setUp() throws Exception {
		dhr = DaHongRen.get(RuntimeEnvironment.getApplication());
	}

	/**
	 * A refusal is code 1 with exactly this info text; a success is code 0.
	 */
	private static void refused(String info, DHRRsp rsp) {
		assertEquals(info, rsp.info);
		assertEquals(1, rsp.code);
	}

	@Test
	public void codesGoWithTheirType() throws Exception {
		// A type 2 (reset) code is refused for an unregistered phone, while a type 1 (register)
		// code is sent.
		refused("该手机号未注册", dhr.sendCode("13800000001", (byte) 2));
		assertEquals(0, dhr.sendCode("13800000001", (byte) 1).code);
		String register = TestApp.server.lastCode("13800000001", 1);
		// a register code does not reset, and is used once
		refused("该手机号未注册", dhr.resetPswd("13800000001", "password2", register));
		// The same register code still registers here, so the refused reset above did not use it
		// up.
		assertEquals(0, dhr.register("13800000001", "password1", register, "").code);
		dhr.logoutUser();
		refused("该手机号已注册", dhr.sendCode("13800000001", (byte) 1));
		// Now that the phone is registered, the used register code is refused as wrong or expired
		// rather than as unregistered.
		refused("验证码错误或已过期", dhr.resetPswd("13800000001", "password2", register));
		// a reset code does not register
		dhr.sendCode("13800000001", (byte) 2);
		String reset = TestApp.server.lastCode("13800000001", 2);
		dhr.sendCode("13800000002", (byte) 1);
		refused("验证码错误或已过期", dhr.register("13800000002", "password1", reset, ""));
		// a code past its life
		TestApp.server.codeLife = -1;
		dhr.sendCode("13800000002", (byte) 1);
		refused("验证码错误或已过期", dhr.register("13800000002", "password1",
				TestApp.server.lastCode("13800000002", 1), ""));
	}

	@Test
	public void phoneRegistersOnceAndInviterIsCredited() throws Exception {
		String invite = TestApp.register(RuntimeEnvironment.getApplication(), "13800000011", "password1").InviteCode;
		// The code here is arbitrary: the already-registered refusal comes regardless of it.
		refused("该手机号已注册", dhr.register("13800000011", "password2", "123456", ""));
		dhr.logoutUser();
		dhr.sendCode("13800000013", (byte) 1);
		dhr.register("13800000013", "password1", TestApp.server.lastCode("13800000013", 1), invite);
		dhr.login("13800000011", "password1");
		// invitedUsers wraps a count in IntObj; one phone registered with this invite code, so the
		// count is 1.
		assertEquals(1, ((IntObj<?>) dhr.invitedUsers().data()).Int);
	}

	@Test
	public void loginRequiredIsType3() throws Exception {
		dhr.logoutUser();
		try {
			dhr.userInfo();
			fail();
		} catch (DHRNetException e) {
			assertEquals(3, e.type());
		}
		// a stored user whose token the server does not know (it was restarted)
		TestApp.register(RuntimeEnvironment.getApplication(), "13800000021", "password1");
		// The new server instance knows none of the tokens issued before, while the client still
		// holds the stored user.
		TestApp.stopServer();
		TestApp.startServer();
		try {
			dhr.mineInfo();
			fail();
		} catch (DHRNetException e) {
			assertEquals(3, e.type());
		}
	}
}
