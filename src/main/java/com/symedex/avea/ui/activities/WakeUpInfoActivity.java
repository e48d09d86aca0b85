/*
 * Shows the wake-up instructions page from the app's assets in a web view, choosing a version in
 * the device language when one is bundled. onCreate sets the layout, binds the views, sets up the
 * toolbar and, when it is ready, the navigation drawer, then shows the overlay and loads the page.
 */
package com.symedex.avea.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewFragment;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.elgato.avea.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class WakeUpInfoActivity extends BaseLampActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.wake_up_info_web_view_fragment_overlay)
    View overlay;

    /**
     * Starts from the default page and switches to the language-specific one only when the
     * WakeUpInfo asset folder lists it: with language "de", WakeUpInstructions-de.html is used if
     * present. An IOException from listing keeps the default.
     */
    private String buildInstructionsUrl() {
        String url = "file:///android_asset/WakeUpInfo/WakeUpInstructions.html";
        try {
            String language = Locale.getDefault().getLanguage();
            if (Arrays.asList(getResources().getAssets().list("WakeUpInfo")).contains("WakeUpInstructions-" + language + ".html"))
                url = "file:///android_asset/WakeUpInfo/WakeUpInstructions-" + language + ".html";
        } catch (IOException e) {
            e.printStackTrace();
        }

        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up_info);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getTitle().toString().toUpperCase());
        toolbar.setNavigationOnClickListener(new WakeUpInfoBackListener(this));

        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null && navigationDrawerFragment.isReady() && !navigationDrawerFragment.isEditing()) {
            navigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    null);
            applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
        }

        // The overlay is made visible before the page loads, and the web view client is given the
        // activity.
        overlay.setVisibility(View.VISIBLE);
        WebViewFragment webViewFragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.wake_up_info_web_view_fragment);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources whenever present, even if they have
        // expired.
        webViewFragment.getWebView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webViewFragment.getWebView().setWebViewClient(new WakeUpInfoWebViewClient(this));
        webViewFragment.getWebView().loadUrl(buildInstructionsUrl());
        // Opaque dark grey behind the page.
        webViewFragment.getWebView().setBackgroundColor(Color.argb(255, 51, 51, 51));
    }
}
