/*
 * An entry of MissionNDDayItem.list.
 */
package org.melneren.dahongren;

/**
 * One hour of a share's profit: date is the hour, price a string of fen.
 */
public class MissionNDHourItem {
	public String date;
	public int click;
	public String price;
	// 0 frozen, 1 valid, 2 void
	public int isprice;
}
