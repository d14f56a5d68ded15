/*
 * Performs the app's HTTP requests over HttpURLConnection and keeps one process-wide cookie store,
 * which it shares with Android's WebView. send writes form-encoded values as the body of non-GET
 * requests, attaches every stored cookie and records Set-Cookie headers, while fetch sends neither
 * cookies nor a body. Both then follow up to five 301, 302 or 303 responses themselves through
 * open, which decides for each hop whether credentials go along. readJson reads, closes and
 * disconnects a returned connection, and downloadBytes builds on fetch. applyCookies copies
 * cookies between the shared store and the WebView cookie manager in either direction, and its
 * cookiesLoaded flag changes which direction later calls take.
 */
package torrotor.forum.net;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.ForumUrls;
import tw.torrotor.torrotor.R;

@SuppressWarnings("deprecation")
public class HttpHelper {

    /**
     * Single store for every request made here, and both source and target of the WebView sync.
     * Cookies are added with a null URI, so they are not grouped by URI, and getCookies returns
     * every unexpired cookie.
     */
    static CookieManager cookieManager = new CookieManager();
    private static Timer keepAliveTimer;
    /**
     * Process-wide and never reset here; only open reads and changes it.
     */
    static int httpsCount = 0;

    protected static class Box<T> {
        protected T value;

        protected Box(T value) {
            this.value = value;
        }
    }

    /**
     * Both holders exist from construction with null contents, so callers set first.value and
     * second.value instead of checking the boxes for null.
     */
    protected static class Pair<T> {
        public Box<T> first = new Box<>(null);
        public Box<T> second = new Box<>(null);

        public Pair() {
        }
    }
    
    public enum HttpMethod { POST, GET, PUT, DELETE, OPTIONS }
    public static CookieManager getCookieManager() {
        return cookieManager;
    }
    /**
     * Set to true by the first applyCookies call that takes the clearing branch. From then on,
     * calls without a WebView merge or force-copy cookies even when no user is logged in.
     */
    private static Boolean cookiesLoaded = false;

    static {
        new Pair<>();
    }

    /**
     * Builds a form-urlencoded body in keySet order, UTF-8 encoding both key and value; null
     * ContentValues gives an empty string. A key whose value is null still adds its separator, so
     * a, b, c with values 1, null, 2 in that order give a=1&&c=2.
     */
    private static String encodeValues(ContentValues values) throws UnsupportedEncodingException {
        if (values == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String key : values.keySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            String value = values.getAsString(key);
            if (value != null) {
                sb.append(URLEncoder.encode(key, "utf-8"))
                        .append("=").append(URLEncoder.encode(value, "utf-8"));
            }
        }
        return sb.toString();
    }

    protected static void keepAlive() {
    }

    /**
     * Starts one Timer thread that calls keepAlive one second after the first call and then every
     * ten seconds at a fixed rate. Once the timer exists, later calls do nothing, and nothing here
     * cancels it.
     */
    public static void startKeepAlive() {
        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    keepAlive();
                }
            }, 1000L, 10000L);
        }
    }

    /**
     * Can be called from any thread, because the toast is posted to the activity's UI thread.
     */
    public static void showNetworkError(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

/**
 * Sends one request, stores the returned cookies and follows redirects itself. The returned
 * connection has already read its response code, and the caller must read it or disconnect it.
 * Connection failures surface as IOException.
 */
public static HttpURLConnection send(HttpMethod method, String path, ContentValues values) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();
    con.setDoInput(true);
    con.setDoOutput(method != HttpMethod.GET);
    con.setUseCaches(false);
    // Timeouts are in milliseconds: ten seconds to read and fifteen to connect.
    con.setReadTimeout(10000);
    con.setConnectTimeout(15000);
    con.setInstanceFollowRedirects(true);
    // This static call changes the default for every HttpURLConnection the process creates
    // afterwards, not only for this one.
    HttpURLConnection.setFollowRedirects(true);
    con.setRequestMethod(method.toString());

    // Every stored cookie is sent whatever its domain or path, joined with ';' from each
    // HttpCookie's string form.
    if (cookieManager.getCookieStore().getCookies().size() > 0) {
        con.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
    }

    // A GET carries no body.
    if (method != HttpMethod.GET) {
        // Opening the output stream sends the request headers, so the Cookie header has to be set
        // before this point.
        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(encodeValues(values));
        writer.flush();
        writer.close();
        os.close();
    }
    con.connect();

    Map<String, List<String>> headerFields = con.getHeaderFields();
    if (headerFields != null) {
        List<String> setCookies = headerFields.get("Set-Cookie");
        if (setCookies != null) {
            Iterator<String> iterator = setCookies.iterator();
            while (iterator.hasNext()) {
                // One Set-Cookie line can parse into several cookies. A stored cookie with the
                // same name, domain and path is replaced.
                for (HttpCookie cookie : HttpCookie.parse(iterator.next())) {
                    // the session cookie is only kept for the forum host
                    if (cookie.getName().equalsIgnoreCase("phpsessid") && !path.contains(ForumUrls.host)) {
                        continue;
                    }
                    cookieManager.getCookieStore().add(null, cookie);
                }
            }
        }
    }

    // getResponseCode blocks until the status line arrives.
    int responseCode = con.getResponseCode();
    int counter = 0;
    // Follows at most five 302, 301 or 303 responses; after the fifth, the last redirect
    // connection is returned as it is. Any other status, such as 404, ends the loop at once. Each
    // hop goes through open with credentials allowed, so cookies and encoded values go out again
    // only when the Location host is the forum host.
    while (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) && counter < 5) {
        String location = con.getHeaderField("Location");
        con.disconnect();
        con = open(method, location, values, false);
        responseCode = con.getResponseCode();
        counter++;
    }

    return con;
}

/**
 * Works like send but allows caches, writes no Cookie header or body and stores no Set-Cookie.
 * Each redirect hop is opened with isHttpOnly set, so values are never written.
 */
public static HttpURLConnection fetch(HttpMethod method, String path, ContentValues values) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(path).openConnection();
    con.setDoInput(true);
    int counter = 0;
    con.setDoOutput(method != HttpMethod.GET);
    con.setUseCaches(true);
    con.setReadTimeout(10000);
    con.setConnectTimeout(15000);
    con.setInstanceFollowRedirects(true);
    HttpURLConnection.setFollowRedirects(true);
    con.setRequestMethod(method.toString());
    con.connect();

    int responseCode = con.getResponseCode();
    while (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) && counter < 5) {
        String location = con.getHeaderField("Location");
        con.disconnect();
        con = open(method, location, values, true);
        responseCode = con.getResponseCode();
        counter++;
    }

    return con;
}

/**
 * Opens a redirect target. When isHttpOnly is set, no cookies and no request body are sent
 * and no cookies are stored. Cookies and the request body are only sent to the forum host.
 */
private static HttpURLConnection open(HttpMethod method, String path, ContentValues values, boolean isHttpOnly) throws IOException {
    URL url = new URL(path);
    // Only redirect targets are counted, because send and fetch open their first URL without
    // coming here.
    if (url.getProtocol().equalsIgnoreCase("https")) {
        httpsCount++;
    }

    // after three redirects to https the forum is switched to https
    if (httpsCount >= 3) {
        ForumUrls.scheme = "https";
    }

    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setDoInput(true);
    con.setDoOutput(method != HttpMethod.GET);
    con.setUseCaches(true);
    con.setReadTimeout(10000);
    con.setConnectTimeout(15000);
    con.setInstanceFollowRedirects(true);
    HttpURLConnection.setFollowRedirects(true);
    con.setRequestMethod(method.toString());

    // Here credentials mean both the Cookie header and the encoded body. isForumHost decides where
    // they go, while storing phpsessid below uses a substring test on the URL text.
    boolean sendCredentials = !isHttpOnly && isForumHost(url);

    if (sendCredentials && cookieManager.getCookieStore().getCookies().size() > 0) {
        con.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
    }

    if (sendCredentials) {
        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(encodeValues(values));
        writer.flush();
        writer.close();
        os.close();
    }
    con.connect();

    // With isHttpOnly set, Set-Cookie headers are ignored, so fetch chains never change the shared
    // store.
    if (!isHttpOnly) {
        Map<String, List<String>> headerFields = con.getHeaderFields();
        if (headerFields != null) {
            List<String> setCookies = headerFields.get("Set-Cookie");
            if (setCookies != null) {
                Iterator<String> iterator = setCookies.iterator();
                while (iterator.hasNext()) {
                    for (HttpCookie cookie : HttpCookie.parse(iterator.next())) {
                        if (cookie.getName().equalsIgnoreCase("phpsessid") && !path.contains(ForumUrls.host)) {
                            continue;
                        }
                        cookieManager.getCookieStore().add(null, cookie);
                    }
                }
            }
        }
    }
    return con;
}

/**
 * True when the URL's host equals ForumUrls.host or is a subdomain of it, ignoring case. With
 * forum host forum.test, m.forum.test matches but myforum.test does not, because the suffix has to
 * start with a dot. A null host, or a null or empty forum host, gives false.
 */
private static boolean isForumHost(URL url) {
    String host = url.getHost();
    String forumHost = ForumUrls.host;
    if (host == null || forumHost == null || forumHost.isEmpty()) {
        return false;
    }
    return host.equalsIgnoreCase(forumHost)
            || host.toLowerCase().endsWith("." + forumHost.toLowerCase());
}

/**
 * Reads the whole body as text, joins the lines without separators and parses the result as one
 * JSON object. Reader, stream and connection are closed even when reading fails. A body that is
 * not an object throws JSONException, and an error status makes getInputStream throw IOException.
 */
public static JSONObject readJson(HttpURLConnection con) throws IOException, JSONException {
    InputStream is = con.getInputStream();
    // InputStreamReader without a charset uses the platform default, which is UTF-8 on Android.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String str = "";
    String line;
    try {
        while ((line = reader.readLine()) != null) {
            str += line;
        }
    } finally {
        reader.close();
        is.close();
        con.disconnect();
    }
    return new JSONObject(str);
}

    /**
     * Downloads path through fetch, so no cookies are sent. Returns the whole body, or null for a
     * non-200 status or any IOException.
     */
    public static byte[] downloadBytes(String path) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            HttpURLConnection con = HttpHelper.fetch(HttpMethod.GET, path, null);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = con.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8190);
                byte[] buf = new byte[4096];
                int readLen;
                while((readLen = bufferedInputStream.read(buf,0,buf.length))!=-1)
                    byteArrayOutputStream.write(buf,0,readLen);
                byteArrayOutputStream.flush();
            } else {
                // A non-200 status becomes an IOException so that it ends in the null return
                // below.
                throw new IOException();
            }
        } catch (IOException e) {
            if (inputStream != null)
            {
                try{
                    inputStream.close();
                }catch (IOException ignored){
                }
            }
            return null;
        } finally {
            if (inputStream != null)
            {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Without a WebView, applyCookies merges both stores when cookies were loaded before or a user
     * is logged in. Otherwise it rebuilds the WebView store from the shared one.
     */
    public static void syncCookies(String path) {
        applyCookies(path, null, false);
    }

    /**
     * Sync webview cookies with HttpHelper's shared cookie manager
     */
    public static void syncWebViewCookies(String webViewPath, WebView webView) {
        // A non-null WebView always leads applyCookies into its last branch, which clears every
        // WebView cookie and rewrites them from the shared store; force plays no part there.
        applyCookies(webViewPath, webView, false);
    }

    /**
     * Moves cookies between the shared store and the WebView's global cookie manager for
     * webViewPath. There are three cases. Without a WebView and with cookies loaded or a user
     * logged in, force copies shared cookies out. In that same case without force, the two stores
     * are merged. Every other case rebuilds the WebView store and sets cookiesLoaded.
     */
    public static void applyCookies(String webViewPath, WebView webView, Boolean force) {
        android.webkit.CookieManager webViewCookieManager = android.webkit.CookieManager.getInstance();
        webViewCookieManager.setAcceptCookie(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // This static switch exists from API level 12.
            android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
        }

        // Third-party cookies are set per WebView and can only be configured from API level 21.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewCookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (webView == null && (cookiesLoaded || UserSession.isLoggedIn())) {
            // transfer each cookie to WebView cookie manager
            if (force) {
                // The force copy keeps each cookie's domain and path, falling back to
                // ForumUrls.host and "/". A cookie with neither becomes name=value; domain=<forum
                // host>; path=/.
                for (HttpCookie cookie : HttpHelper.getCookieManager().getCookieStore().getCookies()) {
                    if (cookie == null) {
                        continue;
                    }

                    webViewCookieManager.setCookie(webViewPath, cookie.getName() + "=" + cookie.getValue() +
                            "; domain=" + (cookie.getDomain() != null ? cookie.getDomain() : ForumUrls.host) +
                            "; path=" + (cookie.getPath() != null ? cookie.getPath() : "/"));
                }
            } else {
                // The WebView returns all its cookies for the URL as one string of name=value
                // pairs separated by ';', or null when it has none.
                String cookiesString = webViewCookieManager.getCookie(webViewPath);
                String host = "";
                try {
                    // Only an unparseable path leaves host as the empty string. The host decides
                    // below whether a phpsessid from the WebView may be imported.
                    host = new URI(webViewPath).getHost();
                } catch (Exception ignored) {
                }

                if (cookiesString != null) {
                    String[] cookies = cookiesString.split(";");

                    for (String cookieData : cookies) {
                        if (cookieData.trim().isEmpty()) continue;
                        // Each piece is a single name=value pair, which parses into a cookie with
                        // no domain or path.
                        List<HttpCookie> cookieList = HttpCookie.parse(cookieData);
                        if (cookieList == null) {
                            continue;
                        }

                        for (HttpCookie cookie : cookieList) {
                            // A phpsessid from the WebView is imported only when webViewPath's
                            // host equals the forum host exactly. Before it is added, every
                            // phpsessid already in the shared store is removed, so one session id
                            // remains. Other cookies are imported whatever the host.
                            if (cookie != null && (!cookie.getName().equalsIgnoreCase("phpsessid") || host.equalsIgnoreCase(ForumUrls.host))) {
                                if (cookie.getName().equalsIgnoreCase("phpsessid")) {
                                    for (HttpCookie originalCookie : new java.util.ArrayList<>(HttpHelper.getCookieManager().getCookieStore().getCookies())) {
                                        if (originalCookie.getName().equalsIgnoreCase("phpsessid")) {
                                            HttpHelper.getCookieManager().getCookieStore().remove(null, originalCookie);
                                        }
                                    }
                                }
                                HttpHelper.getCookieManager().getCookieStore().add(null, cookie);
                            }
                        }
                    }
                }
                // The web view takes one cookie per call.
                for (HttpCookie cookie : HttpHelper.getCookieManager().getCookieStore().getCookies()) {
                    // These are written without domain or path, so each one is stored for the host
                    // of webViewPath, including cookies that came from other hosts.
                    webViewCookieManager.setCookie(webViewPath, cookie.getName() + "=" + cookie.getValue());
                }
            }
        } else {
            // remove all web view cookies
            List<HttpCookie> cookies = HttpHelper.getCookieManager().getCookieStore().getCookies();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // removeAllCookies exists from API level 21; older levels use removeAllCookie.
                webViewCookieManager.removeAllCookies(null);
            } else {
                webViewCookieManager.removeAllCookie();
            }
            // put all HTTP cookies into web view
            for (HttpCookie cookie : cookies) {
                if (cookie == null) {
                    continue;
                }

                webViewCookieManager.setCookie(webViewPath, cookie.getName() + "=" + cookie.getValue() +
                        "; domain=" + (cookie.getDomain() != null ? cookie.getDomain() : ForumUrls.host) +
                        "; path=" + (cookie.getPath() != null ? cookie.getPath() : "/"));
            }
            // From here on, calls without a WebView no longer reach this branch.
            cookiesLoaded = true;
        }
    }
}
