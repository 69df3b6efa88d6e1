/*
 * A WebView subclass whose single constructor passes the context straight to WebView and adds no
 * behaviour.
 */
package com.qihoo.gamecenter.sdk.common.web.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's WebView.
 */
public class WebViewEx extends WebView {
    public WebViewEx(Context context) {
        super(context);
    }
}
