/*
 * Gson target for DaHongRen.mineInfo, the data of user/mine.
 */
package org.melneren.dahongren;

/**
 * Counts on the mine tab; amounts in fen.
 */
public class FragmentMineInfo {
	public int CanCarry;
	public int NotCarry;
	public int MyTaskCount;
	public int MyMessageCount;
}
