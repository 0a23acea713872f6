/*
 * A province row that also carries its own list of cities.
 */
package org.melneren.dahongren.activities;

import java.util.ArrayList;

class ProvinceItem extends CityItem {
    public ArrayList<CityItem> cities;
}
