/*
 * DaHongRen.post fills it; data stays null unless code is 0.
 */
package org.melneren.dahongren;

/**
 * A server answer: code 0 is success, otherwise info says why.
 */
public class DHRRsp {
	public int code;
	public String info;
	Object data;

	public Object data() {
		return data;
	}
}
