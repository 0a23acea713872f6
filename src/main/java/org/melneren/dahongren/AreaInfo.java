/*
 * An area's id, province and city; updateUser sends these and copies them into the stored user.
 */
package org.melneren.dahongren;

import java.io.Serializable;

public class AreaInfo implements Serializable {
	public int id;
	public String province;
	public String city;
}
