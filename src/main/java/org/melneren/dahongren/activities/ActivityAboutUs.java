package org.melneren.dahongren.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ActivityTitle;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;

/**
 * Shows the about-us page at ActivitySettings.ABOUT_US_URL.
 */
@UIInject(layout = R.layout.activity_about_us)
public class ActivityAboutUs extends FragmentActivityBase {
    @ViewInject(R.id.activity_title)
    ActivityTitle title;
    @ViewInject(R.id.webview)
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setTitle(R.string.about_us);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(ActivitySettings.ABOUT_US_URL);
    }
}
