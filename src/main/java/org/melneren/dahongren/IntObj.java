/*
 * Paged data for bills, missions, my missions, messages and invited users.
 */
package org.melneren.dahongren;

/**
 * One page: Int is the total count, obj this page.
 */
public class IntObj<T> {
	public int Int;
	public T obj;
}
