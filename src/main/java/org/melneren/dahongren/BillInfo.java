/*
 * One row of a DaHongRen.bills page, shown by ActivityBills; its codes are noted on the fields.
 */
package org.melneren.dahongren;

/**
 * An income or withdrawal record. jifen is in fen.
 */
public class BillInfo {
	public String name;
	public String jifen;
	// 1 checking, 2 checked, 3 refused
	public int State;
	// 0 paying, 1 paid, 2 failed
	public int status;
	public String CreateTime;
	public String over_time;
	public String OkTime;
}
