/*
 * Input checks for phone numbers.
 */
package org.melneren.dahongren;

public class Utils {
	/**
	 * @return the 11-digit mainland mobile number in the input, spaces dropped, or null
	 */
	public static String getInputMobile(String input) {
		String phone = input.replace(" ", "");
		// Example: "139 1234 5678" becomes "13912345678": a 1, a digit from 3 to 9, then nine
		// digits.
		return phone.matches("1[3-9]\\d{9}") ? phone : null;
	}
}
