/*
 * Gson reads it from login, register and user info answers. DaHongRen keeps it as JSON in
 * preferences and puts it in an Intent extra, which takes a Serializable.
 */
package org.melneren.dahongren;

import java.io.Serializable;

/**
 * The logged-in user, kept by DaHongRen and sent with the user broadcast.
 */
public class DHRUser implements Serializable {
	// the phone
	public String Account;
	/**
	 * post sends it with every call; userInfo copies it from the old copy onto the new one.
	 */
	public String token;
	public String NickName;
	public String HeadImgUrl;
	// 1 male, 2 female
	public byte Sex;
	public String Tel;
	public String Province;
	public String City;
	public int areaIdValue;
	public String InviteCode;
	public int IsBindWX;
	// 1 = cash password set
	public int IsSetAccountPwd;
	// guide step: 0 new, 1, 2, 3, 4, 10000 done
	public int StepTask;
}
