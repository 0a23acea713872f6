/*
 * A plain holder for one selectable area: its numeric id and display name.
 */
package org.melneren.dahongren.activities;

class CityItem {
    public int id;
    public String name;
}
