/*
 * Puts the about-us title and ActivitySettings.ABOUT_US_URL into its own intent, then lets
 * ActivityWebView show that page.
 */
package org.melneren.dahongren.activities;

import android.os.Bundle;

import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;

/**
 * Shows the about-us page at ActivitySettings.ABOUT_US_URL.
 */
@UIInject(layout = R.layout.activity_web_view)
public class ActivityAboutUs extends ActivityWebView {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras have to be in place before super.onCreate, which reads them.
        getIntent().putExtra("title", getString(R.string.about_us))
                .putExtra("url", ActivitySettings.ABOUT_US_URL);
        super.onCreate(savedInstanceState);
    }
}
