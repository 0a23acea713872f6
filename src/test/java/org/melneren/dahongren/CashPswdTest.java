/*
 * Robolectric test of the cash password flow through DaHongRen against a fresh server. Setting is
 * allowed once and must be exactly 8 characters, and changing needs the old password. Finding
 * needs a type 3 code sent to the account's own phone, and that code works only once.
 */
package org.melneren.dahongren;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The cash password rules as the app's client meets them (calls 14, 15, 16). */
@RunWith(RobolectricTestRunner.class)
public class CashPswdTest {
	@Rule
	public final TestApp.Server server = new TestApp.Server();

	@Test
	public void setOnlyWhenNoneChangeNeedsOldFindNeedsCashCode() throws Exception {
		String phone = "13800150001";
		TestApp.register(RuntimeEnvironment.getApplication(), phone, "password1");
		DaHongRen dhr = DaHongRen.get(RuntimeEnvironment.getApplication());
		// Change before any set is refused; then a 7-character password fails the 8-character
		// rule.
		assertEquals("请先设置提现密码", dhr.changeCashPswd("12345678", "87654321").info);
		assertEquals("提现密码须为8位", dhr.setCashPswd("1234567").info);
		assertEquals(0, dhr.setCashPswd("12345678").code);
		// A second set is refused even with a different value; only change can replace it.
		assertEquals("提现密码已设置", dhr.setCashPswd("87654321").info);
		assertEquals("原提现密码错误", dhr.changeCashPswd("00000000", "87654321").info);
		assertEquals(0, dhr.changeCashPswd("12345678", "87654321").code);

		// find: a reset code will not do, nor another phone's; a cash code works once
		dhr.sendCode(phone, (byte) 2);
		// A type 2 code has just been sent, but findCashPswd refuses it; only type 3 codes serve
		// here.
		assertEquals("验证码错误或已过期", dhr.findCashPswd(TestApp.server.lastCode(phone, 2), "11223344").info);
		// Type 3 codes go only to the logged-in account's own phone.
		assertEquals("请使用本账号的手机号", dhr.sendCode("13800150002", (byte) 3).info);
		dhr.sendCode(phone, (byte) 3);
		String code = TestApp.server.lastCode(phone, 3);
		assertEquals(0, dhr.findCashPswd(code, "11223344").code);
		assertEquals("验证码错误或已过期", dhr.findCashPswd(code, "11223344").info);
		// The password from findCashPswd is now the one change must be given as the old password.
		assertEquals(0, dhr.changeCashPswd("11223344", "12345678").code);
	}
}
