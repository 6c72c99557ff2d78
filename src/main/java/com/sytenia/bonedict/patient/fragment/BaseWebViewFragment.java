/*
 * Builds a fragment through newInstance, which stores the URL in the arguments bundle; the page is
 * loaded each time the view is created. Keeping the URL in the arguments lets a re-created
 * fragment reload the same page.
 */
package com.sytenia.bonedict.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytenia.bonedict.patient.R;

/**
 * Shows one web page; links open inside the same WebView.
 */
public class BaseWebViewFragment extends Fragment {
    private static final String ARG_URL = "arg_url";
    private WebView mWebView;

    public static BaseWebViewFragment newInstance(String url) {
        BaseWebViewFragment fragment = new BaseWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_webview_layout, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
        // JavaScript is turned on for every page loaded in this view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each link inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // getArguments is null for a fragment made with the plain constructor, so newInstance must
        // be used.
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return rootView;
    }
}
