/*
 * Shows a web page in an in-app WebView. launch starts the activity with the URL as an extra. Once
 * the injector has bound the WebView, init reads that extra, and initWebView installs a client,
 * turns on JavaScript, turns off password saving and loads the page. The client keeps mCurrentUrl
 * in step with navigation, and when a page finishes it copies the page title into the activity
 * title.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.BaseActivity;

/**
 * 浏览器界面
 */
@InjectLayer(R.layout.activity_common_webview_layout)
public class CommonWebviewActivity extends BaseActivity {
    private static final String URL_KEY = "url_key";
    private String mCurrentUrl, mCurrentTitle;

    /**
     * 跳转方法
     * @param context
     * @param url
     */
    public static void launch(Context context, String url) {
        // An explicit intent targets this class, and the URL travels under URL_KEY, which init
        // reads back.
        Intent intent = new Intent();
        intent.setClass(context, CommonWebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    @InjectView(R.id.webview)
    private WebView mWebView;

    // The injector binds mWebView only after onCreate, so the page is set up in @InjectInit.
    @InjectInit
    private void init() {
        initWebView(getIntent().getStringExtra(URL_KEY), null);
    }

    private void initWebView(String url, final Bundle savedInstanceState) {
        mWebView.setWebViewClient(new WebViewClient() {
            // Runs for each finished load, so the activity title follows every page the WebView
            // finishes.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mCurrentUrl = url;
                if (mWebView != null)
                    mCurrentTitle = mWebView.getTitle();
                setTitle(mCurrentTitle);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning the base result, which is false, lets the WebView load the link itself
            // rather than handing it to another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mCurrentUrl = url;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        enableJS();
        if (mWebView != null) mWebView.getSettings().setSavePassword(false);
        loadUrl(url, savedInstanceState);
    }

    /**
     * 允许JS
     */
    private void enableJS() {
        if (mWebView != null) mWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * 加载网址
     */
    public void loadUrl(String url, final Bundle savedInstanceState) {
        if (mWebView != null) mWebView.loadUrl(url);
    }
}
