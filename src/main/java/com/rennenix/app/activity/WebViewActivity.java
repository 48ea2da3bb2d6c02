/*
 * Loads the url from the launching intent's "deep_link_url" extra into a WebView, and creates its
 * presenter lazily the first time the base activity asks for it.
 */
package com.rennenix.app.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.rennenix.app.R;
import com.rennenix.app.presenter.WebViewPresenter;

/**
 * Shows the game link that opened the app ("deep_link_url").
 */
public class WebViewActivity extends PresenterActivity<WebViewPresenter> {

    private WebViewPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // The extra is read on each creation, so a recreated activity loads the url again from its
        // intent.
        webView.loadUrl(getIntent().getStringExtra("deep_link_url"));
    }

    @NonNull
    @Override
    public WebViewPresenter getPresenter() {
        // Built on the first call and reused afterwards, so every call returns the same presenter.
        if (mPresenter == null) {
            mPresenter = WebViewPresenter.newInstance(this);
        }
        return mPresenter;
    }
}
