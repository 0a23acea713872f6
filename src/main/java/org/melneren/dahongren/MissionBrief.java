/*
 * Gson target for the hot and listed missions; Serializable, and MyMission extends it with share
 * fields.
 */
package org.melneren.dahongren;

import java.io.Serializable;

/**
 * A mission in the lists. Prices are in fen.
 */
public class MissionBrief implements Serializable {
	public int TaskId;
	public String Name;
	public String ImgUrl;
	public int IsHot;
	public int IsOver;
	// 1 = joined by this user
	public int IsCanYu;
	public int SharePriceMax;
	public int ClickPrice;
	public int RemainingPrice;
}
