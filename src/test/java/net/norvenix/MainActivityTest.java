/*
 * Robolectric tests that run MainActivity through its lifecycle, the web view client's page
 * callbacks and the "mobile" JavaScript interface. They check the loading dialog and cache modes,
 * sounds, purchases, notifications, the update dialog, link handling, resources served from the
 * expansion file and refreshing of cached files. Each test starts with start(), and most then call
 * bridge methods through mobile().
 */
package net.norvenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.*;
import android.webkit.*;

import com.android.vending.billing.Store;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Files;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String GAME = "http://localhost:8080/mafia/";
    private ActivityController<MainActivity> controller;
    private MafApplication app;
    private ShadowWebView web;
    private MafWebViewClient client;

    /**
     * setup() runs create, start and resume, so attach has already run; a second call builds a
     * fresh activity, which lets a test check what a new launch loads.
     */
    private void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = (MafApplication) controller.get().getApplication();
        web = shadowOf(app.webView);
        client = (MafWebViewClient) web.getWebViewClient();
    }

    /**
     * The interfaces are registered for the game URL before every call, then every public method
     * with a matching name is invoked by reflection, so the arguments must fit that method's
     * parameters.
     */
    private void mobile(String name, Object... args) throws Exception
    {
        client.addJavascriptInterfaces(app.webView, GAME);
        Object mobile = web.getJavascriptInterface("mobile");
        for (Method method : mobile.getClass().getMethods()) if (method.getName().equals(name)) method.invoke(mobile, args);
    }

    /**
     * Parent folders are created first so that paths nested in the cache folder can be written.
     */
    private static File write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    /**
     * Reads the whole body stream, so each response can be checked only once.
     */
    private static void assertResponse(String mimeType, String body, WebResourceResponse response) throws IOException
    {
        assertEquals(mimeType, response.getMimeType());
        assertEquals(body, new String(response.getData().readAllBytes()));
    }

    @Test
    public void startOpensTheGame()
    {
        start();
        assertEquals(GAME, web.getLastLoadedUrl());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        // With no expansion file present, game files are not intercepted and load from the
        // network.
        assertNull(client.shouldInterceptRequest(app.webView, GAME + "game.js"));
    }

    @Test
    public void pageLoadsSetCacheBridgeScriptsAndToken()
    {
        // The price is added before start because MafBilling copies the prices only when attach
        // builds it.
        Store.addPrice("gold", "0.99");
        start();
        WebView view = app.webView;
        // A game page start should show the loading dialog, turn the cache off and add the
        // "mobile" interface; the finish hides the dialog.
        client.onPageStarted(view, GAME + "WELCOME", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        assertNotNull(web.getJavascriptInterface("mobile"));
        client.onPageFinished(view, GAME + "WELCOME");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());

        String tokenPage = GAME + "android?token=abc";
        view.loadUrl(tokenPage);
        client.onPageFinished(view, tokenPage);
        // Only the token page switches back to the default cache and sends the prices to
        // JavaScript as parsed JSON.
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
        assertEquals("android_prices = JSON.parse('{\"gold\":\"0.99\"}');", web.getLastEvaluatedJavascript());
        String forum = "http://localhost:8080/forum/android?q=mafia";
        view.loadUrl(forum);
        client.onPageFinished(view, forum);
        // A page outside the game path, even one containing "android", loses the "mobile"
        // interface.
        assertNull(web.getJavascriptInterface("mobile"));
        start();
        // A new launch reopens the saved token page rather than the start URL.
        assertEquals(tokenPage, web.getLastLoadedUrl());
    }

    @Test
    public void bridgePlaysStopsAndSetsVolumeOfNamedSounds() throws Exception
    {
        // Each source gets a 1000 ms duration so that prepare succeeds under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        mobile("playAndroidAppSound", "music", 50, "/s/music.mp3", 1);
        mobile("playAndroidAppSound", "click", 100, "/s/click.mp3", 1);
        ShadowMediaPlayer music = shadowOf(app.mafSound.players.get("music"));
        ShadowMediaPlayer click = shadowOf(app.mafSound.players.get("click"));
        assertEquals(DataSource.toDataSource("http://localhost:8080/s/music.mp3"), music.getDataSource());
        // A volume of 50 maps to 0.5f, and the later 20 maps to 0.2f.
        assertEquals(0.5f, music.getLeftVolume(), 0);
        mobile("setAndroidAppSoundVolume", "music", 20);
        assertEquals(0.2f, music.getLeftVolume(), 0);
        mobile("stopAndroidAppSound", "click");
        // Stopping "click" releases only its player, and music keeps playing until a page start
        // stops all sounds.
        assertEquals(END, click.getState());
        assertEquals(STARTED, music.getState());
        client.onPageStarted(app.webView, GAME, null);
        assertEquals(END, music.getState());
    }

    @Test
    public void bridgeRefreshesPageAndBuysItemReloadingOnlyWhenPaid() throws Exception
    {
        start();
        mobile("refreshWebPage");
        mobile("buyItemFromMarket", "gold", 10, "USD", 7);
        // The refresh gives one reload, and an unpaid purchase adds none.
        assertEquals(1, web.getReloadInvocations());
        Store.setPaid(true);
        mobile("buyItemFromMarket", "gold", 10, "USD", 7);
        // Paid is reset right away because Store keeps static state across tests.
        Store.setPaid(false);
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void bridgeNotifiesOnlyWhilePaused() throws Exception
    {
        start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        mobile("pushAndroidNotification", 3, "Your turn", "Mafia", 2);
        // While the activity is resumed, no notification is posted.
        assertEquals(0, shadowOf(manager).size());
        controller.pause();
        mobile("pushAndroidNotification", 3, "Your turn", "Mafia", 2);
        assertEquals("Your turn", shadowOf(manager).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bridgeOffersUpdateOnlyForAnotherVersion() throws Exception
    {
        start();
        // "1.0" matches this build's versionName, so no dialog appears; "1.1" differs and offers
        // the update.
        mobile("checkCurrentAppVersion", "1.0");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mobile("checkCurrentAppVersion", "1.1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's startActivity is run by idling the main looper before the started intent is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=net.norvenix", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void topicLinkOpensOutsideOtherLinksStay()
    {
        start();
        assertFalse(client.shouldOverrideUrlLoading(app.webView, GAME));
        String topic = GAME + "topic-25892529_29438053";
        // A topic link returns true and opens through an outside activity, while the plain game
        // URL stays in the web view.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, topic));
        assertEquals(topic, shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void gameResourcesComeFromExpansionFile() throws Exception
    {
        ShadowEnvironment.addExternalDir("sdcard");
        // The zip must exist before start, because attach checks for the file only once; version
        // code 1 matches this build.
        File obb = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.net.norvenix.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            for (String name : new String[] {"game.js", "a.mp3"}) {
                zip.putNextEntry(new ZipEntry("mafia/" + name));
                zip.write(name.getBytes());
            }
        }
        start();
        WebView view = app.webView;
        assertResponse("text/javascript", "game.js", client.shouldInterceptRequest(view, GAME + "game.js"));
        // The query string is ignored and the type comes from the extension, so a.mp3?v=2 is
        // served as audio/mpeg.
        assertResponse("audio/mpeg", "a.mp3", client.shouldInterceptRequest(view, GAME + "a.mp3?v=2"));
        // Paths outside /mafia/ are not looked up in the zip.
        assertNull(client.shouldInterceptRequest(view, "http://localhost:8080/news/game.js"));
        File site = app.getCacheDir();
        write(new File(site, "mafia/mob/soundmanager.js"), "mobile");
        assertResponse("text/javascript", "mobile", client.shouldInterceptRequest(view, "file://" + site + "/mafia/soundmanager.js"));
    }

    @Test
    public void cachedPngIsDownloadedAgainAfterMaxAge() throws Exception
    {
        start();
        MafWebViewClient_Cashed cached = new MafWebViewClient_Cashed(controller.get());
        File source = write(new File(app.getCacheDir(), "logo.png"), "one");
        String url = "file://" + source;
        // The file is cached under logo.png in the files folder with a 60000 ms maximum age.
        cached.register(url, "logo.png", "image/png", null, 60000);
        assertResponse("image/png", "one", cached.shouldInterceptRequest(null, url));
        write(source, "two");
        // Within the maximum age, the stored copy is served even though the source now holds
        // "two".
        assertResponse("image/png", "one", cached.shouldInterceptRequest(null, url));
        // Setting the copy back 120000 ms puts it past the 60000 ms age, so the next request
        // downloads it again.
        new File(app.getFilesDir(), "logo.png").setLastModified(System.currentTimeMillis() - 120000);
        assertResponse("image/png", "two", cached.shouldInterceptRequest(null, url));
        // A URL that was never registered is not intercepted.
        assertNull(cached.shouldInterceptRequest(null, url + "2.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The server sends one byte and then fails, which cuts the download short.
        server.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(1); x.getResponseBody().flush(); throw new IOException(); });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/cut.png";
        cached.register(url, "cut.png", "image/png", null, 60000);
        assertNull(cached.shouldInterceptRequest(null, url));
        // A cut download is expected to return null and to leave no partial file behind.
        assertFalse(new File(app.getFilesDir(), "cut.png").exists());
        server.stop(0);
    }
}
