/*
 * Shows a full-screen, untitled list of city names built by CityAdapter. Tapping a row first
 * stores that name in the shared temporaryProvince and only then calls the callback with the row
 * index, so the callback can already read the new choice. The dialog stays open until the caller
 * dismisses it.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.interfaces.CityCallBack;

import java.util.ArrayList;

/**
 * City picker over the names the caller read from userData.provinceList. A tap writes the chosen
 * name into BaseApplication.userData.temporaryProvince and reports its index through
 * CityCallBack; the caller closes the dialog.
 */
public class SelectCityDialog extends Dialog {

	private Context context;
	private ListView listView;
	private ArrayList<String> cities;
	private CityCallBack callBack;

	/**
	 * The list is held, not copied, so a caller that changes it afterwards changes what the
	 * adapter shows.
	 */
	public SelectCityDialog(Context context, ArrayList<String> cities, CityCallBack callBack) {
		super(context);
		this.context = context;
		this.cities = cities;
		this.callBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before setContentView, since requestWindowFeature throws
		// after content is set.
		setFullScrean();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_selectcity);
		listView = (ListView) findViewById(R.id.selectcity_listview);
		listView.setAdapter(new CityAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseApplication.userData.temporaryProvince = cities.get(position);
				callBack.callBacks(position);
			}
		});
	}

	/**
	 * FLAG_FULLSCREEN also hides the status bar while this dialog's window is in front.
	 */
	public void setFullScrean() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** One row a city; the city now in temporaryProvince gets the chosen background. */
	class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call without reusing convertView, so each row is styled
			// from scratch and never carries the chosen background over from another city.
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(context.getResources().getColor(R.color.golden));
			textView.setPadding(30, 0, 0, 0);
			textView.setTextSize(20f);
			textView.setBackgroundResource(R.drawable.user_list_off);
			// The comparison uses equals on the text, so only rows whose name matches
			// temporaryProvince get the chosen background, and a name that appears twice lights up
			// both rows.
			if (cities.get(position).equals(BaseApplication.userData.temporaryProvince)) {
				textView.setBackgroundResource(R.drawable.user_list_choose);
			}
			textView.setText(cities.get(position));
			return textView;
		}
	}
}
