/*
 * Shows the user's stored history for a date range as two paged charts, autonomic nerve rate and
 * heart rate, with a dot per page and a tap-to-expand prompt panel. onCreate binds the views,
 * builds the pages in init, then calls loadHistory, which fetches on a background thread and hands
 * the reply back to the UI thread. showHistory fills the heart-rate chart and, once
 * HistoryNerveFragment has passed its chart to showNerve, the nerve chart too. The date fields,
 * the isFirstPick flags and startOrEnd are shared with StartDateSetListenerForHistory, which
 * receives this activity.
 */
package com.valrovan.damingecg.activity;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.MyPagerAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.fragment.HistoryNerveFragment;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.CircleImageView;
import com.valrovan.damingecg.view.HistoryView;
import com.valrovan.damingecg.view.StartDateSetListenerForHistory;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 功能：历史数据的详情页
 * */
public class HistoryDataActivity extends FragmentActivity {

	CircleImageView logoCiv;
	public TextView promptTv, moreTv, knowleageTv,startDateTv,endDateTv;//最左侧提示框
	public TextView bloodFillingRateTv,autoNervousRateTv;//几个特征参数的正常率
	/**
	 * Calendar-style values, so months are zero-based as from Calendar.MONTH; loadHistory reads
	 * each pair only once its isFirstPick flag is false.
	 */
	public int chooseStartDay,chooseStartYear,chooseStartMonth,chooseEndDay,chooseEndYear,chooseEndMonth;

	RelativeLayout promptRelative;
	Boolean isShow = false;
	ViewPager pager;// 可以切屏的整个页面的容器
	TabPageIndicator indicator;

	ImageView[] imageViews;
	private LinearLayout dotGroup;
	private List<View> list = new ArrayList<View>();
	/**
	 * While true, loadHistory ignores the chosen values and uses its default range; the first tap
	 * on a date field clears it.
	 */
	boolean isFirstPickStartDate = true;
	boolean isFirstPickEndDate = true;
	public boolean startOrEnd = false;// true 表示选择开始日期，false 表示选择结束日期
	/** Shown days at most, one per column of a HistoryView. */
	private static final int DAYS = 7;
	/** The chosen days' autonomic nerve rates (mean pNN50 in percent), heart rates and "MM-dd" labels. */
	private int[] nerveRates = new int[0];
	private int[] heartRates = new int[0];
	private String[] dayLabels = new String[0];
	/** The nerve page's chart, once HistoryNerveFragment shows it, and the second page's chart. */
	private HistoryView nerveView;
	private HistoryView heartRateView;
	/** Number of the latest loadHistory: replies of earlier ones are dropped. */
	private int lastLoad;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 关闭app的动态字体
		Configuration c = new Configuration();
		c.setToDefaults();// 设置默认应用字体大小。
		super.getResources().updateConfiguration(c, getResources().getDisplayMetrics());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);

		indicator = new TabPageIndicator(getApplicationContext(), null);
		bindView();
		init();
		// Must follow bindView and init, since loadHistory writes the date TextViews and
		// showHistory writes heartRateView.
		loadHistory();
	}

	/**
	 * Fetches the stored days of the chosen range and shows the last DAYS of them: from the picked
	 * start (or DAYS - 1 days before the end) to the picked end (or today).
	 */
	public void loadHistory() {
		Calendar end = Calendar.getInstance();
		if (!isFirstPickEndDate) {
			end.set(chooseEndYear, chooseEndMonth, chooseEndDay);
		}
		Calendar start = (Calendar) end.clone();
		// The default start is six days before the end, so the range spans DAYS days counting both
		// ends; add rolls over month and year boundaries.
		start.add(Calendar.DAY_OF_MONTH, 1 - DAYS);
		if (!isFirstPickStartDate) {
			start.set(chooseStartYear, chooseStartMonth, chooseStartDay);
		}
		// Locale.US keeps the digits ASCII whatever the device language is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		final String from = format.format(start.getTime());
		final String to = format.format(end.getTime());
		startDateTv.setText(from);
		endDateTv.setText(to);
		// lastLoad is only read and written on the UI thread, so a reply is shown only if no newer
		// load started meanwhile; a slow earlier request cannot overwrite a later one.
		final int load = ++lastLoad;
		new Thread() {
			@Override
			public void run() {
				// The request is a one-object JSON array holding the user name and both yyyy-MM-dd
				// dates.
				final String reply = Client.getHistoryData("[{username:\"" + BaseApplication.userData.myName
						+ "\",startDate:\"" + from + "\",endDate:\"" + to + "\"}]");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (load == lastLoad) {
							showHistory(reply);
						}
					}
				});
			}
		}.start();
	}

	/** Puts the days of a getHistoryData reply into both charts; a failed request shows a toast. */
	private void showHistory(String reply) {
		// A null reply is taken as a failed request, and the charts keep their old data.
		if (reply == null) {
			UIUtil.setToast(this, getString(R.string.check_network));
			return;
		}
		JSONArray days;
		try {
			// The reply must be an array whose first object holds "dataList"; any parse failure
			// gives an empty list, which clears both charts.
			days = new JSONArray(reply).getJSONObject(0).getJSONArray("dataList");
		} catch (Exception e) {
			days = new JSONArray();
		}
		// Keeps only the last DAYS entries: with 10 days, first is 3 and indices 3 to 9 are shown;
		// with 4 days, first is 0 and all 4 are shown.
		int first = Math.max(0, days.length() - DAYS);
		nerveRates = new int[days.length() - first];
		heartRates = new int[nerveRates.length];
		dayLabels = new String[nerveRates.length];
		for (int i = 0; i < nerveRates.length; i++) {
			JSONObject day = days.optJSONObject(first + i);
			// pnn50 is a fraction turned into a rounded percent, so 0.237 becomes 24; a missing
			// value shows as 0.
			nerveRates[i] = Math.round((float) day.optDouble("pnn50", 0) * 100);
			heartRates[i] = day.optInt("heart", 0);
			// Drops the "yyyy-" prefix, leaving the "MM-dd" axis label.
			dayLabels[i] = day.optString("date").substring(5);
		}
		heartRateView.SetInfo(heartRates);
		heartRateView.XLabel = dayLabels;
		heartRateView.invalidate();
		// nerveView stays null until the fragment calls showNerve; since showNerve reads the
		// current arrays, either order leaves the nerve chart up to date.
		if (nerveView != null) {
			showNerve(nerveView);
		}
	}

	/** Shows the chosen days' autonomic nerve rates in the nerve page's chart. */
	public void showNerve(HistoryView chart) {
		// Kept so that later loads redraw this chart; postInvalidate can be called from any
		// thread.
		nerveView = chart;
		chart.SetInfo(nerveRates);
		chart.XLabel = dayLabels;
		chart.postInvalidate();
	}

	private void bindView() {
		// findViewById only works after setContentView has installed R.layout.history.
		logoCiv = (CircleImageView) findViewById(R.id.history_prompt_logo_civ);
		logoCiv.setOnClickListener(onClickListener);
		promptTv = (TextView) findViewById(R.id.history_prompt_tv);
		moreTv = (TextView) findViewById(R.id.history_prompt_more_tv);
		knowleageTv = (TextView) findViewById(R.id.history_prompt_knowleage_tv);

		promptRelative = (RelativeLayout) findViewById(R.id.history_prompt_relative);
		pager = (ViewPager) findViewById(R.id.history_viewpager);
		dotGroup = (LinearLayout) findViewById(R.id.history_viewpager_dot_linear);// 底部的小圆点所在的group
		indicator = (TabPageIndicator) findViewById(R.id.history_viewpager_title);// tabs 指示控件
		startDateTv = (TextView) findViewById(R.id.time_from);
		startDateTv.setOnClickListener(onClickListener);
		endDateTv = (TextView) findViewById(R.id.time_end);
		endDateTv.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.history_prompt_logo_civ:
				showOrHide();
				break;
			case R.id.time_from:
				// Tells the shared date listener which of the two date pairs the dialog is for.
				startOrEnd = true;
				Calendar calendar = Calendar.getInstance();
				// The first tap seeds the pair with today; later taps open the dialog at whatever
				// the fields hold.
				if (isFirstPickStartDate) {
					isFirstPickStartDate = false;
					chooseStartYear = calendar.get(Calendar.YEAR);
					chooseStartMonth = calendar.get(Calendar.MONTH);
					chooseStartDay = calendar.get(Calendar.DAY_OF_MONTH);
				}
				new DatePickerDialog(HistoryDataActivity.this,
						new StartDateSetListenerForHistory(HistoryDataActivity.this),
						chooseStartYear, chooseStartMonth, chooseStartDay).show();
				break;
			case R.id.time_end:
				startOrEnd = false;
				Calendar calendar2 = Calendar.getInstance();
				if (isFirstPickEndDate) {
					isFirstPickEndDate = false;
					chooseEndYear = calendar2.get(Calendar.YEAR);
					chooseEndMonth = calendar2.get(Calendar.MONTH);
					chooseEndDay = calendar2.get(Calendar.DAY_OF_MONTH);
				}
				new DatePickerDialog(HistoryDataActivity.this,
						new StartDateSetListenerForHistory(HistoryDataActivity.this),
						chooseEndYear, chooseEndMonth, chooseEndDay).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Toggles the prompt panel between expanded, 260 px tall with the logo raised 200 px, and
	 * collapsed, 60 px tall; layout sizes here are raw pixels.
	 */
	private void showOrHide() {
		if (!isShow) {
			promptTv.setText("我来告诉你");
			moreTv.setVisibility(View.VISIBLE);
			knowleageTv.setVisibility(View.VISIBLE);
			knowleageTv.setText(R.string.breath_context);

			FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(120, 120);
			frlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			frlp.setMargins(10, 0, 0, 200);
			logoCiv.setLayoutParams(frlp);

			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 260);
			lp1.gravity = Gravity.BOTTOM;
			promptRelative.setLayoutParams(lp1);
			isShow = true;

		} else if (isShow) {
			promptTv.setText("不懂就点我");
			moreTv.setVisibility(View.GONE);
			knowleageTv.setVisibility(View.GONE);
			knowleageTv.setText("");

			FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(120, 120);
			frlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			frlp.setMargins(20, 0, 0, 0);
			logoCiv.setLayoutParams(frlp);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60);
			lp.gravity = Gravity.BOTTOM;
			promptRelative.setLayoutParams(lp);
			isShow = false;
		}
	}

	/**
	 * Builds the two pages, HistoryNerveFragment's and the heart-rate chart, and one indicator dot
	 * per page; loadHistory fills the charts.
	 */
	private void init() {
		// 构建列表
		FrameLayout nervePage = new FrameLayout(this);
		// The id lets the fragment transaction find this page as its container.
		nervePage.setId(R.id.history_nerve_page);
		// The fragment needs its container in the window: the pager adds the page on its first layout.
		nervePage.post(new Runnable() {
			@Override
			public void run() {
				// commitAllowingStateLoss does not throw if the activity's state was already saved
				// before the posted runnable runs.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.history_nerve_page, new HistoryNerveFragment()).commitAllowingStateLoss();
			}
		});
		// showHistory fills this chart, so it must exist before any reply arrives.
		heartRateView = new HistoryView(getApplicationContext());
		list.add(nervePage);
		list.add(heartRateView);
		final MyPagerAdapter adapter = new MyPagerAdapter(list, this);
		// One dot per page, with the first shown as selected to match setCurrentItem(0).
		imageViews = new ImageView[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(20, 20);// 小圆点大小
			mParams.setMargins(10, 0, 10, 0);// 设置小圆点左右之间的间隔
			imageView.setLayoutParams(mParams);
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.more_on);// 默认第一个被选中
			} else {
				imageViews[i].setBackgroundResource(R.drawable.more_off);// 其他未选中
			}
			dotGroup.addView(imageViews[i]);
			// 连接adapter
			pager.setAdapter(adapter);// 设置viewpager的adapter
			pager.setCurrentItem(0);// 显示第一页
			indicator.setViewPager(pager);// 绑定到indicator上面
			indicator.setImageViews(imageViews);
		}
	}

	@Override
	protected void onDestroy() {
		// No cleanup happens here, so a loadHistory thread still in flight may post its reply
		// after the activity is destroyed.
		super.onDestroy();
	}

}
