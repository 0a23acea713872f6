/*
 * Abstract base for a list of CityItem rows. The adapter is built with its arrow and selection
 * settings at construction, so setData can be called before or after the view exists. Subclasses
 * supply onItemClick.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

abstract class CityListFragment extends Fragment implements AdapterView.OnItemClickListener {
    CityAdapter adapter;

    CityListFragment(Context context, boolean hasNext, int selectId) {
        adapter = new CityAdapter(context);
        adapter.hasNext = hasNext;
        adapter.selectId = selectId;
    }

    /**
     * setItems alone does not refresh the list; the notify call is what makes a displayed ListView
     * redraw.
     */
    void setData(ArrayList<CityItem> data) {
        adapter.setItems(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }
}
