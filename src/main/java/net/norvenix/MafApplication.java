/*
 * Holds the state that the single activity, its web view and the sound, billing and expansion-zip
 * helpers share. MainActivity calls attach once its web view exists, and attach builds MafSound
 * and MafBilling and opens the expansion file. The other methods use the activity and web view
 * stored by attach, so they must not run before it. Work that touches views from another thread is
 * posted with runOnUiThread.
 */
package net.norvenix;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import org.json.JSONObject;

import java.io.File;

public class MafApplication extends Application
{
    public MainActivity activity;
    public WebView webView;
    public MafSound mafSound;
    public MafBilling mafBilling;
    public JSONObject pricesList;
    /**
     * Null unless attach found the OBB file; allowWebViewUseExpansionFile is set to true only
     * together with it.
     */
    public ZipResourceFile expansionFile;
    public boolean allowWebViewUseExpansionFile;
    boolean paused;
    private String versionName;
    private ProgressDialog loading;

    public void attach(MainActivity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
        mafSound = new MafSound(getString(R.string.site_url));
        mafBilling = new MafBilling(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            // The name follows main.<versionCode>.<package>.obb in the OBB folder, so version code
            // 1 gives main.1.net.norvenix.obb.
            File obb = new File(getObbDir(), "main." + info.versionCode + "." + getPackageName() + ".obb");
            if (obb.exists()) {
                expansionFile = new ZipResourceFile(obb.getPath());
                allowWebViewUseExpansionFile = true;
            }
        }
        catch (Exception e) {
            // A missing package or an unreadable zip is only logged, which leaves expansionFile
            // null and the flag false.
            Log.d("Mafia", "err: " + e.toString());
        }
    }

    public void showLoading(boolean show, boolean cancelable)
    {
        // The null checks keep at most one dialog: a second show call is ignored, and hiding when
        // no dialog is shown does nothing.
        if (show && loading == null) {
            loading = ProgressDialog.show(activity, null, getString(R.string.loading), true, cancelable);
        }
        else if (!show && loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public void setDefaultZoom()
    {
        // A scale of 0 hands zoom back to the web view's default.
        webView.setInitialScale(0);
    }

    public void callJS(String script)
    {
        webView.evaluateJavascript(script, null);
    }

    public void saveAndroidToken()
    {
        // Saves the current page URL under "url" in the "maf" preferences; MainActivity opens it
        // instead of the start URL on the next launch.
        getSharedPreferences("maf", MODE_PRIVATE).edit().putString("url", webView.getUrl()).apply();
    }

    public void checkCurrentVersion(String newVersion)
    {
        // Any string that differs from the installed versionName, older or newer, offers the store
        // page.
        if (newVersion.equals(versionName)) return;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(R.string.update)
                .setPositiveButton(R.string.update_button, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))))
                .show());
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void tryWebViewReload()
    {
        activity.runOnUiThread(webView::reload);
    }
}
