/*
 * Shows a full-screen web view with JavaScript on, passes it to MafApplication.attach, then loads
 * the URL saved by saveAndroidToken or else the start URL. The lifecycle callbacks keep app.paused
 * current for isPaused.
 */
package net.norvenix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity
{
    private MafApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MafApplication) getApplication();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MafWebViewClient(app));
        setContentView(webView);

        // attach runs before loadUrl so that app.webView and the helpers exist when the first page
        // callbacks arrive.
        app.attach(this, webView);
        webView.loadUrl(getSharedPreferences("maf", MODE_PRIVATE).getString("url", getString(R.string.start_url)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        app.paused = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        app.paused = true;
    }
}
