/*
 * Shows a web page or an HTML string in a plugin activity, under a header holding a close icon and
 * a title. run stores the host and intent, reads the theme, sets orientation and installs the
 * control; onCreateControl builds the view tree and then loads content. The content frame stacks
 * the web view, a hidden error view and a progress overlay. The web view client shows progress
 * while a page loads and swaps in the error view on failure, whose retry link reloads the stored
 * URL. Back walks web history until none is left and then closes the layer; destroy detaches and
 * destroys the web view.
 */
package com.qihoo.gamecenter.sdk.login.plugin.layers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityHost;
import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.common.PluginLayers;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.view.ProgressView;
import com.qihoo.gamecenter.sdk.common.web.view.WebViewEx;
import com.qihoo.gamecenter.sdk.login.plugin.BaseControl;
import com.qihoo.gamecenter.sdk.social.plugin.ErrorMessages;
import com.qihoo.gamecenter.sdk.login.plugin.utils.CookieSyncer;
import com.qihoo.gamecenter.sdk.login.plugin.utils.IntentUtil;
import com.qihoo.gamecenter.sdk.login.plugin.utils.PluginLog;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.login.plugin.utils.TextSizes;
import com.qihoo.gamecenter.sdk.login.plugin.theme.ThemeManager;

@SuppressLint("NewApi")
public class WebViewLayer implements PluginLayers.PluginLayer {
    private Activity activity;
    /**
     * Set only when a URL is loaded. It stays null when the intent supplies HTML data, so retry
     * then loads nothing.
     */
    private String currentUrl = null;
    private LinearLayout errorView;
    private Intent intent;
    private ProgressView progressView;
    private LinearLayout rootView;
    private TextView retryView;
    private ThemeManager theme;
    private String title;
    private TextView titleView;
    private WebViewEx webView;

    private class WebViewControl extends BaseControl {
        public WebViewControl(ActivityHost host) {
            super(host);
        }

        @Override
        public void onBackPressedControl() {
            // With no web view or no history to go back to, back closes the layer and sends null
            // to the host.
            if (WebViewLayer.this.webView == null || !WebViewLayer.this.webView.canGoBack()) {
                WebViewLayer.this.closeLayer();
            } else {
                WebViewLayer.this.webView.goBack();
            }
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            WebViewLayer.this.buildLayout();
            // Content loads only after buildLayout has created the web view, title view and
            // progress view that loadContent uses.
            WebViewLayer.this.loadContent();
        }

        @Override
        public void onDestroyControl() {
            super.onDestroyControl();
            // The web view is removed from its parent and its children are cleared before destroy,
            // so nothing still in the view tree holds it.
            if (WebViewLayer.this.webView != null) {
                if (WebViewLayer.this.webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) WebViewLayer.this.webView.getParent()).removeView(WebViewLayer.this.webView);
                }
                WebViewLayer.this.webView.removeAllViews();
                WebViewLayer.this.webView.destroy();
            }
        }
    }

    @Override
    public void run(ActivityHost host, Intent intent) {
        this.activity = (Activity) host;
        this.intent = intent;
        this.title = IntentUtil.extractTitle(this.intent);
        // The theme is kept for buildLayout, which styles the header background and close icon
        // with it.
        this.theme = ThemeManager.forActivity(this.activity);
        // getExtras() must be non-null here. The orientation flag defaults to true when absent.
        RequestUtils.setScreenOrientation(this.intent.getExtras().getBoolean("screen_orientation", true), this.activity);
        try {
            ((ControllableActivity) this.activity).setActivityControl(new WebViewControl((ActivityHost) this.activity));
        } catch (Exception e) {
            PluginLog.error("WebViewLayer", "set control in run error!", e);
        }
    }

    private void buildLayout() {
        this.rootView = new LinearLayout(this.activity);
        this.rootView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout layout_header = new RelativeLayout(this.activity);
        this.theme.applyBackground(layout_header, -1073741767);
        // The header spans the full width at 39 dp high; the content frame below takes the
        // remaining height.
        this.rootView.addView(layout_header, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this.activity, 39.0f));
        // side is the 4 dp padding round the close icon, and margin is its 12 dp left inset.
        int side = DensityUtil.dipToPx(this.activity, 4.0f);
        int margin = DensityUtil.dipToPx(this.activity, 12.0f);
        // The close icon's touch area is 20 by 28 dp, padding included.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(this.activity, 20.0f), DensityUtil.dipToPx(this.activity, 28.0f));
        lp.leftMargin = margin;
        // Centres the close icon vertically in the header.
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ImageView iconClose = new ImageView(this.activity);
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewLayer.this.closeLayer();
            }
        });
        this.theme.applyIcon(iconClose, 1073741882, 1073741883, 0);
        iconClose.setPadding(side, side, side, side);
        layout_header.addView(iconClose, lp);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the title in the header.
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.titleView = new TextView(this.activity);
        this.titleView.setTextColor(Color.rgb(102, 102, 102));
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSizes.TITLE);
        layout_header.addView(this.titleView, titleParam);
        FrameLayout layout_content = new FrameLayout(this.activity);
        this.webView = new WebViewEx(this.activity);
        this.webView.getSettings().setPluginsEnabled(false);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.setVerticalScrollBarEnabled(false);
        // JavaScript, DOM storage and script-opened windows are all allowed for the loaded pages.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // removeJavascriptInterface exists from API 11 onward, so the named interface is removed
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        // Consuming every long press stops the web view's default long-press handling, such as
        // text selection.
        this.webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        FrameLayout.LayoutParams webParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout_content.addView(this.webView, webParam);
        // The error view sits above the web view in the frame but starts hidden.
        layout_content.addView(createErrorView(this.activity));
        // Zero height with weight 1 makes the content frame fill whatever height is left under the
        // header.
        LinearLayout.LayoutParams param_web = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        param_web.weight = 1.0f;
        this.rootView.addView(layout_content, param_web);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs with the weixin: prefix are never loaded in the web view. They open an
                // external VIEW intent when the checked package is installed, or show a toast
                // otherwise. Other URLs return the base class result.
                boolean result = true;
                if (url.startsWith("weixin:")) {
                    if (!WebViewLayer.this.isPackageInstalled(WebViewLayer.this.activity, "com.tencent.mm")) {
                        ToastUtil.show(WebViewLayer.this.activity, "您需要先安装微信", 80);
                    } else {
                        WebViewLayer.this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    }
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, loading stops, the overlay hides and the error view replaces
                // the web view until retry is tapped.
                view.stopLoading();
                WebViewLayer.this.progressView.hide();
                WebViewLayer.this.showErrorView();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The overlay appears for every page start, including redirects and history
                // navigation, and hides again on finish or error.
                WebViewLayer.this.progressView.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewLayer.this.progressView.hide();
                super.onPageFinished(view, url);
            }
        });
        createProgressView(this.activity);
        // Added last so the progress overlay draws above both the web view and the error view.
        layout_content.addView(this.progressView);
        this.activity.setContentView(rootView);
    }

    private void closeLayer() {
        ((ControllableActivity) this.activity).execCallback(null);
        this.activity.finish();
    }

    private void createProgressView(Context context) {
        this.progressView = new ProgressView(context);
        // Alpha 80 of 255 gives a semi-transparent dark backdrop over the content.
        this.progressView.setBackgroundColor(Color.argb(80, 40, 40, 40));
        this.progressView.setViewTips(ErrorMessages.getMessage(ErrorMessages.MessageKey.loading_tip));
        // Visible from creation, so the overlay covers the frame until the first page finishes or
        // fails.
        this.progressView.show();
    }

    private View createErrorView(Context context) {
        this.errorView = new LinearLayout(context);
        FrameLayout.LayoutParams errorParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.errorView.setLayoutParams(errorParam);
        this.errorView.setOrientation(LinearLayout.VERTICAL);
        this.errorView.setGravity(Gravity.CENTER);
        this.errorView.setBackgroundColor(Color.parseColor("#e0e0e0"));
        TextView errText = new TextView(context);
        LinearLayout.LayoutParams errTextParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errText.setLayoutParams(errTextParam);
        errText.setTextColor(Color.BLACK);
        errText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSizes.MESSAGE);
        errText.setText("网络异常，等会儿再试吧");
        this.errorView.addView(errText);
        this.retryView = new TextView(context);
        LinearLayout.LayoutParams errRetryParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errRetryParam.topMargin = DensityUtil.dipToPx(context, 10.0f);
        this.retryView.setLayoutParams(errRetryParam);
        this.retryView.setTextColor(Color.BLACK);
        this.retryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSizes.LINK);
        this.retryView.setText(Html.fromHtml("<u>点击此处刷新</u>"));
        this.retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload runs before the error view hides. With no stored URL nothing reloads, and
                // the web view simply reappears.
                WebViewLayer.this.reloadPage();
                WebViewLayer.this.hideErrorView();
            }
        });
        this.errorView.addView(this.retryView);
        // Starts hidden; only showErrorView makes it visible.
        this.errorView.setVisibility(View.GONE);
        return this.errorView;
    }

    private void showErrorView() {
        this.webView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        this.errorView.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
    }

    private void loadContent() {
        String extraTitle = this.intent.getStringExtra("WEBVIEW_LAYER_EXTRA_TITLE");
        String url = this.intent.getStringExtra("WEBVIEW_LAYER_EXTRA_URL");
        // The flag defaults to true. In that case the URL extra is treated as HTML markup and
        // loaded with no base URL, and currentUrl stays unset.
        boolean loadUrlData = this.intent.getBooleanExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", true);
        this.titleView.setText(extraTitle);
        if (loadUrlData) {
            this.webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
            return;
        }
        // currentUrl is stored before the cookie sync, so the sync callback and any later retry
        // load the same address.
        this.currentUrl = url;
        // The page loads only once the sync callback fires, whether or not the sync succeeded.
        CookieSyncer.sync(this.webView, url, new CookieSyncer.SyncCallback() {
            @Override
            public void onSynced(boolean isSucc) {
                PluginLog.info("WebViewLayer", "logincookie synced: ", isSucc);
                WebViewLayer.this.webView.loadUrl(WebViewLayer.this.currentUrl);
            }
        });
    }

    private void reloadPage() {
        // An empty or null currentUrl means nothing was loaded by URL, so retry does nothing.
        if (!TextUtils.isEmpty(this.currentUrl)) {
            this.webView.loadUrl(this.currentUrl);
        }
    }

    private boolean isPackageInstalled(Context context, String packagename) {
        try {
            // Looks up package info by name. A NameNotFoundException means the package is not
            // installed, so false is returned.
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
