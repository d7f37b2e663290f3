/*
 * Hosts the help and feedback web page in a JavaScript-enabled WebView and lets the toolbar and
 * back key walk back through its history before closing. The toolbar title follows the page: the
 * start URL shows the help title and any other page shows the feedback title.
 */
package com.calmeto.main.my;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calmeto.main.start.MusicFloatActivity;

import com.tx.webkit.WebView;
import com.tx.webkit.WebViewClient;

import free.speedvpn.video.downloader.R;

public class HelpFeedbackActivity extends MusicFloatActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private WebView webView;

	private static String URL = "http://feedback.example/feedback.html#/";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		toolbar = findViewById(R.id.help_feedback_toolbar);
		initWebView();
		toolbar.setNavigationOnClickListener(this);
	}

	private void initWebView() {
		webView = findViewById(R.id.help_feedback_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Checked after each page finishes, so going back to the start page restores the
				// help title.
				if (URL.equals(url)){
					toolbar.setTitle(R.string.my_help_title);
				}
				else{
					toolbar.setTitle(R.string.feedback);
				}
			}
		});
		webView.loadUrl(URL);
	}

	@Override
	public void onClick(View v) {
		// Toolbar navigation steps back in web history and closes the screen only when there is
		// nothing left to go back to; onKeyDown does the same for the back key.
		if (webView.canGoBack()) {
			webView.goBack();
		}else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			//后退
			webView.goBack();
			return true;

		}


		return super.onKeyDown(keyCode, event);
	}

}
