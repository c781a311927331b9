/*
 * Activity that shows a web page from the address in the intent's extras, titled from another
 * extra when given. A bar of back, forward and reload controls is shown only when the control
 * extra is true. The back key and the back control go back through the page history first, and the
 * WebView is destroyed with the activity.
 */
package com.symerex.client.connect.mobile.webview;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;

/**
 * Shows a web page inside the app: the address comes in the webViewUrl extra, the title in
 * webViewTitleText. With webViewControlVisibility the page has back, forward and reload
 * controls. Back goes back in the page history first.
 */
public class WebViewActivity extends BaseMobileActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String EXTRA_URL = "webViewUrl";
    public static final String EXTRA_TITLE = "webViewTitleText";
    public static final String EXTRA_CONTROL_VISIBLE = "webViewControlVisibility";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initActionBar();

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ActionBar actionBar = getSupportActionBar();
        // Without a title extra the action bar keeps the title set by initActionBar.
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is turned on for every loaded page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps clicked links loading inside this WebView instead of
        // opening another app.
        mWebView.setWebViewClient(new WebViewClient());

        View controls = findViewById(R.id.webview_controls);
        boolean showControls = getIntent().getBooleanExtra(EXTRA_CONTROL_VISIBLE, false);
        // The extra defaults to false, so the controls are hidden unless the caller asks for them.
        controls.setVisibility(showControls ? View.VISIBLE : View.GONE);
        findViewById(R.id.webview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        findViewById(R.id.webview_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        findViewById(R.id.webview_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL extra nothing is loaded and the view stays blank.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press after onDestroy has cleared the field; then the
        // activity's normal back runs.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // destroy frees the WebView's resources; the field is cleared so later calls see null
            // instead of a destroyed view.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "Web View";
    }

    @Override
    protected void refreshUI(String action) {
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener();
    }
}
