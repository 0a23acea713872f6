/*
 * Gson target for DaHongRen.homeInfo, the data of a user/home answer.
 */
package org.melneren.dahongren;

import java.util.ArrayList;

/**
 * Profit on the home tab. Price is the total in fen; the others are texts.
 */
public class FragmentHomeInfo {
	public String Price;
	public String totalProfit;
	public String ydProfit;
	public String ydFlow;
	public ArrayList<String> notifications;
}
