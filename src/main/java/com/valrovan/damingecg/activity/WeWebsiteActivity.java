/*
 * Shows a fixed web page full screen in a WebView with default resource configuration. Pressing
 * back returns to MentalStressActivity.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valrovan.damingecg.R;

public class WeWebsiteActivity extends Activity {
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, because requestWindowFeature must be
		// called before content is set.
		setFullScrean();
		super.onCreate(savedInstanceState);
		// 恢复Configuration到默认配置
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		// Applied before setContentView so the layout inflates with default values, such as the
		// default font scale.
		super.getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());  
		setContentView(R.layout.activity_wewebsite);
		webView = (WebView) findViewById(R.id.we_webview);
		webView.loadUrl("http://wsq.qq.com/reflow/263452524-312-0?_wv=1&source=");
		
		// These settings are applied after loading has already begun; they fit the page into a
		// single column at screen width.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);  
	}
	
	public void setFullScrean() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// Back starts MentalStressActivity and finishes this screen, then still passes the
			// event to super.
			startActivity(new Intent(WeWebsiteActivity.this,MentalStressActivity.class));
			WeWebsiteActivity.this.finish();
		}
		return super.onKeyDown(keycode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
