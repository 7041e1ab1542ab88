/*
 * Caches registered PNG URLs as files in the app's private files directory and serves them to a
 * WebView. register records a file name, MIME type, encoding and maximum age for each URL.
 * Intercepted .png requests go to load, which serves a fresh file, deletes a stale one or
 * downloads a missing one. After deleting or downloading, load recurses to serve the file.
 * register must run before requests arrive, because unregistered URLs fall through to the
 * WebView's normal fetch, and every link navigation is blocked.
 */
package net.norvenix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MafWebViewClient_Cashed extends WebViewClient {
    private Activity activity = null;

    /**
     * This is getFilesDir(), the same directory openFileOutput writes to, so the path built in
     * load points at the downloaded file.
     */
    protected File rootDir = null;

    /**
     * Keyed by the exact URL string; registering the same URL again replaces the earlier entry.
     */
    protected Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();

    public void register(String url, String fileName, String mimeType, String encoding, long maxAgeMillis)
    {
        CacheEntry entry = new CacheEntry(url, fileName, mimeType, encoding, maxAgeMillis);

        cacheEntries.put(url, entry);
    }

    private static class CacheEntry
    {
        public String url;

        public String fileName;

        public String mimeType;

        public String encoding;

        public long maxAgeMillis;

        private CacheEntry(String url, String fileName, String mimeType, String encoding, long maxAgeMillis)
        {
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.maxAgeMillis = maxAgeMillis;
        }
    }

    public MafWebViewClient_Cashed(Activity activity) {
        this.activity = activity;
        this.rootDir = this.activity.getFilesDir();
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d("Mafia", "shouldOverrideUrlLoading: " + url);
        // Returning true stops the WebView from following any navigation, and nothing else is done
        // with the URL.
        return true;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // Only URLs ending exactly in .png are candidates, so a PNG URL with a query string is not
        // intercepted.
        if (url.endsWith(".png"))
        {
            return load(url);
        }
        return null;
    }

    private WebResourceResponse load(String url)
    {
        Log.d("Mafia", "load: " + url);

        CacheEntry entry = cacheEntries.get(url);
        if (entry == null) {
            return null;
        }

        File file = new File(rootDir.getPath() + File.separator + entry.fileName);
        Log.d("Mafia", "load: " +file.exists());
        if (file.exists())
        {
            // Age is measured from the file's last-modified time. For example, with maxAgeMillis
            // 3600000 and a file written two hours ago, 7200000 > 3600000, so the file is deleted
            // and fetched again.
            if (System.currentTimeMillis() - file.lastModified() > entry.maxAgeMillis) {
                file.delete();
                Log.d("Mafia", "Deleting from cache: " + url);

                // The file no longer exists, so the recursive call takes the download branch.
                return load(url);
            }

            Log.d("Mafia", "Loading from cache:  " + url);

            try {
                return new WebResourceResponse(entry.mimeType, entry.encoding, new FileInputStream(file));
            }
            catch (FileNotFoundException fe) {
                Log.d("Mafia", "Error loading cached file: " + file.getPath() + " : " + fe.getMessage(), fe);
                return null;
            }

        }
        else {
            try {
                downloadAndStore(url, entry, file);
                // After storing, the recursive call serves the new file. On any failure the
                // partial file is removed and null lets the WebView fetch the image itself.
                return load(url);
            }
            catch (Exception e) {
                file.delete();
                Log.d("Mafia", "Error  reading file over network: " + file.getPath(), e);
                return null;
            }
        }
    }

    private void downloadAndStore(String url, CacheEntry entry, File file) throws IOException {
        Log.d("Mafia", "downloadAndStore: " + url);
        try (InputStream is = new URL(url).openConnection().getInputStream();
             FileOutputStream outputStream = activity.openFileOutput(entry.fileName, Context.MODE_PRIVATE)) {
            // Copies byte by byte until read returns -1. Try-with-resources closes both streams
            // before any exception reaches load.
            int i = is.read();
            while (i != -1) {
                outputStream.write(i);
                i = is.read();
            }
        }
        Log.d("Mafia", "Cache file: " + entry.fileName + " stored. ");
    }
}
