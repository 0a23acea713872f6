/*
 * Shows the intent's "url" page when it is present, or else loads the "data" HTML with no base
 * URL, under the "title" extra. Subclasses such as ActivityAboutUs fill these extras before
 * calling onCreate.
 */
package org.melneren.dahongren.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ActivityTitle;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;

/**
 * Shows the page at the extra "url", or else the HTML in the extra "data", under the extra
 * "title".
 */
@UIInject(layout = R.layout.activity_web_view)
public class ActivityWebView extends FragmentActivityBase {
	@ViewInject(R.id.activity_title)
	ActivityTitle title;
	@ViewInject(R.id.webview)
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle(getIntent().getStringExtra("title"));
		// Links open here rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webview.loadUrl(url);
		} else {
			webview.loadDataWithBaseURL(null, getIntent().getStringExtra("data"),
					"text/html", "UTF-8", null);
		}
	}
}
