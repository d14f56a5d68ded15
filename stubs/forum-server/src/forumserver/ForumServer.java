/*
 * Serves each connection on a pooled daemon thread: serve() reads the request line, headers and
 * body, parse() fills a Req with path, parameters, upload and session uid, and route() hands it by
 * path to the API modules, the chat plugin or the web pages, all while holding the server's lock,
 * so handlers never run side by side. Handlers write their answer (status, type, body, extra
 * headers) into the Req, which serve() then sends. State changes go through the add* helpers,
 * whose ids come from next(); reset() gives the seeded records their datelines and ids the same
 * way.
 */
package forumserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the forum site: a small HTTP/1.1 server on a plain ServerSocket (one request per
 * connection). Not com.sun.net.httpserver: that one writes "Set-cookie", and the JDK client's
 * getHeaderFields() map, which HttpHelper reads, is case-sensitive. Its state is the seed file
 * (data/seed.json) read into memory and changed by the requests; every answer is computed from the
 * request and that state. Sessions are kept by the PHPSESSID cookie. The validation codes it
 * "mails" and the other events it notes go to log().
 */
public class ForumServer {
    static final int PPP = 15, TPP = 15, NOTICE_PAGE = 30, PM_PAGE = 10;
    static final String NOT_LOGGED_IN = "Please log in first.", CLOSED = "The forum is closed for maintenance.";
    static final List<String> MEMBER_MODULES = Arrays.asList("mypm", "sendpm", "sendreply", "favthread", "report", "formhash", "notice");
    static final List<String> CLOSABLE_MODULES = Arrays.asList("forumindex", "forumdisplay", "viewthread", "hotthread", "newthreads", "mypm", "sendpm", "sendreply", "notice");

    final File data = new File(System.getProperty("forum.data", "stubs/forum-server/data"));
    final SecureRandom random = new SecureRandom();
    final String secret = Long.toHexString(random.nextLong());
    final Map<String, Integer> sessions = new HashMap<>();
    /** auth of a login that waits for its e-mail validation -> {uid, code mailed last or null} */
    final Map<String, String[]> pending = new HashMap<>();
    /** session of a password login that must still finish the web login page -> its auth */
    final Map<String, String> webLogins = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Integer> ids = new HashMap<>();
    final List<String> log = new ArrayList<>();
    final ServerSocket socket;
    final ExecutorService pool;
    final Thread acceptor;
    JSONObject state;
    String lastCode;

    /** Starts the server on localhost at the given port (80 is what the app's URLs expect). */
    public static ForumServer start(int port) throws IOException {
        return new ForumServer(port);
    }

    ForumServer(int port) throws IOException {
        reset();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "forum-server");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "forum-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        ForumServer server = start(port);
        System.out.println("Forum stand-in on http://localhost:" + port + "/ (data: " + server.data.getAbsolutePath() + ")");
        server.acceptor.join();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** Reseeds the state from the data file and drops sessions, pending logins, uploads and the log. */
    public synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(new File(data, "seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the seed file in " + data.getAbsolutePath(), e);
        }
        sessions.clear();
        pending.clear();
        webLogins.clear();
        uploads.clear();
        ids.clear();
        log.clear();
        lastCode = null;
        try {
            for (JSONObject t : list(state.getJSONArray("threads"))) {
                for (JSONObject p : list(t.getJSONArray("posts"))) stamp(p, "pid", "pid");
            }
            for (JSONObject c : list(state.getJSONArray("chat"))) stamp(c, "pid", "chat");
            for (JSONObject c : list(state.getJSONArray("pms"))) {
                for (JSONObject m : list(c.getJSONArray("messages"))) stamp(m, "pmid", "pmid");
            }
            for (JSONObject n : list(state.getJSONArray("notices"))) stamp(n, "id", "notice");
            state.put("reports", new JSONArray()).put("devices", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines the server has "mailed" (validation codes) or noted (reports, pushes, pings, payments). */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The live state, shaped like seed.json (datelines in seconds, ids filled in, plus reports and devices). */
    public synchronized JSONObject state() {
        return state;
    }

    /** The e-mail validation code mailed last, or null. */
    public synchronized String validationCode() {
        return lastCode;
    }

    /** Another user's actions, for tests: each goes through the same code as the request would. */
    public synchronized int chatPost(int uid, String message) throws JSONException {
        return addChat(uid, escape(message));
    }

    public synchronized int reply(int uid, int tid, String message) throws JSONException {
        return addPost(thread(tid), uid, escape(message));
    }

    public synchronized int sendPm(int fromUid, int toUid, String message) throws JSONException {
        return addPm(conversation(fromUid, toUid), fromUid, escape(message));
    }

    public synchronized int notice(int uid, int authorId, String note) throws JSONException {
        return addNotice(uid, authorId, note);
    }

    // ---- plumbing ------------------------------------------------------------------------------

    static class Req {
        final Map<String, String> params = new HashMap<>();
        final List<String[]> headers = new ArrayList<>();
        String path, host, sid, fileName, type = "application/json; charset=utf-8";
        byte[] file, body;
        int uid, status = 200;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int num(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    void serve(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] start = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.merge(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim(), (x, y) -> x + ";" + y);
            }
            if (start.length < 2) return;
            byte[] body = in.readNBytes(headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0);
            Req r = new Req();
            try {
                synchronized (this) {
                    parse(r, start[1], headers, body);
                    route(r);
                }
            } catch (Exception e) {
                r.status = 500;
                r.type = "text/plain; charset=utf-8";
                r.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            byte[] b = r.body == null ? new byte[0] : r.body;
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 302 ? " Found" : r.status == 404 ? " Not Found" : " Error"));
            head.append("\r\nContent-Type: ").append(r.type).append("\r\nContent-Length: ").append(b.length).append("\r\nConnection: close\r\n");
            for (String[] h : r.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    void parse(Req r, String target, Map<String, String> headers, byte[] body) {
        int q = target.indexOf('?');
        r.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8);
        r.host = headers.getOrDefault("host", "localhost");
        form(r, q < 0 ? null : target.substring(q + 1));
        String type = headers.get("content-type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(r, body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
        for (String c : headers.getOrDefault("cookie", "").split("[;,]")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) r.sid = kv[1].replace("\"", "");
        }
        Integer uid = r.sid == null ? null : sessions.get(r.sid);
        r.uid = uid == null ? 0 : uid;
    }

    static void form(Req r, String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            r.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void multipart(Req r, byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0) continue;
            String head = part.substring(0, i), content = part.substring(i + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.fileName = new File(file.group(1)).getName();
                r.file = bytes;
            } else {
                r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    void route(Req r) throws Exception {
        String p = r.path, id = r.get("id");
        Matcher threadPage = Pattern.compile("/thread-(\\d+)-(\\d+)-\\d+\\.html").matcher(p);
        if (p.startsWith("/api/mobile") || p.equals("/plugin.php") && id.equals("torrotor_api:api")) {
            module(r, r.get("module"));
        } else if (p.equals("/plugin.php") && id.equals("chatforum:api")) {
            chat(r);
        } else if (p.equals("/plugin.php") && id.equals("webtech_connect:api")) {
            json(r, api(vars(r).put("fb_url", r.uid > 0 ? JSONObject.NULL : base(r) + "/plugin.php?id=webtech_connect:connect&type=facebook"), null, null));
        } else if (p.equals("/plugin.php") && id.equals("webtech_connect:connect") && r.get("do").equals("googletoken")) {
            google(r);
        } else if (p.equals("/plugin.php") && id.equals("webtech_connect:connect")) {
            html(r, "Connect with Facebook", "<p>Facebook is not reachable from this forum. <a href=\"member.php?mod=logging&amp;action=login\">Log in with your forum account</a>.</p>");
        } else if (p.equals("/uc_server/avatar.php")) {
            JSONObject u = user(r.num("uid"));
            String f = u == null ? "" : u.optString("avatar");
            file(r, new File(data, "avatar/" + (f.isEmpty() ? "noavatar.gif" : f)));
        } else if (p.startsWith("/static/image/smiley/")) {
            file(r, new File(data, "smiley/" + p.substring("/static/image/smiley/".length())));
        } else if (p.startsWith("/data/attachment/")) {
            byte[] b = uploads.get(p.substring(1));
            if (b != null) bytes(r, p, b);
            else file(r, new File(data, p.substring("/data/".length())));
        } else if (p.equals("/member.php")) {
            member(r);
        } else if (p.equals("/home.php")) {
            space(r);
        } else if (threadPage.matches()) {
            threadPage(r, Integer.parseInt(threadPage.group(1)), Integer.parseInt(threadPage.group(2)));
        } else if (p.equals("/forum.php") || p.equals("/") || p.equals("/index.php")) {
            forumPage(r);
        } else {
            html(r, "Not found", "<p>There is no page at " + esc(p) + ".</p>");
            r.status = 404;
        }
    }

    // ---- the API modules -----------------------------------------------------------------------

    void module(Req r, String module) throws Exception {
        if (state.getJSONObject("settings").optString("bbclosed").equals("1") && CLOSABLE_MODULES.contains(module)) {
            refuse(r, module, "board_closed", CLOSED);
            return;
        }
        if (r.uid == 0 && MEMBER_MODULES.contains(module)) {
            refuse(r, module, "to_login", NOT_LOGGED_IN);
            return;
        }
        switch (module) {
            case "login": if (r.get("action").equals("logout")) logout(r); else login(r); break;
            case "security": resendCode(r); break;
            case "forumindex": forumIndex(r); break;
            case "forumdisplay": forumDisplay(r); break;
            case "viewthread": viewThread(r); break;
            case "sendreply": sendReply(r); break;
            case "hotthread": threadList(r, Comparator.comparingInt((JSONObject t) -> -replies(t)).thenComparingInt(t -> -t.optInt("views")), 10); break;
            case "newthreads": threadList(r, Comparator.comparingLong((JSONObject t) -> -firstPost(t).optLong("dateline")), 20); break;
            case "mypm": myPm(r); break;
            case "sendpm": sendPm(r); break;
            case "favthread": favThread(r); break;
            case "notice": notices(r); break;
            case "report": report(r); break;
            case "medal":
                log.add("keep-alive ping from uid " + r.uid);
                json(r, api(vars(r).put("medals", new JSONArray()), null, null));
                break;
            case "formhash": json(r, api(vars(r).put("_formhash", formhash(r)), null, null)); break;
            case "smiley": smilies(r); break;
            case "apnserver": push(r); break;
            default: json(r, api(vars(r), "undefined_action", "Undefined action: " + module));
        }
    }

    /** Each caller reads its own error shape: a Message or an "error" text. */
    void refuse(Req r, String module, String val, String text) throws JSONException {
        if (module.equals("notice") || module.equals("newthreads")) json(r, obj("error", text));
        else if (module.equals("hotthread")) json(r, api(vars(r), val, text).put("messagestr", text));
        else json(r, api(vars(r), val, text));
    }

    void login(Req r) throws JSONException {
        if (r.params.containsKey("lastvalidationcode")) {
            String[] p = pending.get(r.get("auth"));
            if (p == null || p[1] == null || !p[1].equals(r.get("lastvalidationcode").trim())) {
                json(r, api(vars(r), "login_validation_invalid", "The validation code is wrong or has expired."));
                return;
            }
            pending.remove(r.get("auth"));
            loginOk(r, user(Integer.parseInt(p[0])));
            return;
        }
        JSONObject u = findUser(r.get("username"));
        String error = loginError(u, r);
        if (error != null) {
            json(r, api(vars(r), u == null || !u.optString("password").equals(r.get("password")) ? "login_invalid" : "login_question_invalid", error));
        } else if (u.optBoolean("validate")) {
            String auth = token();
            pending.put(auth, new String[]{u.optString("uid"), null});
            JSONArray emails = new JSONArray();
            for (int i = 0; i < u.getJSONArray("emails").length(); i++) emails.put(obj("email", u.getJSONArray("emails").getString(i)));
            json(r, api(vars(r).put("emails", emails).put("attemptuid", u.optString("uid")), "auth||" + auth,
                    "Your account must be validated by e-mail: choose an address, send the code and enter it."));
        } else if (u.optBoolean("weblogin")) {
            // the password is right, but the member must finish the web login page: until then the session is a guest's
            loginOk(r, obj("uid", 0, "username", u.optString("username")));
            webLogins.put(r.sid, token());
            log.add("web login asked of " + u.optString("username") + " with auth " + webLogins.get(r.sid));
        } else {
            loginOk(r, u);
        }
    }

    String loginError(JSONObject u, Req r) {
        if (u == null || !u.optString("password").equals(r.get("password"))) return "Login failed: the username or password is wrong.";
        if (u.optInt("questionid") != 0 && (u.optInt("questionid") != r.num("questionid") || !u.optString("answer").equalsIgnoreCase(r.get("answer").trim()))) {
            return "Login failed: the security question or its answer is wrong.";
        }
        return null;
    }

    void loginOk(Req r, JSONObject u) throws JSONException {
        startSession(r, u);
        json(r, api(vars(r), "location_login_succeed_mobile", "Welcome back, " + u.optString("username") + "."));
    }

    void startSession(Req r, JSONObject u) {
        if (r.sid != null) sessions.remove(r.sid);
        r.sid = token();
        r.uid = u.optInt("uid");
        sessions.put(r.sid, r.uid);
        r.headers.add(new String[]{"Set-Cookie", "PHPSESSID=" + r.sid + "; path=/"});
    }

    void endSession(Req r) {
        if (r.sid != null) sessions.remove(r.sid);
        r.uid = 0;
        r.sid = null;
        r.headers.add(new String[]{"Set-Cookie", "PHPSESSID=deleted; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/"});
    }

    void logout(Req r) throws JSONException {
        endSession(r);
        json(r, api(vars(r), "logout_succeed", "You have logged out."));
    }

    /** securityValidateUrl: mails a fresh code for a pending login to one of the user's addresses. */
    void resendCode(Req r) throws JSONException {
        String[] p = pending.get(r.get("auth"));
        JSONObject u = p == null ? null : user(Integer.parseInt(p[0]));
        String email = r.get("attemptemail");
        if (u == null || !u.getJSONArray("emails").toString().contains("\"" + email + "\"") || !p[0].equals(r.get("attemptuid"))) {
            json(r, api(vars(r), "validation_invalid", "The validation request has expired; please log in again."));
            return;
        }
        p[1] = lastCode = String.valueOf(100000 + random.nextInt(900000));
        log.add("mail to " + email + ": your validation code is " + p[1]);
        json(r, api(vars(r), "validation_email_sent", "A validation code has been sent to " + email + "."));
    }

    void google(Req r) throws JSONException {
        String token = r.get("id_token");
        JSONObject u = token.isEmpty() ? null : find("users", "google_token", token);
        if (u == null) json(r, api(vars(r), "google_login_failed", "Google sign-in failed: this account is not connected to the forum."));
        else loginOk(r, u);
    }

    void forumIndex(Req r) throws JSONException {
        JSONObject v = vars(r);
        // a session cookie the forum no longer knows, or one waiting for the web login: the member must log in on the web
        if (r.sid != null && r.uid == 0) v.put("auth", webLogins.getOrDefault(r.sid, token()));
        JSONArray cats = new JSONArray(), forums = new JSONArray();
        for (JSONObject c : children(0)) {
            JSONArray fids = new JSONArray();
            for (JSONObject f : children(c.optInt("fid"))) {
                fids.put(f.optString("fid"));
                forums.put(forumRow(f));
            }
            cats.put(obj("fid", c.optString("fid"), "name", c.optString("name"), "forums", fids));
        }
        json(r, api(v.put("catlist", cats).put("forumlist", forums), null, null));
    }

    void forumDisplay(Req r) throws JSONException {
        JSONObject f = find("forums", "fid", r.num("fid"));
        if (f == null || f.optInt("fup") == 0) {
            json(r, api(vars(r), "forum_nonexistence", "The forum does not exist."));
            return;
        }
        List<JSONObject> threads = threadsOf(f.optInt("fid"));
        int page = Math.max(1, r.num("page"));
        JSONArray rows = new JSONArray(), subs = new JSONArray();
        for (int i = (page - 1) * TPP; i < Math.min(threads.size(), page * TPP); i++) rows.put(threadRow(threads.get(i)));
        for (JSONObject s : children(f.optInt("fid"))) subs.put(forumRow(s));
        json(r, api(vars(r).put("forum", forumRow(f)).put("forum_threadlist", rows).put("sublist", subs).put("page", String.valueOf(page)), null, null));
    }

    void viewThread(Req r) throws JSONException {
        JSONObject t = thread(r.num("tid"));
        if (t == null) {
            noThread(r);
            return;
        }
        int page = Math.max(1, r.num("page"));
        if (page == 1) t.put("views", t.optInt("views") + 1);
        JSONObject f = find("forums", "fid", t.optInt("fid"));
        boolean locked = locked(t, r.uid);
        JSONArray posts = t.getJSONArray("posts"), rows = new JSONArray();
        for (int i = (page - 1) * PPP; i < Math.min(posts.length(), page * PPP); i++) {
            JSONObject p = posts.getJSONObject(i);
            int author = p.optInt("authorid");
            JSONObject row = obj("pid", p.optString("pid"), "tid", t.optString("tid"), "first", i == 0 ? "1" : "0",
                    "position", String.valueOf(i + 1), "author", name(author), "username", name(author), "authorid", String.valueOf(author),
                    "dateline", date(p.optLong("dateline")), "dbdateline", p.optString("dateline"),
                    "message", locked && i == 0 ? "<i>This thread is for sale: buy it for " + t.optInt("price") + " credits to read it.</i>" : render(p.optString("message")));
            JSONArray aids = p.optJSONArray("attach");
            if (aids != null && !(locked && i == 0)) {
                JSONObject attachments = new JSONObject();
                JSONArray images = new JSONArray();
                for (int j = 0; j < aids.length(); j++) {
                    String aid = aids.getString(j);
                    JSONObject a = state.getJSONObject("attachments").getJSONObject(aid);
                    attachments.put(aid, obj("aid", aid, "tid", t.optString("tid"), "pid", p.optString("pid"), "filename", a.optString("filename"),
                            "url", "data/attachment/forum/", "attachment", a.optString("file"), "isimage", a.optString("isimage"), "aid_encoded", encodeAid(aid, t.optInt("tid"))));
                    if (a.optString("isimage").equals("1")) images.put(aid);
                }
                row.put("attachments", attachments);
                if (images.length() > 0) row.put("imagelist", images);
            }
            rows.put(row);
        }
        JSONObject first = firstPost(t);
        json(r, api(vars(r).put("thread", obj("tid", t.optString("tid"), "fid", t.optString("fid"), "subject", t.optString("subject"),
                        "author", name(first.optInt("authorid")), "authorid", first.optString("authorid"), "replies", String.valueOf(replies(t)),
                        "views", t.optString("views"), "price", String.valueOf(t.optInt("price")), "dateline", date(first.optLong("dateline"))))
                .put("postlist", rows).put("forum_threadpay", locked).put("page", String.valueOf(page))
                .put("forum", obj("fid", f.optString("fid"), "name", f.optString("name"))), null, null));
    }

    void noThread(Req r) throws JSONException {
        json(r, api(vars(r), "thread_nonexistence", "The thread does not exist or has been deleted."));
    }

    void sendReply(Req r) throws JSONException {
        JSONObject t = thread(r.num("tid"));
        if (t == null) {
            noThread(r);
        } else if (r.get("message").trim().isEmpty()) {
            json(r, api(vars(r), "post_sm_isnull", "Please enter the message of your reply."));
        } else {
            int pid = addPost(t, r.uid, escape(r.get("message")));
            json(r, api(vars(r).put("tid", t.optString("tid")).put("pid", String.valueOf(pid)).put("fid", t.optString("fid")),
                    "post_reply_succeed", "Your reply has been posted."));
        }
    }

    /** hotthread (by replies, then views) and newthreads (by date): both derived from the threads. */
    void threadList(Req r, Comparator<JSONObject> order, int max) throws JSONException {
        List<JSONObject> threads = list(state.getJSONArray("threads"));
        threads.sort(order);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < Math.min(max, threads.size()); i++) rows.put(threadRow(threads.get(i)));
        json(r, api(vars(r).put("data", rows), null, null));
    }

    void myPm(Req r) throws JSONException {
        JSONArray rows = new JSONArray();
        if (r.get("subop").equals("view")) {
            JSONObject c = find("pms", "plid", r.num("plid"));
            if (c == null || !members(c).contains(r.uid)) {
                json(r, api(vars(r), "pm_nonexistence", "The conversation does not exist."));
                return;
            }
            JSONArray unread = c.getJSONArray("unread");
            for (int i = unread.length() - 1; i >= 0; i--) if (unread.getInt(i) == r.uid) unread.remove(i);
            for (JSONObject m : list(c.getJSONArray("messages"))) rows.put(pmRow(c, m, r.uid));
        } else {
            List<JSONObject> convs = new ArrayList<>();
            for (JSONObject c : list(state.getJSONArray("pms"))) if (members(c).contains(r.uid)) convs.add(c);
            convs.sort(Comparator.comparingLong((JSONObject c) -> -lastMessage(c).optLong("dateline")));
            int page = Math.max(1, r.num("page"));
            convs = convs.subList(Math.min(convs.size(), (page - 1) * PM_PAGE), Math.min(convs.size(), page * PM_PAGE));
            for (JSONObject c : convs) {
                JSONObject m = lastMessage(c), row = pmRow(c, m, r.uid);
                row.put("isnew", has(c.getJSONArray("unread"), r.uid) ? "1" : "0")
                        .put("subject", c.optString("subject")).put("lastauthorid", m.optString("authorid")).put("lastauthor", name(m.optInt("authorid")));
                rows.put(row);
            }
        }
        json(r, api(vars(r).put("list", rows).put("count", String.valueOf(rows.length())), null, null));
    }

    JSONObject pmRow(JSONObject c, JSONObject m, int viewer) throws JSONException {
        int author = m.optInt("authorid"), other = otherMember(c, viewer);
        return obj("plid", c.optString("plid"), "pmid", m.optString("pmid"), "authorid", String.valueOf(author), "msgfromid", String.valueOf(author),
                "msgfrom", name(author), "touid", String.valueOf(other), "tousername", name(other),
                "message", render(m.optString("message")), "dateline", m.optString("dateline"));
    }

    void sendPm(Req r) throws JSONException {
        JSONObject c = find("pms", "plid", r.num("plid"));
        if (c == null || !members(c).contains(r.uid)) {
            c = user(r.num("touid")) == null || r.num("touid") == r.uid ? null : conversation(r.uid, r.num("touid"));
        }
        if (r.get("message").trim().isEmpty()) {
            json(r, api(vars(r), "pm_message_empty", "Please enter the message."));
        } else if (c == null) {
            json(r, api(vars(r), "pm_send_user_nonexistence", "The recipient does not exist."));
        } else {
            int pmid = addPm(c, r.uid, escape(r.get("message")));
            json(r, api(vars(r).put("pmid", String.valueOf(pmid)).put("plid", c.optString("plid")), "do_success", "Your message has been sent."));
        }
    }

    void favThread(Req r) throws JSONException {
        JSONObject t = thread(r.num("id")), u = user(r.uid);
        if (t == null) {
            noThread(r);
            return;
        }
        if (!u.has("favourites")) u.put("favourites", new JSONArray());
        JSONArray favs = u.getJSONArray("favourites");
        if (has(favs, t.optInt("tid"))) {
            json(r, api(vars(r), "favorite_repeat", "This thread is already in your favourites."));
        } else {
            favs.put(t.optInt("tid"));
            json(r, api(vars(r), "favorite_do_success", "The thread has been added to your favourites."));
        }
    }

    /** The notice plugin answers at the top level: {"list": {id: notice}, "count": n} or {"error": text}. */
    void notices(Req r) throws JSONException {
        boolean unread = r.get("type").equals("unread");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : list(state.getJSONArray("notices"))) if (n.optInt("uid") == r.uid && n.optBoolean("new") == unread) mine.add(n);
        mine.sort(Comparator.comparingLong((JSONObject n) -> -n.optLong("dateline")));
        int page = Math.max(1, r.num("page"));
        JSONObject rows = new JSONObject();
        for (int i = (page - 1) * NOTICE_PAGE; i < Math.min(mine.size(), page * NOTICE_PAGE); i++) {
            JSONObject n = mine.get(i);
            rows.put(n.optString("id"), obj("id", n.optString("id"), "authorid", n.optString("authorid"), "author", name(n.optInt("authorid")),
                    "note", n.optString("note"), "dateline", n.optString("dateline"), "new", n.optBoolean("new") ? "1" : "0"));
        }
        json(r, obj("list", rows, "count", String.valueOf(mine.size())));
    }

    void report(Req r) throws JSONException {
        if (r.get("message").trim().isEmpty()) {
            json(r, api(vars(r), "report_reason_empty", "Please enter the reason of your report."));
            return;
        }
        state.getJSONArray("reports").put(obj("uid", r.uid, "rtype", r.get("rtype"), "rid", r.get("rid"), "tid", r.get("tid"),
                "message", r.get("message"), "dateline", now()));
        log.add("report of " + r.get("rtype") + " " + r.get("rid") + " in thread " + r.get("tid") + " by " + name(r.uid) + ": " + r.get("message"));
        json(r, api(vars(r), "report_succeed", "Thank you, your report has been received."));
    }

    void smilies(Req r) throws JSONException {
        JSONObject types = state.getJSONObject("smileytypes"), out = new JSONObject();
        JSONArray groups = new JSONArray();
        for (java.util.Iterator<String> it = types.keys(); it.hasNext(); ) {
            String typeid = it.next();
            if (!r.get("typeid").isEmpty() && !r.get("typeid").equals(typeid)) continue;
            JSONObject type = types.getJSONObject(typeid);
            out.put(typeid, obj("available", type.optString("available"), "name", type.optString("name"),
                    "displayorder", type.optString("displayorder"), "directory", type.optString("directory")));
            JSONArray group = new JSONArray();
            for (JSONObject s : list(state.getJSONArray("smilies"))) {
                if (s.optString("typeid").equals(typeid)) {
                    group.put(obj("id", s.optString("id"), "typeid", typeid, "code", s.optString("code"), "url", s.optString("url"),
                            "image", type.optString("directory") + "/" + s.optString("url")));
                }
            }
            groups.put(group);
        }
        JSONObject v = vars(r).put("smilies", groups);
        if (r.get("typeid").isEmpty()) v.put("smileytypes", out);
        json(r, api(v, null, null));
    }

    void push(Req r) throws JSONException {
        String action = r.get("do"), device = r.get("deviceid");
        if (!action.equals("register") && !action.equals("unregister")) {
            json(r, api(vars(r), "undefined_action", "Undefined action."));
            return;
        }
        JSONArray devices = state.getJSONArray("devices");
        for (int i = devices.length() - 1; i >= 0; i--) if (devices.getJSONObject(i).optString("deviceid").equals(device)) devices.remove(i);
        if (action.equals("register")) devices.put(obj("deviceid", device, "uid", r.uid));
        log.add("push " + action + " of device " + device + " for uid " + r.uid);
        json(r, api(vars(r), "do_success", action.equals("register") ? "The device is registered." : "The device is unregistered."));
    }

    /** The chat plugin: {"error": false, ...} or {"error": true, "error_msg": text}. */
    void chat(Req r) throws JSONException {
        String action = r.get("action");
        boolean closed = state.getJSONObject("settings").optString("bbclosed").equals("1");
        if (action.equals("list")) {
            if (closed) {
                json(r, obj("error", true, "error_msg", CLOSED));
                return;
            }
            List<JSONObject> all = list(state.getJSONArray("chat"));
            int last = r.num("lastpid"), from = last > 0 ? 0 : Math.max(0, all.size() - 20);
            JSONArray rows = new JSONArray();
            for (JSONObject c : all.subList(from, all.size())) {
                if (c.optInt("pid") <= last) continue;
                int author = c.optInt("authorid");
                rows.put(obj("pid", c.optString("pid"), "authorid", String.valueOf(author), "author", name(author),
                        "avatar", base(r) + "/uc_server/avatar.php?uid=" + author + "&size=small", "dateline", c.optString("dateline"),
                        "message", render(c.optString("message"))));
            }
            json(r, obj("error", false, "chatlist", rows));
        } else if (action.equals("post")) {
            if (closed || r.uid == 0 || r.get("message").trim().isEmpty()) {
                json(r, obj("error", true, "error_msg", closed ? CLOSED : r.uid == 0 ? NOT_LOGGED_IN : "The message is empty."));
                return;
            }
            json(r, obj("error", false, "pid", String.valueOf(addChat(r.uid, escape(r.get("message"))))));
        } else if (action.equals("preupload")) {
            if (r.uid == 0) {
                text(r, "not_loggedin");
            } else if (r.file == null || !isImage(r.file)) {
                json(r, obj("error", true, "error_msg", "Only image files can be uploaded to the chat."));
            } else {
                String path = store(r, "chat");
                JSONObject o = obj("error", false, "aid", path.replaceAll("\\D", ""), "url", path);
                if (r.get("withpost").equals("1")) o.put("pid", String.valueOf(addChat(r.uid, "<img src=\"" + path + "\" />")));
                json(r, o);
            }
        } else {
            json(r, obj("error", true, "error_msg", "Undefined action."));
        }
    }

    // ---- the web pages -------------------------------------------------------------------------

    void member(Req r) throws JSONException {
        String mod = r.get("mod"), action = r.get("action");
        if (mod.equals("logging") && action.equals("logout")) {
            endSession(r);
            redirect(r, "forum.php");
        } else if (mod.equals("register")) {
            String name = r.get("username").trim(), error = null;
            if (r.params.containsKey("regsubmit")) {
                if (name.isEmpty() || r.get("password").isEmpty() || !r.get("email").contains("@")) error = "Please fill in a username, a password and an e-mail address.";
                else if (findUser(name) != null) error = "The username " + name + " is taken.";
                else {
                    int uid = 0;
                    for (JSONObject u : list(state.getJSONArray("users"))) uid = Math.max(uid, u.optInt("uid"));
                    JSONObject u = obj("uid", uid + 1, "username", name, "password", r.get("password"), "questionid", 0, "answer", "",
                            "emails", new JSONArray().put(r.get("email")), "credits", 0, "groupid", 10, "avatar", "");
                    state.getJSONArray("users").put(u);
                    startSession(r, u);
                    redirect(r, "forum.php");
                    return;
                }
            }
            html(r, "Register", (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                    + "<form method=\"post\" action=\"member.php?mod=register\"><input type=\"hidden\" name=\"regsubmit\" value=\"yes\">"
                    + "<p>Username <input name=\"username\" value=\"" + esc(name) + "\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                    + "<p>E-mail <input name=\"email\"></p><p><button type=\"submit\">Register</button></p></form>");
        } else {
            String error = null;
            if (r.params.containsKey("loginsubmit")) {
                JSONObject u = findUser(r.get("username"));
                error = loginError(u, r);
                if (error == null && u.optBoolean("validate")) error = "Your account must be validated by e-mail: please log in with the app.";
                if (error == null) {
                    startSession(r, u);
                    redirect(r, "forum.php");
                    return;
                }
            }
            html(r, "Log in", (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                    + (r.uid > 0 ? "<p>You are logged in as " + esc(name(r.uid)) + ".</p>" : "")
                    + "<form method=\"post\" action=\"member.php?mod=logging&amp;action=login\"><input type=\"hidden\" name=\"loginsubmit\" value=\"yes\">"
                    + "<p>Username <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                    + "<p>Security question <input name=\"questionid\" value=\"0\"> Answer <input name=\"answer\"></p>"
                    + "<p><button type=\"submit\">Log in</button> <a href=\"member.php?mod=register\">Register</a></p></form>");
        }
    }

    void forumPage(Req r) throws Exception {
        String mod = r.get("mod");
        if (mod.equals("redirect") && thread(r.num("ptid")) != null) {
            redirect(r, "thread-" + r.num("ptid") + "-1-1.html");
        } else if (mod.equals("forumdisplay") && find("forums", "fid", r.num("fid")) != null) {
            JSONObject f = find("forums", "fid", r.num("fid"));
            StringBuilder b = new StringBuilder("<ul>");
            for (JSONObject s : children(f.optInt("fid"))) b.append("<li><a href=\"forum.php?mod=forumdisplay&amp;fid=").append(s.optInt("fid")).append("\">").append(esc(s.optString("name"))).append("</a></li>");
            for (JSONObject t : threadsOf(f.optInt("fid"))) b.append(threadLink(t));
            html(r, f.optString("name"), b.append("</ul>").toString());
        } else if (mod.equals("misc") && r.get("action").equals("pay")) {
            pay(r);
        } else if (mod.equals("attachment")) {
            String[] decoded = new String(Base64.getUrlDecoder().decode(r.get("aid")), StandardCharsets.UTF_8).split("\\|");
            JSONObject a = state.getJSONObject("attachments").getJSONObject(decoded[0]);
            file(r, new File(data, "attachment/forum/" + a.optString("file")));
            r.headers.add(new String[]{"Content-Disposition", "attachment; filename=\"" + a.optString("filename") + "\""});
        } else {
            StringBuilder b = new StringBuilder();
            for (JSONObject c : children(0)) {
                b.append("<h2>").append(esc(c.optString("name"))).append("</h2><ul>");
                for (JSONObject f : children(c.optInt("fid"))) {
                    b.append("<li><a href=\"forum.php?mod=forumdisplay&amp;fid=").append(f.optInt("fid")).append("\">").append(esc(f.optString("name")))
                            .append("</a> (").append(todayPosts(f.optInt("fid"))).append(" today)</li>");
                }
                b.append("</ul>");
            }
            html(r, "Forums", (r.uid > 0 ? "<p>" + esc(name(r.uid)) + " | <a href=\"member.php?mod=logging&amp;action=logout\">Log out</a></p>"
                    : "<p><a href=\"member.php?mod=logging&amp;action=login\">Log in</a> | <a href=\"member.php?mod=register\">Register</a></p>") + b);
        }
    }

    void threadPage(Req r, int tid, int page) throws JSONException {
        JSONObject t = thread(tid);
        if (t == null) {
            html(r, "Thread not found", "<p>The thread does not exist or has been deleted.</p>");
            r.status = 404;
            return;
        }
        boolean locked = locked(t, r.uid);
        JSONArray posts = t.getJSONArray("posts");
        StringBuilder b = new StringBuilder();
        for (int i = (page - 1) * PPP; i < Math.min(posts.length(), page * PPP); i++) {
            JSONObject p = posts.getJSONObject(i);
            b.append("<div class=\"post\" id=\"pid").append(p.optString("pid")).append("\"><p><b>").append(esc(name(p.optInt("authorid"))))
                    .append("</b> ").append(date(p.optLong("dateline"))).append("</p>");
            if (locked && i == 0) {
                b.append("<p>This thread is for sale: <a href=\"forum.php?mod=misc&amp;action=pay&amp;tid=").append(tid).append("&amp;pid=")
                        .append(p.optString("pid")).append("\">buy it for ").append(t.optInt("price")).append(" credits</a> to read it.</p></div>");
                continue;
            }
            b.append("<div>").append(render(p.optString("message")).replaceAll("\\[attach]\\d+\\[/attach]", "")).append("</div>");
            JSONArray aids = p.optJSONArray("attach");
            for (int j = 0; aids != null && j < aids.length(); j++) {
                JSONObject a = state.getJSONObject("attachments").getJSONObject(aids.getString(j));
                b.append(a.optString("isimage").equals("1") ? "<p><img src=\"data/attachment/forum/" + a.optString("file") + "\"></p>"
                        : "<p><a href=\"forum.php?mod=attachment&amp;aid=" + encodeAid(aids.getString(j), tid) + "\">" + esc(a.optString("filename")) + "</a></p>");
            }
            b.append("</div>");
        }
        int pages = Math.max(1, (posts.length() + PPP - 1) / PPP);
        for (int i = 1; i <= pages; i++) b.append(i == page ? " " + i : " <a href=\"thread-" + tid + "-" + i + "-1.html\">" + i + "</a>");
        html(r, t.optString("subject"), b.toString());
    }

    /** The buy page of a paid thread; buying takes the member's own submit and enough credits. */
    void pay(Req r) throws JSONException {
        JSONObject t = thread(r.num("tid")), u = user(r.uid);
        if (t == null || t.optInt("price") <= 0) {
            html(r, "Nothing to buy", "<p>This thread is not for sale.</p>");
            return;
        }
        String title = "Buy " + t.optString("subject"), text = "<p>The thread costs " + t.optInt("price") + " credits.</p>";
        if (u == null) {
            html(r, title, text + "<p><a href=\"member.php?mod=logging&amp;action=login\">Log in</a> to buy it.</p>");
        } else if (!locked(t, r.uid)) {
            html(r, title, "<p>You can read <a href=\"thread-" + t.optInt("tid") + "-1-1.html\">this thread</a>.</p>");
        } else if (r.params.containsKey("paysubmit") && u.optInt("credits") >= t.optInt("price")) {
            u.put("credits", u.optInt("credits") - t.optInt("price"));
            if (!t.has("buyers")) t.put("buyers", new JSONArray());
            t.getJSONArray("buyers").put(r.uid);
            log.add("payment of " + t.optInt("price") + " credits by " + u.optString("username") + " for thread " + t.optInt("tid"));
            redirect(r, "thread-" + t.optInt("tid") + "-1-1.html");
        } else {
            html(r, title, text + "<p>You have " + u.optInt("credits") + " credits.</p>" + (u.optInt("credits") < t.optInt("price") ? "<p>That is not enough.</p>"
                    : "<form method=\"post\" action=\"forum.php?mod=misc&amp;action=pay&amp;tid=" + t.optInt("tid") + "\"><input type=\"hidden\" name=\"paysubmit\" value=\"yes\"><button type=\"submit\">Buy</button></form>"));
        }
    }

    void space(Req r) throws JSONException {
        int uid = r.num("uid") > 0 ? r.num("uid") : r.uid;
        StringBuilder b = new StringBuilder("<ul>");
        for (JSONObject t : list(state.getJSONArray("threads"))) if (firstPost(t).optInt("authorid") == uid) b.append(threadLink(t));
        html(r, "Threads of " + (uid > 0 ? name(uid) : "a guest"), b.append("</ul>").toString());
    }

    String threadLink(JSONObject t) {
        return "<li><a href=\"thread-" + t.optInt("tid") + "-1-1.html\">" + esc(t.optString("subject")) + "</a> by "
                + esc(name(firstPost(t).optInt("authorid"))) + ", " + replies(t) + " replies</li>";
    }

    // ---- state changes -------------------------------------------------------------------------

    int addPost(JSONObject t, int uid, String message) throws JSONException {
        int pid = next("pid");
        t.getJSONArray("posts").put(obj("pid", pid, "authorid", uid, "message", message, "dateline", now()));
        int author = firstPost(t).optInt("authorid");
        if (author != uid) {
            addNotice(author, uid, "<a href=\"home.php?mod=space&amp;uid=" + uid + "\">" + esc(name(uid)) + "</a> replied to your thread "
                    + "<a href=\"forum.php?mod=redirect&amp;goto=findpost&amp;ptid=" + t.optInt("tid") + "&amp;pid=" + pid + "\">" + esc(t.optString("subject")) + "</a>");
        }
        return pid;
    }

    int addChat(int uid, String message) throws JSONException {
        int pid = next("chat");
        state.getJSONArray("chat").put(obj("pid", pid, "authorid", uid, "message", message, "dateline", now()));
        return pid;
    }

    int addPm(JSONObject c, int uid, String message) throws JSONException {
        int pmid = next("pmid");
        c.getJSONArray("messages").put(obj("pmid", pmid, "authorid", uid, "message", message, "dateline", now()));
        JSONArray unread = new JSONArray();
        for (int m : members(c)) if (m != uid) unread.put(m);
        c.put("unread", unread);
        return pmid;
    }

    int addNotice(int uid, int authorId, String note) throws JSONException {
        int id = next("notice");
        state.getJSONArray("notices").put(obj("id", id, "uid", uid, "authorid", authorId, "note", note, "new", true, "dateline", now()));
        return id;
    }

    /** The conversation of two members, made when they have none. */
    JSONObject conversation(int a, int b) throws JSONException {
        int plid = 0;
        for (JSONObject c : list(state.getJSONArray("pms"))) {
            if (members(c).contains(a) && members(c).contains(b)) return c;
            plid = Math.max(plid, c.optInt("plid"));
        }
        JSONObject c = obj("plid", plid + 1, "members", new JSONArray().put(a).put(b), "unread", new JSONArray(), "subject", "", "messages", new JSONArray());
        state.getJSONArray("pms").put(c);
        return c;
    }

    String store(Req r, String dir) {
        String name = r.fileName == null ? "" : r.fileName, ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String path = "data/attachment/" + dir + "/" + (1000 + next("aid")) + ext.replaceAll("[^.\\w]", "");
        uploads.put(path, r.file);
        log.add("upload of " + name + " (" + r.file.length + " bytes) by " + name(r.uid) + " to " + path);
        return path;
    }

    // ---- reading the state ---------------------------------------------------------------------

    void stamp(JSONObject o, String key, String kind) throws JSONException {
        o.put("dateline", now() - o.optLong("ago"));
        o.remove("ago");
        if (!o.has(key)) o.put(key, next(kind));
    }

    int next(String kind) {
        return ids.merge(kind, 1, Integer::sum);
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    JSONObject find(String list, String key, Object value) {
        for (JSONObject o : list(state.optJSONArray(list))) if (o.optString(key).equals(String.valueOf(value))) return o;
        return null;
    }

    JSONObject user(int uid) {
        return find("users", "uid", uid);
    }

    JSONObject findUser(String login) {
        for (JSONObject u : list(state.optJSONArray("users"))) {
            if (u.optString("username").equalsIgnoreCase(login.trim()) || u.optJSONArray("emails").toString().contains("\"" + login.trim() + "\"")) return u;
        }
        return null;
    }

    String name(int uid) {
        JSONObject u = user(uid);
        return u == null ? "" : u.optString("username");
    }

    JSONObject thread(int tid) {
        return find("threads", "tid", tid);
    }

    List<JSONObject> children(int fup) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject f : list(state.optJSONArray("forums"))) if (f.optInt("fup") == fup) l.add(f);
        return l;
    }

    /** The threads of a forum, latest last post first. */
    List<JSONObject> threadsOf(int fid) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : list(state.optJSONArray("threads"))) if (t.optInt("fid") == fid) l.add(t);
        l.sort(Comparator.comparingLong((JSONObject t) -> -lastPost(t).optLong("dateline")));
        return l;
    }

    static JSONObject firstPost(JSONObject t) {
        return t.optJSONArray("posts").optJSONObject(0);
    }

    static JSONObject lastPost(JSONObject t) {
        return t.optJSONArray("posts").optJSONObject(t.optJSONArray("posts").length() - 1);
    }

    static int replies(JSONObject t) {
        return t.optJSONArray("posts").length() - 1;
    }

    static JSONObject lastMessage(JSONObject c) {
        return c.optJSONArray("messages").optJSONObject(c.optJSONArray("messages").length() - 1);
    }

    static List<Integer> members(JSONObject c) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < c.optJSONArray("members").length(); i++) l.add(c.optJSONArray("members").optInt(i));
        return l;
    }

    /** Whether the number is among the array's values. */
    static boolean has(JSONArray a, int n) {
        return a.toString().matches(".*\\b" + n + "\\b.*");
    }

    static int otherMember(JSONObject c, int uid) {
        for (int m : members(c)) if (m != uid) return m;
        return uid;
    }

    /** A paid thread (price in a forum that allows paid threads) stays locked unless the member wrote or bought it. */
    boolean locked(JSONObject t, int uid) {
        JSONObject f = find("forums", "fid", t.optInt("fid"));
        JSONArray buyers = t.optJSONArray("buyers");
        return t.optInt("price") > 0 && f != null && f.optBoolean("allowpay") && firstPost(t).optInt("authorid") != uid
                && (uid == 0 || buyers == null || !has(buyers, uid));
    }

    /** Posts of the forum's threads made since midnight in the forum's time zone (GMT+8). */
    public synchronized int todayPosts(int fid) {
        long today = (now() + 28800) / 86400 * 86400 - 28800;
        int n = 0;
        for (JSONObject t : threadsOf(fid)) for (JSONObject p : list(t.optJSONArray("posts"))) if (p.optLong("dateline") >= today) n++;
        return n;
    }

    JSONObject forumRow(JSONObject f) throws JSONException {
        int fid = f.optInt("fid"), posts = 0;
        List<JSONObject> threads = threadsOf(fid);
        for (JSONObject t : threads) posts += replies(t) + 1;
        return obj("fid", String.valueOf(fid), "fup", f.optString("fup"), "name", f.optString("name"), "description", f.optString("description"),
                "threads", String.valueOf(threads.size()), "posts", String.valueOf(posts), "todayposts", String.valueOf(todayPosts(fid)));
    }

    JSONObject threadRow(JSONObject t) throws JSONException {
        JSONObject first = firstPost(t), last = lastPost(t);
        String attachment = "0";
        for (JSONObject p : list(t.optJSONArray("posts"))) {
            JSONArray aids = p.optJSONArray("attach");
            for (int i = 0; aids != null && i < aids.length(); i++) {
                attachment = state.getJSONObject("attachments").getJSONObject(aids.getString(i)).optString("isimage").equals("1") ? "2" : attachment.equals("2") ? "2" : "1";
            }
        }
        return obj("tid", t.optString("tid"), "fid", t.optString("fid"), "subject", t.optString("subject"), "author", name(first.optInt("authorid")),
                "authorid", first.optString("authorid"), "dateline", date(first.optLong("dateline")), "dbdateline", first.optString("dateline"),
                "lastpost", date(last.optLong("dateline")), "replies", String.valueOf(replies(t)), "views", String.valueOf(t.optInt("views")), "price", String.valueOf(t.optInt("price")),
                "attachment", attachment, "displayorder", "0");
    }

    /** The Variables every API answer carries: the member of the session (uid 0 for a guest) and the formhash. */
    JSONObject vars(Req r) throws JSONException {
        JSONObject u = user(r.uid);
        int newPm = 0;
        for (JSONObject c : list(state.getJSONArray("pms"))) if (has(c.getJSONArray("unread"), r.uid) && r.uid > 0) newPm++;
        return obj("member_uid", String.valueOf(r.uid), "member_username", u == null ? "" : u.optString("username"),
                "member_avatar", base(r) + "/uc_server/avatar.php?uid=" + r.uid + "&size=small",
                "member_email", u == null ? "" : u.getJSONArray("emails").optString(0), "member_credits", u == null ? "0" : u.optString("credits"),
                "groupid", u == null ? "7" : u.optString("groupid"), "formhash", formhash(r), "setting_bbclosed", state.getJSONObject("settings").optString("bbclosed"),
                "notice", obj("newpm", String.valueOf(newPm)));
    }

    String formhash(Req r) {
        return Integer.toHexString((secret + (r.uid > 0 ? r.sid : "guest")).hashCode() | 0x10000000);
    }

    static JSONObject api(JSONObject variables, String messageval, String messagestr) throws JSONException {
        JSONObject o = obj("Version", "4", "Charset", "UTF-8", "Variables", variables);
        return messageval == null ? o : o.put("Message", obj("messageval", messageval, "messagestr", messagestr));
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Smiley codes become their images, as the forum shows them. */
    String render(String message) {
        List<JSONObject> smilies = list(state.optJSONArray("smilies"));
        smilies.sort(Comparator.comparingInt((JSONObject s) -> -s.optString("code").length()));
        for (JSONObject s : smilies) {
            JSONObject type = state.optJSONObject("smileytypes").optJSONObject(s.optString("typeid"));
            message = message.replace(s.optString("code"), "<img src=\"static/image/smiley/" + type.optString("directory") + "/" + s.optString("url")
                    + "\" smilieid=\"" + s.optString("id") + "\" border=\"0\" alt=\"\" />");
        }
        return message;
    }

    static String escape(String text) {
        return esc(text).replace("\r\n", "\n").replace("\n", "<br />");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String encodeAid(String aid, int tid) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((aid + "|" + tid).getBytes(StandardCharsets.UTF_8));
    }

    static boolean isImage(byte[] b) {
        String head = new String(b, 0, Math.min(8, b.length), StandardCharsets.ISO_8859_1);
        return head.startsWith("GIF8") || head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8\u00ff");
    }

    String token() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(seconds * 1000L));
    }

    static String base(Req r) {
        return "http://" + r.host;
    }

    // ---- answers -------------------------------------------------------------------------------

    static void json(Req r, JSONObject o) {
        r.type = "application/json; charset=utf-8";
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void text(Req r, String s) {
        r.type = "text/plain; charset=utf-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
    }

    void html(Req r, String title, String body) {
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + " - " + esc(state.optJSONObject("settings").optString("bbname"))
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static void redirect(Req r, String location) {
        r.status = 302;
        r.headers.add(new String[]{"Location", base(r) + "/" + location});
    }

    void file(Req r, File f) throws IOException {
        if (!f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !f.isFile()) {
            text(r, "Not found");
            r.status = 404;
            return;
        }
        bytes(r, f.getName(), Files.readAllBytes(f.toPath()));
    }

    static void bytes(Req r, String name, byte[] b) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        r.type = ext.equals("gif") ? "image/gif" : ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg"
                : ext.equals("txt") ? "text/plain; charset=utf-8" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
        r.body = b;
    }
}
