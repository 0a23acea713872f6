/*
 * Gson target for DaHongRen.missionDetail, fetched by mission id: the mission's texts and pages,
 * its share texts, prices, state flags, and the sharers' ranking in list.
 */
package org.melneren.dahongren;

import java.util.ArrayList;

/**
 * A mission with its sharers' ranking. Prices are strings of fen.
 */
public class MissionDetail {
	public String Name;
	public String ImgUrl;
	public String Content;
	public String HtmlUrl;
	public String ShareTitle;
	public String ShareDesc;
	public String ShareImg;
	public String SharePriceMin;
	public String SharePriceMax;
	public String ClickPrice;
	public String RemainingPrice;
	public int IsOver;
	public int IsCanYu;
	public ArrayList<MissionRankItem> list;
}
