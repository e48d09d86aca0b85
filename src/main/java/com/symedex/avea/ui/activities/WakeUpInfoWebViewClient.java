/*
 * Hides the activity's overlay once the WebView reports that a page has finished loading. The base
 * implementation runs first, and then the overlay is set to GONE.
 */
package com.symedex.avea.ui.activities;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WakeUpInfoWebViewClient extends WebViewClient {
    final WakeUpInfoActivity activity;

    WakeUpInfoWebViewClient(WakeUpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.overlay.setVisibility(View.GONE);
    }

}
