/*
 * One element of the list that DaHongRen.profitDays returns.
 */
package org.melneren.dahongren;

import java.util.ArrayList;

/**
 * One day of a share's profit, by hour.
 */
public class MissionNDDayItem {
	public String date;
	public ArrayList<MissionNDHourItem> list;
}
