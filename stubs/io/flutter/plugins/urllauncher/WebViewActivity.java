// Stand-in for the URL-launcher plugin's in-app web view screen, outside code not served by Maven Central.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page named by the "url" extra in a web view, with JavaScript and DOM storage set from
 * the "enableJavaScript" / "enableDomStorage" extras and the request headers taken from the
 * "com.android.browser.headers" bundle.
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra("enableDomStorage", false));
        // Links followed on the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = intent.getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url, headers(intent.getBundleExtra("com.android.browser.headers")));
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private static Map<String, String> headers(Bundle bundle) {
        Map<String, String> headers = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (value != null) {
                    headers.put(key, value);
                }
            }
        }
        return headers;
    }
}
