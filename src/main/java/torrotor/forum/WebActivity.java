/*
 * In-app browser for forum pages, video players and downloads, opened with either a _url or a
 * videoUrl extra. Forum links get mobile=yes added, cookies are synced through HttpHelper around
 * page loads, and viewthread links leave for ViewthreadActivity. Downloads go to DownloadManager,
 * with the forum's cookies attached only for the forum host, and the activity then closes. The
 * WebChromeClient swaps the content view to a full-screen container for video and back again. Back
 * leaves full screen first, then goes back in history. With redirectAfterLogon set, a finished
 * forum page starts a session login whose callback closes the activity.
 */
package torrotor.forum;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tw.torrotor.torrotor.R;
import torrotor.forum.net.HttpHelper;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private ImageButton backButton;
    private ImageButton refreshButton;
    private ImageButton forwardButton;
    /**
     * Read from the intent in onCreate; while true, every finished forum page starts a login
     * attempt.
     */
    Boolean redirectAfterLogon = Boolean.FALSE;

    // 這個View是全螢幕時用來顯示影片的view
    private View customView;

    // custom view container
    private FrameLayout fullscreenContainer;

    private RelativeLayout mainLayout;
    /**
     * Received in onShowCustomView and told the video view is gone when full screen ends.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Shared by the container and the custom view so both fill the screen.
     */
    FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * 變數宣告WebChromeClient類別，主要作為全螢幕播放影片時的管理。
     */
    private WebChromeClient chromeClient = null;

    /**
     * Prefers the filename in the second Content-Disposition part. E.g. `attachment;
     * filename="a.zip"` splits into two parts, and the regex strips spaces, the key and the quotes
     * to give a.zip. Otherwise URLUtil.guessFileName decides.
     */
    private String resolveFileName(String url, String contentDisposition, String mimeType) {
        String[] dispositionSplit = contentDisposition.split(";");
        // Attempt to separate out the filename value
        if (dispositionSplit.length > 1 && dispositionSplit[1].contains("filename=")) {
            String suggestedName = dispositionSplit[1].replaceFirst("^\\s*filename=\"?\\s*([^\"]+)\\s*\"?\\s*$", "$1");
            // only the last part of the name, and no "." or "..", so the file stays in the downloads folder
            suggestedName = suggestedName.substring(suggestedName.lastIndexOf('/') + 1).replaceFirst("^\\.+$", "");
            if (suggestedName.length() > 0) {
                return suggestedName;
            }
        }

        // Otherwise let URLUtil guess the filename
        String output = URLUtil.guessFileName(url, contentDisposition, mimeType);
        int dotPoint = output.lastIndexOf(".");
        if (dotPoint > 1 && dotPoint < output.length()) {
            return output;
        }
        return output;
    }

    /**
     * Adds mobile=yes unless it is already there. E.g. x/forum.php?mod=a becomes
     * x/forum.php?mod=a&mobile=yes, and x/index becomes x/index?mobile=yes. The cookie sync runs
     * before loadUrl so it is done before the first request.
     */
    public void loadMobileUrl(String url) {
        if (!url.contains("mobile=yes")) {
            String urlConnector = url.contains("?") ? "&" : "?";
            url += urlConnector + "mobile=yes";
        }

        HttpHelper.syncWebViewCookies(url, webView);

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // fullscreenContainer is non-null only while a video is in full screen, so Back leaves
        // full screen before touching history.
        if (fullscreenContainer != null) {
            // 隱藏全螢幕用的view
            chromeClient.onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        backButton = findViewById(R.id.cmdBack);
        forwardButton = findViewById(R.id.cmdForward);
        refreshButton = findViewById(R.id.cmdRefresh);
        webView = findViewById(R.id.webView);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoBack())
                    webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                //for downloading directly we need to add Cookie for headers (the forum's cookies go to the forum only).
                if (ForumUrls.host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    String cookies = TextUtils.join(";", HttpHelper.getCookieManager().getCookieStore().getCookies());
                    request.addRequestHeader("Cookie", cookies);
                }

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saved under the public Downloads folder with the name from resolveFileName.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, resolveFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);

                // Closes the browser once the request is queued; DownloadManager carries on the
                // download.
                WebActivity.this.finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null)
                    actionBar.setTitle(view.getTitle());

                // Runs for every finished page, forum or not, before the forum check.
                HttpHelper.syncCookies(url);
                // A plain substring test, so any URL containing the host text counts as a forum
                // page.
                if (url.contains(ForumUrls.host)) {
                    try {
                        // Each finished forum page starts a login while the flag is set; the first
                        // callback finishes this activity.
                        if (redirectAfterLogon) {
                            MainActivity.getSessionManager().loginWithCallbacks(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, null, null);
                        }
                    } catch (Exception e) {
                        HttpHelper.showNetworkError(WebActivity.this);
                    }
                }

                // Back and forward follow the history after each load; refresh was disabled in
                // onPageStarted.
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
                refreshButton.setEnabled(true);

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null)
                    actionBar.setTitle(getString(R.string.app_name));

                refreshButton.setEnabled(false);
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, final SslError error) {
                // Keeps the default WebViewClient handling, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(webView, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                // www2. is removed from the configured host before matching. E.g. with host
                // www2.x.org, both x.org and www2.x.org links count as forum links.
                if (uri.getHost() != null && uri.getHost().contains(ForumUrls.host.replace("www2.", ""))) {
                    if (uri.getPath().contains("/forum.php") && uri.getQueryParameter("mod") != null) {
                        // forum.php?mod=viewthread&tid=N opens natively: loading stops, cookies
                        // are synced, this activity finishes, and ViewthreadActivity gets the tid
                        // as a string extra.
                        if (uri.getQueryParameter("mod").equalsIgnoreCase("viewthread") && uri.getQueryParameter("tid") != null) {
                            webView.stopLoading();
                            HttpHelper.syncCookies(url);
                            WebActivity.this.finish();
                            Intent intent = new Intent(WebActivity.this, ViewthreadActivity.class);
                            intent.putExtra("tid", uri.getQueryParameter("tid"));
                            WebActivity.this.startActivity(intent);
                            return false;
                        }
                    }
                    // Only forum links with no mobile parameter get mobile=yes; an explicit
                    // mobile=no is kept.
                    if (uri.getQueryParameter("mobile") == null) {
                        String urlConnector = url.contains("?") ? "&" : "?";
                        url += urlConnector + "mobile=yes";
                    }
                }
                HttpHelper.applyCookies(url, null, true);
                // Every URL is loaded here by hand, and returning true tells the WebView not to
                // load it again.
                webView.loadUrl(url);
                return true;
            }
        });

        chromeClient = new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Loads the touched link in this same WebView and returns false, so no second
                // window is created.
                String url = view.getHitTestResult().getExtra();
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // the bar stays with the web view while the fullscreen video is the content view
                ProgressBar progressBar = view.getRootView().findViewById(R.id.progressBar);
                // The bar shows while progress is below 100 and hides at exactly 100.
                if (newProgress < 100 && (progressBar.getVisibility() == View.GONE)) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    // Not in full screen mode
                    return;
                }
                // Order matters: detach the video view, notify the callback, then restore
                // mainLayout as the content. fullscreenContainer is nulled last, so Back no longer
                // treats the screen as full.
                customView.setVisibility(View.GONE);
                fullscreenContainer.removeView(customView);
                customView = null;
                fullscreenContainer.setVisibility(View.GONE);

                customViewCallback.onCustomViewHidden();

                mainLayout.setVisibility(View.VISIBLE);

                setContentView(mainLayout);
                fullscreenContainer = null;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                if (customView != null) {
                    // Only one full screen mode view at a time
                    callback.onCustomViewHidden();
                    return;
                }

                // Looked up now and kept, so onHideCustomView can put the same layout back.
                mainLayout = findViewById(R.id.main);

                // 隱藏主畫面
                mainLayout.setVisibility(View.GONE);

                fullscreenContainer = new FrameLayout(WebActivity.this);
                fullscreenContainer.setLayoutParams(fullscreenLayoutParams);
                fullscreenContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(fullscreenLayoutParams);
                fullscreenContainer.addView(view);
                //設定顯示全螢幕用的view
                customView = view;
                customViewCallback = callback;

                fullscreenContainer.setVisibility(View.VISIBLE);

                // The container replaces the whole content view; mainLayout is only hidden, and
                // its views stay alive.
                setContentView(fullscreenContainer);

            }

        };

        webView.setWebChromeClient(chromeClient);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Multiple windows are enabled so that pages opening a new window reach onCreateWindow
        // above.
        webSettings.setSupportMultipleWindows(true);


        if (savedInstanceState != null) {
            // History is restored first, and the intent's URL is still loaded on top of it below.
            webView.restoreState(savedInstanceState);
        }

        final String url = getIntent().getStringExtra("_url");

        redirectAfterLogon = getIntent().getBooleanExtra("redirectAfterLogon", false);

        // _url wins over videoUrl; with neither extra, the activity closes at once.
        if (url != null && !url.isEmpty()) {
            loadMobileUrl(url);
        } else {
            final String videoUrl = getIntent().getStringExtra("videoUrl");
            if (videoUrl != null && !videoUrl.isEmpty()) {

                HttpHelper.syncCookies(videoUrl);

                // Video mode opens up the settings: file access, plugins, and a wide viewport in
                // overview mode so the player fits the screen.
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                // Attachment links are rewritten to the player plugin page, e.g.
                // forum.php?mod=attachment&aid=1 becomes
                // plugin.php?id=playerinthreads:player&aid=1.
                webView.loadUrl(videoUrl.replace("forum.php?mod=attachment", "plugin.php?id=playerinthreads:player"));

            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both the app's R.id.home and the platform's Up arrow, android.R.id.home, close the
        // activity.
        if (id == R.id.home || id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The WebView is paused again on stop; onResume is the only place it is resumed.
        webView.onPause();
    }
}
