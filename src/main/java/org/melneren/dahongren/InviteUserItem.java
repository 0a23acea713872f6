/*
 * One invited user from a DaHongRen.invitedUsers page.
 */
package org.melneren.dahongren;

public class InviteUserItem {
	public String NickName;
	public String HeadImgUrl;
	// yuan, as text
	public String Price;
}
