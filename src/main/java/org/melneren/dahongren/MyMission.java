/*
 * An item of DaHongRen.myMissions pages; adds the UserShareId that chart and profitDays take, the
 * share's times and texts, and its earnings.
 */
package org.melneren.dahongren;

/**
 * A mission the user joined, with its share. Prices are strings of fen.
 */
public class MyMission extends MissionBrief {
	public int UserShareId;
	public String StartTime;
	public String EndTime;
	public String ShareTitle;
	public String ShareDesc;
	public String ShareImg;
	public String DayPrice;
	public String LeiJiPrice;
	public String HongBaoPrice;
	public int ClickCount;
	// 0 frozen, 1 paid, 2 failed
	public int HongBaoState;
}
