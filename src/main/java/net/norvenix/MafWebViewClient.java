/*
 * Hooks a WebView's page lifecycle and resource requests into the app object. Each page start
 * shows loading, stops all sounds, resets zoom and may switch off caching. It then attaches a
 * JavaScript bridge named "mobile", but only for pages under the configured start URL. Bridge
 * calls from the page go to the sound, billing, notification, version-check and reload methods on
 * app. When a page finishes, the bridge is attached again, page scripts run and the cache mode may
 * be restored. Requests for mp3 and js files on "mafia" URLs can be answered from the expansion
 * file or a fetched mobile soundmanager build.
 */
package net.norvenix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MafWebViewClient extends WebViewClient
{
    private Object webInterface;
    private MafApplication app;

    public MafWebViewClient(MafApplication app)
    {
        super();
        this.app = app;

        webInterface = new Object() {
            @JavascriptInterface
            public void playAndroidAppSound(String name, int volume, String url, int loopsCount) {
                // The first character of the page-supplied url is dropped, e.g. "/snd/a.mp3"
                // becomes "snd/a.mp3" before reaching mafSound.
                playSound(name, volume, url.substring(1), loopsCount);
            }

            @JavascriptInterface
            public void stopAndroidAppSound(String name) {
                stopSound(name);
            }

            @JavascriptInterface
            public void setAndroidAppSoundVolume(String name, int volume) {
                setMusicVolume(name, volume);
            }

            @JavascriptInterface
            public void  buyItemFromMarket(String itemId, int price, String typeCurrency, int ml_user_id)
            {
                Log.e("Mafia","---Buy item: "+itemId + ", " +price + ", "+ typeCurrency + ", " +ml_user_id);
                buyItem(itemId, price, typeCurrency, ml_user_id);
            }

            @JavascriptInterface
            public void  pushAndroidNotification(int id, String tickerText, String title, int rep)
            {
                pushNotification(id, tickerText, title, rep);
            }

            @JavascriptInterface
            public void  checkCurrentAppVersion(String newVersion)
            {
                checkCurrentVersion(newVersion);
            }

            @JavascriptInterface
            public void refreshWebPage() {
                refreshAppWebPage();
            }
        };
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        app.showLoading(true,true);

        app.mafSound.stopAllSounds();
        app.setDefaultZoom();

        // Caching is bypassed for WELCOME URLs when the expansion file is not in use. It is set
        // back to LOAD_DEFAULT only when a non-WELCOME page finishes, so it stays off across
        // consecutive WELCOME pages.
        if(url.indexOf("WELCOME")>-1 && !app.allowWebViewUseExpansionFile) {
            view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // The bridge is attached here so scripts running during the load can reach it, and again
        // in onPageFinished.
        addJavascriptInterfaces(view, url);
    }

    public void onPageFinished(WebView view, String url)
    {
        app.showLoading(false, true);

        addJavascriptInterfaces(view, url);
        onAfterPageLoad(view, url);
        app.setDefaultZoom();

        if(url.indexOf("WELCOME")==-1 && !app.allowWebViewUseExpansionFile) {
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }


    public void addJavascriptInterfaces(WebView view, String url)
    {
        // Removing the bridge first means a page outside start_url has no "mobile" object, even if
        // an earlier page had one.
        view.removeJavascriptInterface("mobile");
        if (url.startsWith(app.getString(R.string.start_url)))
        {
            view.addJavascriptInterface(webInterface, "mobile");
        }
    }

    /**
     * Runs only for start_url pages and sends three scripts through app.callJS. The version script
     * calls back into checkCurrentAppVersion through the bridge, so the bridge must already be
     * attached, as onPageFinished ensures.
     */
    public void onAfterPageLoad(WebView view, String url) {

        // Check current version script
        if (url.startsWith(app.getString(R.string.start_url)))
        {
            // Reads the value of the mobileVersion element and passes it back. It does nothing
            // when the element or the mobile bridge is absent.
            String appVersionScript =
                    "var vr = document.getElementById('mobileVersion');" +
                    " if (typeof vr != 'undefined' && vr != null && typeof mobile != 'undefined') {" +
                    " mobile.checkCurrentAppVersion(vr.value);" +
                    " }";

            String reloadButtonScript =
                    "if (typeof addReloadButton == 'function'){" +
                    "addReloadButton();" +
                    "}";

            // Defines the page global android_prices by parsing the text of pricesList.toString()
            // as JSON inside a single-quoted literal.
            String pricesHeadScript =
                    "android_prices = JSON.parse('" + app.pricesList.toString() + "');";

            app.callJS(appVersionScript);
            app.callJS(reloadButtonScript);
            app.callJS(pricesHeadScript);

            // Checks the view's current URL rather than the url argument before calling
            // saveAndroidToken.
            if (view.getUrl().contains("android"))
            {
                app.saveAndroidToken();
            }
        }
    }

    public void checkCurrentVersion(String newVersion) {
        app.checkCurrentVersion(newVersion);
    }

    public void playSound(String name, int volume, String url, int loopsCount) {
        app.mafSound.play(name, volume, url, loopsCount);
    }

    public void stopSound(String name) {
        app.mafSound.stop(name);
    }

    public void setMusicVolume(String name, int volume) {
        app.mafSound.setMusicVolume(name, volume);
    }

    public void buyItem(String itemId, int price, String typeCurrency, int ml_user_id) {
        app.mafBilling.buyItem(itemId, price, typeCurrency, ml_user_id);
    }

    public void   pushNotification(int id, String tickerText, String title, int rep)
    {
        // A notification is added only while app reports itself paused; calls made while it is in
        // the foreground are dropped.
        if (app.isPaused())
        {
            MafNotifications.addNotification( app.activity, id, tickerText, title, rep);
        }
    }

    public void refreshAppWebPage() {
        app.tryWebViewReload();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d("Mafia", "Url loading: " + url);
        // URLs containing this fragment are handed to another app through ACTION_VIEW, and
        // returning true keeps the WebView from loading them. All other URLs load in the WebView.
        if (url.contains("topic-25892529_29438053"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            app.activity.startActivity(intent);
            return true;
        }
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        Log.v("url", url);
        if (url.contains("//rc"))
        {
            // TODO: заглушка для стилей
        }
        else if (url.contains("//rpx"))
        {
            // TODO: заглушка для пикч
        }

        // Returning null lets the WebView fetch the resource itself, which happens for any URL
        // without "mafia".
        if (!url.contains("mafia")) return null;

        if (url.contains(".mp3")) {
            // The query string is cut off, e.g. "…/a.mp3?v=3" becomes "…/a.mp3", so the path
            // matches the stored name. A js URL followed by a query fails endsWith and is not
            // intercepted.
            url = url.split("\\?")[0];
            return loadFromAssets(url, "audio/mpeg", "");
        }
        else if (url.endsWith(".js"))
        {
            return loadFromAssets(url, "text/javascript", "");
        }

        return null;
    }

    private WebResourceResponse loadFromAssets(String url, String mime_type, String encoding)
    {
        String path = Uri.parse(url).getPath().substring(1);
        InputStream is;

        try {
            // soundmanager.js requests are rewritten to the mob/ variant and fetched over the
            // network whether or not the expansion file is enabled. The second check stops an
            // already rewritten URL from being rewritten again.
            if (url.contains("soundmanager.js") && !url.contains("mob/soundmanager.js")) // use the mobile build of soundmanager
            {
                url = url.replace("soundmanager.js", "mob/soundmanager.js");
                is = new URL(url).openStream();
            }
            else if (app.allowWebViewUseExpansionFile && app.expansionFile != null) {
                is = app.expansionFile.getInputStream(path);
            }
            else return null;

            // A null stream from the expansion file falls through to return null, so the WebView
            // loads the resource normally.
            if (is != null) {
                return new WebResourceResponse(mime_type, encoding, is);
            }
        }
        catch (IOException e)
        {
            // On an I/O failure the error is only logged, and null sends the request back to the
            // WebView's own loading.
            Log.d("Mafia", "err: " + e.toString());
        }

        return null;
    }
}
