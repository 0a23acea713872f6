/*
 * Binds CityItem rows to plain TextViews built in code. The row whose id equals selectId gets a
 * different text color, and when hasNext is set each row shows the ic_next drawable on its right.
 * CityListFragment sets both of these fields right after construction.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ListAdapter;

class CityAdapter extends ListAdapter<CityItem> {
    private Context context;
    int selectId;
    boolean hasNext;

    CityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the items' own ids, so item click handlers receive the city id directly.
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView txt;
        if (view == null) {
            txt = new TextView(context);
            Resources res = context.getResources();
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int hPadding = res.getDimensionPixelSize(R.dimen.content_hor_space);
            int vPadding = res.getDimensionPixelSize(R.dimen.content_ver_space);
            txt.setPadding(hPadding, vPadding, hPadding, vPadding);
            txt.setBackgroundResource(R.drawable.underline_menu_bg);
            // hasNext is read only when a new row is built, so it has to be set before the list
            // first draws, as the CityListFragment constructor does.
            if (hasNext) {
                txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_next, 0);
            }
        } else {
            txt = (TextView) view;
        }
        CityItem city = getItem(position);
        // The color is set on every bind because a recycled row may previously have held the
        // selected item.
        if (city.id == selectId) {
            txt.setTextColor(0xFFF43443);
        } else {
            txt.setTextColor(0xFF9A9A9A);
        }
        txt.setText(city.name);
        return txt;
    }
}
