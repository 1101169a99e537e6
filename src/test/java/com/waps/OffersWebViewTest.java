package com.waps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.OffersService;

public class OffersWebViewTest extends ServiceTest {
    /**
     * The offer-list URL's prefix; the udid is always its first parameter.
     */
    static final String OFFER_LIST = "http://app.offers.example:8000/action/account/offerlist?";

    /** The offer wall, started from the intent that AppConnect builds. */
    private OffersWebView openOffers(String userID) {
        // A null user id uses the one-argument showOffers, and the wall then sends the udid as
        // publisher_user_id.
        if (userID == null) {
            connect(activity).showOffers(activity);
        } else {
            connect(activity).showOffers(activity, userID);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OffersWebView.class, intent).setup().get();
    }

    private static WebView webView(OffersWebView offers) {
        return (WebView) view(offers, "offersWebView");
    }

    @Test
    public void offerWallLoadsOfferListForDeviceOrUser() throws Exception {
        String url = shadowOf(webView(openOffers(null))).getLastLoadedUrl();
        String udid = told("connect/active", 1).get(0).get("udid");
        assertTrue(url.startsWith(OFFER_LIST + "udid=" + udid + "&"));
        assertTrue(url.endsWith("&publisher_user_id=" + udid));

        url = shadowOf(webView(openOffers("user-1"))).getLastLoadedUrl();
        assertTrue(url.startsWith(OFFER_LIST + "udid=" + udid + "&"));
        assertTrue(url.endsWith("&publisher_user_id=user-1"));
    }

    @Test
    public void loadLinksLaunchOpenMarketOrLoad() {
        OffersWebView offers = openOffers(null);
        WebView web = webView(offers);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ComponentName game = new ComponentName("com.example.installed", "com.example.installed.Main");
        shadowOf(offers.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(offers.getPackageManager()).addIntentFilterForActivity(game, launcher);

        client.shouldOverrideUrlLoading(web, "load://com.example.installed");
        assertEquals(game, shadowOf(offers).getNextStartedActivity().getComponent());

        client.shouldOverrideUrlLoading(web, "load://com.example.game;http://market.example/details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(offers).getNextStartedActivity().getDataString());

        // Any other page after the semicolon is loaded in the web view, and the call returns true.
        String page = "http://app.offers.example:8000/action/app/update?udid=1";
        assertTrue(client.shouldOverrideUrlLoading(web, "load://com.example.game;" + page));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageErrorShowsNetworkPageAndBackGoesBack() {
        OffersWebView offers = openOffers(null);
        WebView web = webView(offers);
        // A connection error replaces the page with local HTML that carries the network-failure
        // text.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", OFFER_LIST);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("网络链接失败，请检查网络。"));

        // Two history entries give back somewhere to go; onKeyDown returns true because it handled
        // the key itself.
        shadowOf(web).pushEntryToHistory(OFFER_LIST);
        shadowOf(web).pushEntryToHistory(OFFER_LIST + "page=2");
        assertTrue(offers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(OFFER_LIST, web.getOriginalUrl());
    }

    @Test
    public void downloadSavesFileNotifiesAndInstalls() throws Exception {
        final OffersWebView offers = openOffers(null);
        WebView web = webView(offers);
        String url = "http://app.offers.example:8000/files/game.apk";
        // An earlier, larger download of the same name is replaced.
        Files.write(new File("/sdcard/download/game.apk").toPath(), new byte[200 * 1024]);
        // The last link that the offer wall followed was another page's.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, OFFER_LIST + "page=2");
        // The file is saved in /sdcard/download under the URL's last path segment. The existing
        // 200 KB file is replaced, not added to, by the 120 KB that OffersService serves.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
        // The test waits for appTracker, which is set once the download is done, and then runs the
        // main looper so that the finished text is shown.
        await(() -> offers.appTracker != null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView progress = (TextView) view(offers, "proTV");
        assertEquals("下载已完成，点击这里安装", progress.getText().toString());

        // Equal bytes show both that the download is complete and that the older, larger file left
        // no tail behind.
        assertArrayEquals(OffersService.file("game.apk"), Files.readAllBytes(new File("/sdcard/download/game.apk").toPath()));
        Intent install = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/download/game.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager manager = (NotificationManager) offers.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("下载完成,点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A receiver matching PACKAGE_ADDED for the downloaded package is registered, so its later
        // install can be reported.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))));
    }

    @Test
    public void installAndRemovalAreReported() throws Exception {
        OffersWebView offers = openOffers(null);
        // The receiver is registered directly, without a download, so that the broadcast below is
        // reported as an install.
        offers.registerReceiver();
        offers.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals("com.example.game", told("receiver/install", 1).get(0).get("install"));
        // Removal is reported through a direct package_removed call and sent to the service as
        // uninstall.
        appConnect.package_removed("com.example.game");
        assertEquals("com.example.game", told("receiver/uninstall", 1).get(0).get("uninstall"));
    }
}
