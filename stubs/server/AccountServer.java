/*
 * Stand-in for the account server the app works against (no such server can be had). A small HTTP
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only, that serves from its
 * own sample data (stubs/server/data) every request the app makes: json/<name>.php, the document
 * files under files/, page texts, thumbnails, covers and the rest under the book data URL
 * (bookdata/), and the web pages its WebViews open. Answers are computed from the request and the
 * data: user and password are checked, folders and documents listed, page texts searched, and what
 * is posted (bookmarks, figures, meeting messages, push tokens) is kept in memory and answered back.
 *
 *   new AccountServer(new File("stubs/server/data"), 0).start();   // 0: a free port
 *   mvn -q compile exec:java -Dexec.mainClass=server.AccountServer -Dexec.arguments=8080
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class AccountServer {
    /** The API version the server speaks; the app warns when this is above its own. */
    static final int API_VERSION = 9;
    static final long DAY = 24L * 3600 * 1000;
    /** First path segments the server answers; anything before one is the account's path prefix. */
    private static final List<String> ROOTS = Arrays.asList(
            "json", "files", "bookdata", "ajax", "careCertification", "vote", "freeVote", "agreement", "summary", "opening");

    final Library library;
    final Store store;
    private final WebPages pages;
    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;

    /** A server over the data folder (library.json and docs/), on the port (0: any free port). */
    public AccountServer(File dataDir, int port) throws IOException {
        this.library = new Library(dataDir);
        this.store = new Store(library);
        this.pages = new WebPages(this);
        this.requestedPort = port;
    }

    /** A server over the sample data in stubs/server/data, found from the working folder up. */
    public AccountServer(int port) throws IOException {
        this(defaultDataDir(), port);
    }

    static File defaultDataDir() {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (new File(data, "library.json").isFile()) return data;
        }
        throw new IllegalStateException("stubs/server/data not found above " + new File("").getAbsolutePath());
    }

    public synchronized AccountServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Whether the user's devices have registered this push token (postPushToken). */
    public boolean hasPushToken(String user, String token) {
        return store.hasToken(user, token);
    }

    /** How far the server's clock runs behind the device's: the post time of the meeting messages posted from now on. */
    public void setClockLag(long millis) {
        store.clockLag = millis;
    }

    /** Closes the meeting: from now on no meeting is in session. */
    public void endMeeting() {
        meetingEnded = true;
    }

    /** The figures (memos) the user sees on the book, as getFigureData answers them. */
    public List<Object> figures(String user, String bookId) {
        return store.figures(library.account(user), bookId, 0, new HashSet<>());
    }

    /** How many memo images (uploadFigureFile) the server holds for the user's book. */
    public int figureFileCount(String user, String bookId) {
        return store.figureFileCount(library.account(user), bookId);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AccountServer server = args.length > 1 ? new AccountServer(new File(args[1]), port) : new AccountServer(port);
        server.start();
        System.out.println("Account server (stand-in) at " + server.getBaseUrl() + " over " + server.library.dataDir);
        for (Library.Account a : server.library.accounts) {
            System.out.println("  account: user " + a.user + ", password " + a.password);
        }
        System.out.println("  or tick Guest");
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        forever.await();
    }

    // ---- request plumbing ----

    /** One request: its route below the account's prefix, the base URL up to it, and its fields. */
    static final class Request {
        HttpExchange exchange;
        String base, route, method;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        long qLong(String key) {
            try {
                return Long.parseLong(q(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, String> form() {
            return parseQuery(bodyText());
        }
    }

    static final class Response {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] bytes = new byte[0];

        static Response text(int status, String type, String text) {
            Response r = new Response();
            r.status = status;
            r.type = type;
            r.bytes = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response json(Object value) {
            return text(200, "application/json; charset=utf-8", Json.write(value));
        }

        static Response plain(String text) {
            return text(200, "text/plain; charset=utf-8", text);
        }

        static Response bytes(String type, byte[] bytes) {
            Response r = new Response();
            r.type = type;
            r.bytes = bytes;
            return r;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request req = new Request();
            req.exchange = exchange;
            req.method = exchange.getRequestMethod();
            req.query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            String path = exchange.getRequestURI().getRawPath();
            List<String> segments = new ArrayList<>(Arrays.asList(path.split("/", -1)));
            if (!segments.isEmpty() && segments.get(0).isEmpty()) segments.remove(0);
            int at = 0;
            while (at < segments.size() && !ROOTS.contains(segments.get(at))) at++;
            if (at == segments.size()) at = Math.max(0, segments.size() - 1); // the server's front page
            StringBuilder prefix = new StringBuilder("/");
            for (int i = 0; i < at; i++) prefix.append(segments.get(i)).append('/');
            String host = exchange.getRequestHeaders().getFirst("Host");
            req.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + prefix;
            req.route = decode(String.join("/", segments.subList(at, segments.size())));
            response = route(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.text(500, "text/plain; charset=utf-8", "server error: " + e);
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", response.type);
        headers.set("Cache-Control", "no-cache");
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(response.status, head || response.bytes.length == 0 ? -1 : response.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(response.bytes);
        }
    }

    private Response route(Request req) {
        String r = req.route;
        if (r.startsWith("json/") && r.endsWith(".php")) return api(req, r.substring(5, r.length() - 4));
        if (r.equals("json/opening_info.json")) return openingInfo(req);
        if (r.startsWith("files/")) return documentFile(r.substring(6));
        if (r.startsWith("bookdata/")) return bookData(req, r.substring(9));
        Response page = pages.page(req);
        return page != null ? page : Response.text(404, "text/plain; charset=utf-8", "not found: " + r);
    }

    /** The notices (updateTypeInfo reads them at each start), their page URLs made absolute. */
    private Response openingInfo(Request req) {
        List<Object> list = new ArrayList<>();
        for (Object o : library.openingInfo) {
            Map<String, Object> m = new LinkedHashMap<>(Json.obj(o));
            m.put("url", req.base + Json.str(m, "url", ""));
            m.put("url_en", req.base + Json.str(m, "url_en", ""));
            list.add(m);
        }
        return Response.json(list);
    }

    // ---- who is calling ----

    /** The caller as the common query (or the web pages' cookies) names it. */
    static final class Caller {
        Library.Account account; // null for a guest
        boolean guest;
        long did;
        int status;              // 0 ok, 1 wrong user or password, 4 add-on item not sold here
        String message = "";

        boolean ok() {
            return status == 0;
        }

        boolean member() {
            return status == 0 && account != null;
        }

        String name() {
            return account != null ? account.user : "GUEST";
        }
    }

    /** The app sends passwords and SKUs encrypted with the viewer's AES helper. */
    static String decrypt(String s) {
        if (s == null || s.isEmpty()) return "";
        try {
            return DocumentViewUtils.decryptAes(s.replace(' ', '+'));
        } catch (Throwable t) {
            return "";
        }
    }

    Caller caller(String usr, String psw, String gst, String sku, long did) {
        Caller c = new Caller();
        c.did = did;
        if ("1".equals(gst.trim())) {
            c.guest = true;
            if (library.guest == null) {
                c.status = 1;
                c.message = "This server has no guest access.";
            }
        } else {
            Library.Account a = library.account(usr);
            if (a == null || !a.password.equals(decrypt(psw))) {
                c.status = 1;
                c.message = "The user name or the password is wrong.";
                return c;
            }
            c.account = a;
        }
        String item = decrypt(sku);
        if (c.status == 0 && !item.isEmpty()) {
            c.status = 4;
            c.message = "The add-on item \"" + item + "\" is not sold on this server.";
        }
        return c;
    }

    Caller caller(Request req) {
        return caller(req.q("usr"), req.q("psw"), req.q("gst"), req.q("sku"), req.qLong("did"));
    }

    // ---- json/<name>.php ----

    private static final Response FAILED = Response.plain("failed");

    private Response api(Request req, String name) {
        switch (name) {
            case "getAccountInfo": return accountInfo(req);
            case "setDeviceApply": return deviceApply(req);
            case "getBookList": return bookList(req);
            case "getBookItem": return bookItem(req);
            case "getPdfInfo": return pdfInfo(req);
            case "getImageInfo": return imageInfo(req);
            case "getTextInfo": return fileInfo(req, "text/000001.txt");
            case "getNombre": return fileInfo(req, "nombre.txt");
            case "getOutline": return fileInfo(req, "index.xml");
            case "getLinkAnnot": return fileInfo(req, "linkannot.txt");
            case "getPartsFilesUpdate": return partsUpdate(req);
            case "downloadProtectedFile": return protectedFile(req);
            case "getSearchResult": return searchResult(req);
            case "getSearchHighlight": return searchHighlight(req);
            case "syncBookmark": return syncBookmark(req);
            case "getFigureData": return figureData(req);
            case "postFigureData": return postFigureData(req);
            case "syncFigure": return syncFigure(req);
            case "uploadFigureFile": return uploadFigureFile(req);
            case "getMeetingInfo": return meetingInfo(req);
            case "postMetMessage": return postMeetingMessage(req);
            case "postPushToken": return postPushToken(req);
            default: return Response.text(404, "text/plain; charset=utf-8", "no such call: " + name);
        }
    }

    private Map<String, Object> status(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("STATUS", status);
        m.put("MESSAGE", message);
        return m;
    }

    /** Login: STATUS 0 with the account's settings, 1 on a wrong user or password, 5 while the device awaits approval. */
    private Response accountInfo(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return Response.json(status(c.status, c.message));
        long did = store.device(c.did, c.name());
        Map<String, Object> m = status(0, "");
        if (c.account != null && c.account.deviceApproval && !store.isApproved(c.account.user, did)) {
            m.put("STATUS", 5);
            m.put("MESSAGE", "This device (number " + did + ") is not approved for " + c.account.user
                    + " yet. Tap Retry to ask for approval.");
        }
        Library.Folder home = library.folders.get(library.homeId);
        m.put("usrSeqID", c.account != null ? c.account.seq : 0);
        m.put("viewName", c.account != null ? c.account.name : Json.str(library.guest, "name", "Guest"));
        m.put("subject", c.account != null ? c.account.subject + ", " + library.title
                : Json.str(library.guest, "subject", "") + ", " + library.title);
        m.put("homeSeqID", String.valueOf(Library.seq(library.homeId)));
        m.put("homeFolderName", home != null ? home.title : "");
        m.put("googleAnalyticsID", "");
        m.put("globalSearchEnabled", 1);
        m.put("tapItemActionDefault", 0);
        m.put("tapItemActionSelectable", 1);
        m.put("summaryURL", req.base + "summary/");
        m.put("agreementURL", req.base + "agreement/");
        m.put("agreementVersion", library.agreementVersion);
        m.put("bookDataURL", req.base + "bookdata/");
        m.put("enableMeeting", c.account != null && c.account.meeting ? 1 : 0);
        m.put("documentCPEnable", 0);
        m.put("offlineViewableDays", c.account != null ? c.account.offlineViewableDays : 0);
        m.put("serverAPIVersion", API_VERSION);
        if (c.account != null) m.put("bmEditDate", store.bookmarkDate(c.account.user));
        m.put("deviceID", did);
        return Response.json(m);
    }

    /** Approves the calling device for the account. */
    private Response deviceApply(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return Response.json(status(c.status, c.message));
        if (c.account == null || !c.account.deviceApproval) {
            return Response.json(status(0, "This account needs no device approval."));
        }
        if (c.did <= 0) return Response.json(status(1, "The request names no device."));
        store.approve(c.account.user, c.did);
        return Response.json(status(0, "Device number " + c.did + " is now approved for " + c.account.user
                + ". Log in again."));
    }

    private String folderOf(String requested) {
        return requested.isEmpty() || requested.equals("root") ? library.homeId : requested;
    }

    /**
     * A folder's items, in the form syncBooksFromJson and needsSync read: {detail, books[], deviceID}.
     * No caller in the app asks for a folder's list yet; this is the call it would make.
     */
    private Response bookList(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return FAILED;
        String folderId = folderOf(req.q("id"));
        Library.Folder folder = library.folders.get(folderId);
        if (folder == null || !library.visible(folderId, c.guest)) return FAILED;
        List<Object> books = new ArrayList<>();
        for (String id : library.children(folderId, c.guest)) books.add(item(req, c, id));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("detail", folder.detail);
        m.put("books", books);
        m.put("deviceID", store.device(c.did, c.name()));
        return Response.json(m);
    }

    /** One item as updateDocumentFromJson reads it; an empty answer when the server has no such item. */
    private Response bookItem(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return FAILED;
        String id = req.q("id");
        if (!library.visible(id, c.guest)) return Response.plain("");
        Map<String, Object> m = item(req, c, id);
        m.put("deviceID", store.device(c.did, c.name()));
        return Response.json(m);
    }

    private Map<String, Object> item(Request req, Caller c, String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        Library.Doc d = library.docs.get(id);
        boolean folder = d == null;
        int daysAgo = folder ? newestDaysAgo(id) : d.daysAgo;
        long date = library.startMillis - daysAgo * DAY;
        m.put("id", id);
        m.put("isFolder", folder ? 1 : 0);
        m.put("isSeparator", 0);
        m.put("fileVer", folder ? 1 : fileVersion(d));
        m.put("coverVer", 1);
        m.put("firstIsCover", folder ? 0 : d.firstIsCover);
        m.put("direction", 0);
        m.put("seqID", String.valueOf(Library.seq(id)));
        m.put("editDate", Store.tokyo(date));
        m.put("title", folder ? library.folders.get(id).title : d.title);
        m.put("detail", folder ? library.folders.get(id).detail : d.detail);
        m.put("pkgName", "");
        m.put("clsName", "");
        m.put("fileType", folder ? "FOLDER" : Library.fileType(d));
        if (!folder && d.kind.equals("shortcut")) m.put("sctDestinationCd", d.target);
        m.put("extension", folder ? "" : Library.extension(d));
        m.put("isNewItem", daysAgo <= 7 ? 1 : 0);
        m.put("isNewLimit", Store.tokyo(date + 7 * DAY));
        m.put("hasFigure", c.account != null && !folder && store.hasFigure(c.account, id, false) ? 1 : 0);
        m.put("hasSharedFigure", c.account != null && !folder && store.hasFigure(c.account, id, true) ? 1 : 0);
        m.put("enableSharedMemo", folder ? 0 : d.sharedMemo);
        m.put("authority", c.guest ? 200 : 300);
        m.put("size", folder ? 0 : library.file(d).length);
        m.put("enablePW", 0);
        m.put("password", "");
        m.put("pages", folder ? 0 : Library.pageCount(d));
        m.put("cover", req.base + "bookdata/" + id + "/cover.png");
        m.put("imageExt", "jpg");
        m.put("thumbExt", "jpg");
        m.put("baseSizeFilpg", 1);
        return m;
    }

    private int newestDaysAgo(String folderId) {
        int newest = 365;
        for (Library.Doc d : library.docs.values()) if (library.within(d.folder, folderId)) newest = Math.min(newest, d.daysAgo);
        return newest;
    }

    /** The document's version: the last change of its data files, in seconds (1 when it has none). */
    private int fileVersion(Library.Doc d) {
        long v = 1;
        File[] files = d.dir.listFiles();
        if (files != null) for (File f : files) v = Math.max(v, latest(f));
        v = Math.max(v, new File(library.dataDir, "library.json").lastModified() / 1000);
        return (int) Math.min(v, Integer.MAX_VALUE);
    }

    private static long latest(File f) {
        long v = f.lastModified() / 1000;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) v = Math.max(v, latest(k));
        return v;
    }

    /** The caller's document with a file (not a folder or shortcut), or null. */
    private Library.Doc fileDoc(Caller c, String id) {
        Library.Doc d = library.docs.get(id);
        if (d == null || d.kind.equals("shortcut") || !library.visible(id, c.guest)) return null;
        return d;
    }

    /** Where the document's file is: {url, size}. */
    private Response pdfInfo(Request req) {
        Caller c = caller(req);
        Library.Doc d = c.ok() ? fileDoc(c, req.q("id")) : null;
        if (d == null) return FAILED;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", req.base + "files/" + d.id + "/" + d.id + "." + Library.extension(d));
        m.put("size", library.file(d).length);
        return Response.json(m);
    }

    /** Where the page images are: the first page's URL (the app cuts its last 10 characters) and its size. */
    private Response imageInfo(Request req) {
        Caller c = caller(req);
        Library.Doc d = c.ok() ? fileDoc(c, req.q("id")) : null;
        if (d == null) return FAILED;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", req.base + "bookdata/" + d.id + "/image/000001.jpg");
        m.put("width", Library.PAGE_W);
        m.put("height", Library.PAGE_H);
        return Response.json(m);
    }

    /** Where one of the document's data files is: {url}; no url when it has no page labels. */
    private Response fileInfo(Request req, String relative) {
        Caller c = caller(req);
        Library.Doc d = c.ok() ? fileDoc(c, req.q("id")) : null;
        if (d == null) return FAILED;
        Map<String, Object> m = new LinkedHashMap<>();
        if (!relative.equals("nombre.txt") || library.dataFile(d, relative) != null) {
            m.put("url", req.base + "bookdata/" + d.id + "/" + relative);
        }
        return Response.json(m);
    }

    /** What changed since the device's time stamp (cdt): the outline, labels, links, and which pages. */
    private Response partsUpdate(Request req) {
        Caller c = caller(req);
        Library.Doc d = c.ok() ? fileDoc(c, req.q("id")) : null;
        if (d == null) return FAILED;
        long since = req.qLong("cdt");
        long data = new File(library.dataDir, "library.json").lastModified() / 1000;
        long stamp = data;
        List<String> pagesChanged = new ArrayList<>();
        for (int p = 1; p <= Library.pageCount(d); p++) {
            long t = Math.max(data, library.changedAt(d, String.format("text/%06d.txt", p)));
            stamp = Math.max(stamp, t);
            if (t > since) pagesChanged.add(String.valueOf(p));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (String[] part : new String[][] {{"index", "index.xml"}, {"nombre", "nombre.txt"}, {"linkannot", "linkannot.txt"}}) {
            long t = library.changedAt(d, part[1]);
            stamp = Math.max(stamp, t);
            m.put(part[0], t > since ? 1 : 0);
        }
        String changed = String.join(",", pagesChanged);
        m.put("image", changed);
        m.put("thumb", changed);
        m.put("text", changed);
        m.put("timeStamp", stamp);
        return Response.json(m);
    }

    /** dl=0 answers whether the caller may download (200, or 403 with the reason); dl=1 sends the file. */
    private Response protectedFile(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return Response.text(403, "text/plain; charset=utf-8", c.message);
        Library.Doc d = fileDoc(c, req.q("id"));
        if (d == null) return Response.text(404, "text/plain; charset=utf-8", "This server has no such document.");
        byte[] file = library.file(d);
        if (!"1".equals(req.q("dl"))) return Response.plain("OK " + file.length);
        return Response.bytes(Library.mime(Library.extension(d)), file);
    }

    /** Documents whose page texts or title hold every keyword, by score, title or date. */
    private Response searchResult(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return FAILED;
        List<String> words = Library.keywords(req.q("q"));
        String scope = req.q("id");
        List<Object[]> hits = new ArrayList<>();
        for (Library.Doc d : library.docs.values()) {
            if (words.isEmpty() || d.kind.equals("shortcut") || !library.visible(d.id, c.guest)) continue;
            if (!scope.isEmpty() && !scope.equals("root") && !library.within(d.folder, scope)) continue;
            int score = Library.score(d, words);
            if (score > 0) hits.add(new Object[] {d, score});
        }
        Comparator<Object[]> order;
        switch ((int) req.qLong("so")) {
            case 1: order = Comparator.comparing(h -> ((Library.Doc) h[0]).title); break;
            case 2: order = Comparator.comparingInt(h -> ((Library.Doc) h[0]).daysAgo); break;
            default: order = Comparator.comparingInt(h -> -(Integer) h[1]);
        }
        hits.sort(order);
        int from = (int) Math.max(0, req.qLong("sr"));
        int rows = req.query.containsKey("row") ? (int) req.qLong("row") : 50;
        List<Object> result = new ArrayList<>();
        for (int i = from; i < hits.size() && result.size() < rows; i++) {
            Library.Doc d = (Library.Doc) hits.get(i)[0];
            int page = Library.firstPage(d, words);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", d.id);
            m.put("title", d.title);
            m.put("pageCount", Library.pageCount(d));
            m.put("viewPage", page);
            m.put("editDate", Store.tokyo(library.startMillis - d.daysAgo * DAY));
            m.put("folderId", d.folder);
            m.put("fileType", Library.fileType(d));
            m.put("fileExt", Library.extension(d));
            m.put("thumbnailExt", "jpg");
            m.put("viewText", d.pages.isEmpty() ? d.title : d.pages.get(page - 1));
            m.put("score", hits.get(i)[1]);
            result.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        return Response.json(m);
    }

    /** Lines "page left,top,right,bottom count" for the keywords on the document's pages. */
    private Response searchHighlight(Request req) {
        Caller c = caller(req);
        if (!c.ok()) return FAILED;
        Library.Doc d = fileDoc(c, req.q("id"));
        if (d == null) return Response.plain("");
        return Response.plain(library.highlights(d, Library.keywords(req.q("q"))));
    }

    private Response syncBookmark(Request req) {
        Caller c = caller(req);
        if (!c.member()) return FAILED;
        Map<String, String> form = req.form();
        Object data = Json.tryParse(form.getOrDefault("data", "[]"));
        if (!(data instanceof List)) return FAILED;
        return Response.json(store.syncBookmarks(c.account, form.getOrDefault("edate", ""), Json.list(data)));
    }

    /** The figures the user may see on the book, newer than maxRegOrder. */
    private Response figureData(Request req) {
        Caller c = caller(req);
        if (!c.member() || fileDoc(c, req.q("id")) == null) return FAILED;
        String id = req.q("id");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("figures", store.figures(c.account, id, (int) req.qLong("maxRegOrder"), new HashSet<>()));
        m.put("maxRegOrder", store.maxRegOrder(c.account, id));
        m.put("nextMemoDownloadTimestamp", nextMemoDownload());
        return Response.json(m);
    }

    private static long nextMemoDownload() {
        return System.currentTimeMillis() / 1000 + 60;
    }

    /** Figures of the first figure API (the whole list as "data="); answers which images to upload. */
    private Response postFigureData(Request req) {
        Caller c = caller(req);
        if (!c.member() || fileDoc(c, req.q("id")) == null) return Response.json(result("NG"));
        String body = req.bodyText();
        String data = body.startsWith("data=") ? body.substring(5) : req.form().getOrDefault("data", "");
        Object posted = data.isEmpty() ? new ArrayList<>() : Json.tryParse(data);
        if (posted == null) posted = Json.tryParse(decode(data));
        if (!(posted instanceof List)) return Response.json(result("NG"));
        List<Object> requestFiles = new ArrayList<>();
        store.takeFigures(c.account, req.q("id"), Json.list(posted), requestFiles);
        Map<String, Object> m = result("OK");
        m.put("requestFiles", requestFiles);
        return Response.json(m);
    }

    private static Map<String, Object> result(String result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        return m;
    }

    /**
     * cmd=open: takes the device's unsent figures and answers all the user may see; cmd=sync:
     * takes them and answers the new orders of the posted ones and what changed elsewhere since
     * lastRegOrder. The body is the JSON itself.
     */
    private Response syncFigure(Request req) {
        Caller c = caller(req);
        String id = req.q("id");
        if (!c.member() || fileDoc(c, id) == null) return Response.json(result("NG"));
        String body = req.bodyText().trim();
        Map<String, Object> payload = body.isEmpty() ? new LinkedHashMap<>() : Json.obj(Json.tryParse(body));
        List<Object> requestFiles = new ArrayList<>();
        List<Object> updated = store.takeFigures(c.account, id, Json.list(payload.get("figures")), requestFiles);
        Map<String, Object> data = new LinkedHashMap<>();
        if ("open".equals(req.q("cmd"))) {
            data.put("figures", store.figures(c.account, id, 0, new HashSet<>()));
        } else {
            Set<Integer> posted = new HashSet<>();
            for (Object o : updated) posted.add(Json.num(Json.obj(o), "FIGSEQ", 0));
            data.put("updatedFigures", updated);
            data.put("otherChangeFigures", store.figures(c.account, id, Json.num(payload, "lastRegOrder", 0), posted));
        }
        data.put("maxRegOrder", store.maxRegOrder(c.account, id));
        data.put("nextMemoDownloadTimestamp", nextMemoDownload());
        data.put("requestFiles", requestFiles);
        Map<String, Object> m = result("OK");
        m.put("data", data);
        return Response.json(m);
    }

    /** The image of an image memo, as one multipart part named userfile. */
    private Response uploadFigureFile(Request req) {
        Caller c = caller(req);
        String id = req.q("id");
        if (!c.member() || fileDoc(c, id) == null) return Response.json(result("NG"));
        String type = req.exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return Response.json(result("NG"));
        String boundary = "--" + type.substring(b + 9).trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf(boundary);
        int headEnd = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
        int end = headEnd < 0 ? -1 : body.indexOf("\r\n" + boundary, headEnd);
        if (end < 0) return Response.json(result("NG"));
        String head = body.substring(start, headEnd);
        int fn = head.indexOf("filename=\"");
        String name = fn < 0 ? "" : head.substring(fn + 10, head.indexOf('"', fn + 10));
        if (name.isEmpty() || name.contains("/")) return Response.json(result("NG"));
        store.putFigureFile(c.account, id, name, Arrays.copyOfRange(req.body, headEnd + 4, end));
        Map<String, Object> m = result("OK");
        m.put("files", store.figureFileCount(c.account, id));
        return Response.json(m);
    }

    // ---- meeting ----

    private volatile boolean meetingEnded;

    boolean meetingOpen() {
        long now = System.currentTimeMillis();
        return !meetingEnded && library.meeting != null && now >= meetingFrom() && now <= meetingTo();
    }

    long meetingFrom() {
        return library.startMillis - 3600_000L;
    }

    long meetingTo() {
        return library.startMillis + DAY;
    }

    boolean inMeeting(Caller c) {
        if (!c.member() || !c.account.meeting || library.meeting == null) return false;
        return Json.list(library.meeting.get("members")).contains(c.account.user);
    }

    Map<String, Object> meetingJson(Caller c) {
        Map<String, Object> mt = library.meeting;
        String folder = Json.str(mt, "folder", library.homeId);
        Library.Account presenter = library.account(Json.str(mt, "presenter", ""));
        int syncUser = store.lastScreenSyncUser();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("METSEQ", Json.num(mt, "seq", 1));
        m.put("SCREEN_SYNC_USRSEQ", syncUser != 0 ? syncUser : presenter != null ? presenter.seq : 0);
        m.put("CAN_SEND_MSG", 1);
        m.put("USRSEQ", c.account.seq);
        m.put("FOLSEQ", Library.seq(folder));
        m.put("FOLCD", folder);
        m.put("METTITLE", Json.str(mt, "title", ""));
        m.put("METDETAIL", Json.str(mt, "detail", ""));
        m.put("FORCE_SCREEN_TRANSITION", 0);
        m.put("USE_VOTE", mt.containsKey("vote") ? 1 : 0);
        m.put("USE_FREE_VOTE", mt.containsKey("freeVote") ? 1 : 0);
        m.put("VOTE_FASE", store.votePhase);
        m.put("FREE_VOTE_FASE", store.freeVotePhase);
        m.put("WEB_MEETING_URL", Json.str(mt, "webMeetingUrl", ""));
        m.put("CERTIFICATION_TYPE", Json.num(mt, "certificationType", 0));
        m.put("METDATEFR", Store.tokyo(meetingFrom()));
        m.put("METDATETO", Store.tokyo(meetingTo()));
        m.put("METPOSTDATE", Store.tokyo(library.startMillis - 2 * DAY));
        return m;
    }

    /**
     * The meeting in session and its messages newer than mseq (newest first). typ=0 (joining)
     * answers STATUS, 1 with a MESSAGE when the caller has no meeting; typ=1 (polling) answers
     * no JSON then, which the app reads as "the meeting has ended".
     */
    private Response meetingInfo(Request req) {
        Caller c = caller(req);
        boolean joining = req.qLong("typ") == 0;
        if (!c.ok()) return joining ? Response.json(status(c.status, c.message)) : FAILED;
        if (!inMeeting(c) || !meetingOpen()) {
            return joining ? Response.json(status(1, "No meeting is in session for this account.")) : FAILED;
        }
        Map<String, Object> m = status(0, "");
        m.put("METINFO", meetingJson(c));
        m.put("MSGLIST", store.messagesAfter((int) req.qLong("mseq")));
        return Response.json(m);
    }

    /** A meeting message (data= JSON {METSEQ, FILSEQ, FILPG} or text); msgtype 3 is a screen sync. */
    private Response postMeetingMessage(Request req) {
        Caller c = caller(req);
        if (!inMeeting(c) || !meetingOpen()) return FAILED;
        String body = req.bodyText();
        String data = body.startsWith("data=") ? body.substring(5) : req.form().getOrDefault("data", "");
        Object parsed = Json.tryParse(data);
        if (parsed == null) parsed = Json.tryParse(decode(data));
        int type = req.query.containsKey("msgtype") ? (int) req.qLong("msgtype") : 0;
        if (parsed instanceof Map) {
            Map<String, Object> m = Json.obj(parsed);
            int fileSeq = Json.num(m, "FILSEQ", 0);
            if (fileSeq == 0 && m.containsKey("FxxCD")) fileSeq = Library.seq(Json.str(m, "FxxCD", ""));
            store.addMessage(c.account, c.did, type, fileSeq, Json.num(m, "FILPG", 1), Json.str(m, "MSGTITLE", ""));
        } else {
            store.addMessage(c.account, c.did, type, 0, 0, decode(data));
        }
        return Response.plain("OK");
    }

    /** Registers (or with del=1 removes) the device's push token for the user. */
    private Response postPushToken(Request req) {
        Map<String, String> form = req.form();
        String token = form.getOrDefault("tkn", "");
        boolean remove = "1".equals(form.get("del"));
        Caller c = caller(req);
        boolean mayRemove = remove && store.hasToken(req.q("usr"), token);
        if (token.isEmpty() || !(c.member() || mayRemove)) return Response.json(result("ng"));
        store.setToken(c.member() ? c.account.user : req.q("usr"), token, remove);
        Map<String, Object> m = result("ok");
        m.put("tokens", store.tokenCount(c.member() ? c.account.user : req.q("usr")));
        return Response.json(m);
    }

    // ---- files/ and bookdata/ ----

    /** files/<id>/<id>.<ext>: the document's file. */
    private Response documentFile(String rest) {
        String[] parts = rest.split("/");
        Library.Doc d = parts.length == 2 ? library.docs.get(parts[0]) : null;
        if (d == null || d.kind.equals("shortcut") || !parts[1].startsWith(d.id + ".")) {
            return Response.text(404, "text/plain; charset=utf-8", "no such file");
        }
        String ext = parts[1].substring(d.id.length() + 1);
        if (!ext.equalsIgnoreCase(Library.extension(d)) && !(ext.equals("spdf") && d.kind.equals("pdf"))) {
            return Response.text(404, "text/plain; charset=utf-8", "no such file");
        }
        return Response.bytes(Library.mime(Library.extension(d)), library.file(d));
    }

    /**
     * bookdata/<id>/cover.png, thumb/<page>.jpg, image/<page>.jpg, text/<page>.txt, index.xml,
     * nombre.txt and linkannot.txt (the page number may be zero-padded or not).
     */
    private Response bookData(Request req, String rest) {
        String[] parts = rest.split("/");
        String id = parts[0];
        if (parts.length == 2 && parts[1].equals("cover.png") && (library.docs.containsKey(id) || library.isFolder(id))) {
            return Response.bytes("image/png", library.cover(id));
        }
        Library.Doc d = library.docs.get(id);
        Response missing = Response.text(404, "text/plain; charset=utf-8", "not found");
        if (d == null) return missing;
        if (parts.length == 3) {
            String file = parts[2];
            int dot = file.lastIndexOf('.');
            int page;
            try {
                page = Integer.parseInt(dot < 0 ? file : file.substring(0, dot));
            } catch (NumberFormatException e) {
                return missing;
            }
            String ext = dot < 0 ? "" : file.substring(dot + 1);
            int pageCount = Math.max(1, Library.pageCount(d));
            if (page < 1 || page > pageCount) return missing;
            switch (parts[1]) {
                case "thumb": return Response.bytes("image/jpeg", library.thumb(d, page));
                case "image": return Response.bytes(Library.mime(ext.equals("png") ? "png" : "jpg"), library.pageImage(d, page, ext));
                case "text":
                    return page <= d.pages.size() ? Response.plain(d.pages.get(page - 1)) : Response.plain("");
                default: return missing;
            }
        }
        if (parts.length == 2) {
            File f = library.dataFile(d, parts[1]);
            switch (parts[1]) {
                case "index.xml":
                    return Response.text(200, Library.mime("xml"), f != null ? read(f) : EMPTY_INDEX);
                case "linkannot.txt":
                    return Response.plain(f != null ? read(f) : "");
                case "nombre.txt":
                    return f != null ? Response.plain(read(f)) : missing;
                default: return missing;
            }
        }
        return missing;
    }

    private static final String EMPTY_INDEX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n"
            + "\t<key>Kids</key>\n\t<array>\n\t</array>\n</plist>\n";

    private static String read(File f) {
        try {
            return Library.read(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
