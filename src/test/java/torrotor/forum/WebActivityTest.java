/*
 * Robolectric tests of WebActivity through ShadowWebView: URLs get mobile=yes, the back, forward
 * and refresh buttons, routing of tapped links, downloads handed to DownloadManager, progress
 * around fullscreen video, and a login made inside the page. openWeb or showWeb fills the web,
 * webView and page fields that each test then acts on, calling the web view client's and chrome
 * client's callbacks by hand as a real page load would.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;
import tw.torrotor.torrotor.R;

/** The web screen, opened from the app's start by a forum link that is not a thread. */
public class WebActivityTest extends ForumTestBase {
    /**
     * The host of the test server that the forum URLs resolve to.
     */
    private static final String BASE = "http://localhost/";
    private WebActivity web;
    private WebView webView;
    private ShadowWebView page;

    private void openWeb(String url) {
        MainActivity main = startApp();
        ForumUtils.openUrl(main, url);
        showWeb(shadowOf(main).getNextStartedActivity());
    }

    private void showWeb(Intent intent) {
        web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = web.findViewById(R.id.webView);
        page = shadowOf(webView);
    }

    @Test
    public void opensTheMobilePageAndItsButtonsActOnIt() throws Exception {
        openWeb("home.php?mod=space&do=thread&view=me");
        // The relative link is made absolute and mobile=yes is appended.
        assertEquals(BASE + "home.php?mod=space&do=thread&view=me&mobile=yes", page.getLastLoadedUrl());
        page.pushEntryToHistory(BASE + "forum.php?mobile=yes");
        // Two history entries make going back possible; onPageFinished then updates the buttons
        // from that history.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertTrue(web.findViewById(R.id.cmdBack).isEnabled());
        assertFalse(web.findViewById(R.id.cmdForward).isEnabled());
        web.findViewById(R.id.cmdBack).performClick();
        // The shadow counts the calls; it does not really navigate.
        assertEquals(1, page.getGoBackInvocations());
        page.getWebViewClient().onPageFinished(webView, BASE + "forum.php?mobile=yes");
        assertTrue(web.findViewById(R.id.cmdForward).isEnabled());
        web.findViewById(R.id.cmdForward).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        web.findViewById(R.id.cmdRefresh).performClick();
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void forumLinksGetTheMobilePageAndThreadLinksOpenTheThreadScreen() {
        openWeb("forum.php");
        WebViewClient client = page.getWebViewClient();
        client.shouldOverrideUrlLoading(webView, BASE + "forum.php?mod=forumdisplay&fid=3");
        // A forum list link is loaded again with mobile=yes, and the screen stays open.
        assertEquals(BASE + "forum.php?mod=forumdisplay&fid=3&mobile=yes", page.getLastLoadedUrl());
        assertFalse(web.isFinishing());
        client.shouldOverrideUrlLoading(webView, "mailto:alice@example.com"); // a link with no host
        // A thread link closes the web screen and opens the thread screen with its tid.
        client.shouldOverrideUrlLoading(webView, BASE + "forum.php?mod=viewthread&tid=101");
        assertTrue(web.isFinishing());
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(ViewthreadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("tid"));
    }

    @Test
    public void aDownloadGoesToTheDownloadManagerWithTheSessionCookies() throws Exception {
        ShadowDownloadManager.reset(); // its request ids are static: the first one is 0 again
        logIn("alice", "alice123");
        openWeb("forum.php?mod=attachment&aid=2");
        // The file name in the Content-Disposition value becomes the download's destination name.
        page.getDownloadListener().onDownloadStart(page.getLastLoadedUrl(), "test", "attachment; filename=\"manual.txt\"", "text/plain", 10);
        DownloadManager manager = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // After login the store's first cookie is the session cookie, and the request must carry
        // that exact Cookie header.
        String cookie = HttpHelper.getCookieManager().getCookieStore().getCookies().get(0).toString();
        assertTrue(cookie.startsWith("PHPSESSID="));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", cookie)));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/manual.txt"));
        // Once the download is handed over, the web screen closes.
        assertTrue(web.isFinishing());
        // another host's file gets no forum cookies, and its name stays inside the downloads folder
        page.getDownloadListener().onDownloadStart("http://files.example.net/notes.txt", "test", "attachment; filename=\"docs/notes.txt\"", "text/plain", 10);
        DownloadManager.Request foreign = shadowOf(manager).getRequest(1);
        assertTrue(shadowOf(foreign).getRequestHeaders().isEmpty());
        // The folder part of docs/notes.txt is dropped, so the file lands next to manual.txt.
        assertEquals(shadowOf(request).getDestination().toString().replace("manual.txt", "notes.txt"), shadowOf(foreign).getDestination().toString());
    }

    @Test
    public void progressDuringAFullscreenVideoIsKeptAndBackAfterItClosesTheScreen() {
        openWeb("forum.php");
        WebChromeClient chrome = page.getWebChromeClient();
        // Progress arrives while a fullscreen view is shown; after it is hidden the bar still
        // shows 50.
        chrome.onShowCustomView(new View(web), () -> { });
        chrome.onProgressChanged(webView, 50);
        chrome.onHideCustomView();
        assertEquals(50, ((ProgressBar) web.findViewById(R.id.progressBar)).getProgress());
        // With the video closed, back finishes the screen instead of leaving fullscreen.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aWebLogonFromTheLoginScreenLogsInAndBringsBackTheScreenUnderIt() throws Exception {
        MainActivity main = startApp();
        LoginTest.openLogin(main);
        // On the login screen, cmdOther opens the forum's web login in WebActivity.
        main.findViewById(R.id.cmdOther).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        showWeb(intent);
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        // the guest session checks of the start and of the login page end before the user logs in
        waitForAppThreads();
        // the user logs in on the page: the web view keeps the session cookie the forum sets
        HttpURLConnection form = (HttpURLConnection) new URL(BASE + "member.php?mod=logging&action=login").openConnection();
        // Redirects are not followed, so the Set-Cookie header of the login answer itself can be
        // read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("loginsubmit=yes&username=alice&password=alice123".getBytes(StandardCharsets.UTF_8));
        }
        // Puts the forum's new session cookie into the web view's cookie jar, as the page would
        // after its form was sent.
        android.webkit.CookieManager.getInstance().setCookie(BASE, form.getHeaderField("Set-Cookie"));
        // A finished forum page with that cookie makes the app read the session and load alice,
        // after which the web screen closes.
        page.getWebViewClient().onPageFinished(webView, BASE + "forum.php?mobile=yes");
        waitFor("the web screen to close", web::isFinishing);
        assertEquals("alice", UserSession.getUserInfo().get("username"));
        // Passes the web screen's result back to the main activity, which then returns to
        // settings.
        shadowOf(main).receiveResult(intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        waitFor("the settings screen back", () -> main.currentFragment() instanceof SettingFragment);
    }
}
