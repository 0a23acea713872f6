/*
 * Picks a new province and city from a list bundled in assets and saves it. init() parses
 * cities.json into provinces with their cities, and the province list fragment is added first. A
 * province tap stores its name in area, fills a lazily created city fragment and swaps it in on
 * the back stack. A city tap other than the current one sends an update, and on success the new
 * AreaInfo goes back as the "data" extra. Meanwhile a Baidu location client shows the located city
 * once and then stops.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.melneren.dahongren.AreaInfo;
import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_edit_area)
public class ActivityEditArea extends FragmentActivityBase implements
		BDLocationListener {
	/**
	 * Area passed in as "data"; its province is overwritten on a province tap, and its id marks
	 * the current city.
	 */
	private AreaInfo area;
	/**
	 * Built on the first province tap and reused, with its data replaced on each tap.
	 */
	private CityListFragment cityFragment;
	@WorkerInject(id = 0, methodId = 13)
	TaskWorker<DHRRsp> update;
	private LocationClient locClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null); // the pickers are built anew: their classes can't be restored
		ArrayList<ProvinceItem> items = init();
		// A null list means cities.json could not be read; the screen closes without starting
		// location.
		if (items == null) {
			toast("抱歉，获取城市错误");
			finish();
		} else {
			area = (AreaInfo) getIntent().getSerializableExtra("data");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction action = fm.beginTransaction();
			CityListFragment fragment = new CityListFragment(
					getApplicationContext(), true, -1) {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (cityFragment == null) {
						cityFragment = cityFragment();
					}
					ProvinceItem provinceItem = (ProvinceItem) adapter
							.getItem(position);
					area.province = provinceItem.name;
					cityFragment.setData(provinceItem.cities);
					FragmentTransaction action = getSupportFragmentManager()
							.beginTransaction();
					action.replace(R.id.layout_container, cityFragment);
					// The back stack entry lets onTitleClick return from cities to provinces.
					action.addToBackStack(null);
					action.commit();
				}
			};
			fragment.setData((ArrayList) items);
			action.add(R.id.layout_container, fragment);
			action.commit();
			initMap();
		}
	}

	public void onReceiveLocation(BDLocation location) {
		// Callbacks without a city are ignored; the first one with a city is shown and ends
		// further updates.
		if ((location == null) || (location.getCity() == null)) {
			return;
		}
		TextView txt = (TextView) findViewById(R.id.txt_location);
		txt.setText(String.format("当前定位城市：%s", location.getCity()));
		this.locClient.stop();

		this.locClient.unRegisterLocationListener(this);
	}

	protected void onDestroy() {
		if (this.locClient != null) { // no city list: initMap() never ran
			this.locClient.unRegisterLocationListener(this);
			this.locClient.stop();
		}
		super.onDestroy();
	}

	public void initMap() {
		this.locClient = new LocationClient(this);

		this.locClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		// GPS on, bd09ll coordinates, a fix every 10000 ms, and address data so getCity can be
		// filled.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);
		this.locClient.setLocOption(option);
		this.locClient.start();
		this.locClient.requestLocation();
	}

	private CityListFragment cityFragment() {
		return new CityListFragment(getApplicationContext(), false, area.id) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the current city sends nothing. The new AreaInfo is the third workOn
				// argument, read back as ts[2] in comeResult.
				if (id != area.id) {
					AreaInfo info = new AreaInfo();
					info.id = (int) id;
					CityItem city = adapter.getItem(position);
					info.city = city.name;
					info.province = area.province;
					update.workOn(null, (byte) 3, info);
					setInProgress(true);
				}
			}
		};
	}

	// Reads the province/city list from assets/cities.json; returns null on failure.
	private ArrayList<ProvinceItem> init() {
		// Expected layout: an object whose first key is "p" holding the province count. Each
		// province then gives a key holding its name, an int id, a key holding its city count as
		// text, and an array of alternating int ids and string names. Any other first key or any
		// error returns null, and the reader is closed either way.
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(
					getAssets().open("cities.json"), "UTF-8"));
			reader.beginObject();
			if ("p".equals(reader.nextName())) {
				ArrayList<ProvinceItem> result = new ArrayList(
						reader.nextInt());
				while (reader.hasNext()) {
					ProvinceItem item = new ProvinceItem();
					item.name = reader.nextName();
					item.id = reader.nextInt();
					int size = Integer.parseInt(reader.nextName());
					ArrayList<CityItem> cities = new ArrayList(size);
					item.cities = cities;
					result.add(item);
					reader.beginArray();
					while (reader.hasNext()) {
						ProvinceItem city = new ProvinceItem();
						city.id = reader.nextInt();
						city.name = reader.nextString();
						cities.add(city);
					}
					reader.endArray();
				}
				return result;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	protected void onTitleClick(int id) {
		// Back pops the city list when it is shown and finishes only from the province list.
		if (id == R.id.title_left_txt) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0)
				fm.popBackStack();
			else
				finish();
		}
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		toast(rsp.info);
		if (rsp.code == 0) {
			Object[] ts = update.getParamsFromTask(task);
			Intent data = new Intent();
			data.putExtra("data", (AreaInfo) ts[2]);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		setInProgress(false);
	}
}
