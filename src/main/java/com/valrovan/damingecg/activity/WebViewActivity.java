/*
 * Loads the URL from the intent's "URL" extra into a WebView and shows a percent progress label
 * while the page loads. Main-frame load errors are relayed through handler to loadFailed on the UI
 * thread, which shows a toast and hides the WebView. onDestroy tears down the WebView and clears
 * any pending handler messages.
 */
package com.valrovan.damingecg.activity;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.UIUtil;

public class WebViewActivity extends BaseActivity {
	/**
	 * Message code passed from the WebViewClient error callback to handler.
	 */
	private final int UPDATE_LOAD_FAILED = 1;
	private WebView webView;
	private TextView progressTv;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_LOAD_FAILED:
				loadFailed();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);
		bindView();
		// A missing extra yields null here, and that null is passed straight to webView.loadUrl.
		loadUrl(getIntent().getStringExtra("URL"));
	}

	private void bindView() {
		webView = (WebView) findViewById(R.id.webview_wv);
		progressTv = (TextView) findViewById(R.id.webview_progress);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void loadUrl(String url) {
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// Build.VERSION.SDK is the API level as a string. Below 21, the WebView is switched to
		// software rendering.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At 100 the label is hidden; any other value shows the loading text followed by
				// the number, such as "42%".
				if (progress == 100) {
					progressTv.setVisibility(View.GONE);
				} else {
					progressTv.setVisibility(View.VISIBLE);
					progressTv
							.setText(BaseApplication.resource
									.getString(R.string.loading_web)
									+ progress + "%");
				}
			}
		});
		// SSL errors are refused and a page that fails to load shows the load-failed toast.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    // Refuse pages whose certificate cannot be verified
			    handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors on subresources, such as a failed image, are ignored; only a failure of
				// the main page triggers loadFailed.
				if (request.isForMainFrame()) {
					WebViewActivity.this.handler.sendEmptyMessage(UPDATE_LOAD_FAILED);
				}
			}
		});
		webView.loadUrl(url);
	}

	private void loadFailed() {
		UIUtil.setToast(this,
				BaseApplication.resource.getString(R.string.load_fail));
		webView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(false);
			webView.stopLoading();
			webView.clearCache(false);
			webView.clearHistory();
			webView.onPause();
			webView = null;
		}
		// Clearing queued messages after webView is set to null keeps a late loadFailed from
		// running against it.
		handler.removeCallbacksAndMessages(null);
	}
}
