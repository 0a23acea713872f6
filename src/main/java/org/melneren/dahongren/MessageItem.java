/*
 * A message from DaHongRen.messages; readMessage sends its MessageId.
 */
package org.melneren.dahongren;

public class MessageItem {
	public int MessageId;
	public String Title;
	public String Content;
	public String CreateTime;
	public int IsRead;
}
