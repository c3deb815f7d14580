/*
 * Stand-in for the book store server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver, bound to 127.0.0.1) that answers every request the app makes, from a
 * catalogue file (stubs/server/data/catalog.json) and state it keeps in memory: users, tokens,
 * SMS codes, baskets/invoices, owned books, comments, votes, ratings, addresses, credit,
 * transactions and avatars. Every reply is computed from the request and that state.
 *
 * Point the app at it (base = baseUrl(), e.g. "http://127.0.0.1:8765/"):
 *   AppConfig.URL_API     = base + "api/"
 *   AppConfig.URL_AVATAR  = base + "avatar?fileid="
 *   AppConfig.URL_SEARCH  = base + "search/"
 *   AppConfig.URL_SUPPORT = base + "support/support.php"
 * Paths served:
 *   api/ and api/comment/ (POST form or GET query, action chosen by "status"), api/versions/*.txt,
 *   api/suggestions/suggestions.txt, api/cat.json, api/vitrin.json, search/ (query, from, limit,
 *   publisherid), support/support.php,
 *   avatar?fileid=<memid>, cover?bookid=, banner?id=, logo?id= (PNG), info?bookid= (HTML),
 *   sample/<bookid>.pdf, download/<key>/<digitalBookid>.zip.
 * Replies are UTF-8 bytes with no charset in Content-Type (the app reads them as ISO-8859-1 and
 * re-decodes); only search/, which the app parses as it comes, says charset=utf-8. URLs inside
 * replies carry '|' for '/' where the app turns it back, and info pages '|' for '"'.
 *
 * Device services done by the stand-in itself, for tests:
 *   - SMS: each code it would send is written to logFile() as a line "SMS <mobile> <code> <text>".
 *     Support messages are written there too ("SUPPORT ..."), and every request ("REQ ...").
 *   - failNextDownloads(n): the next n book downloads answer 503, as a busy server would.
 *   - A slow network: after holdDownloads() each book download sends half its bytes, then waits
 *     for releaseDownloads() (or the server's stop, which cuts it off).
 *   - Web payment (the directpay / buypackage pages the app opens in a browser): answers with a
 *     redirect to com.galteto.rayanbook://17-<amount>-<credit>-0-<track> (cancelled), unless a
 *     test called payNextWebPayment(): then the next payment is paid, the amount (plus a package's
 *     gift) is credited and the link is 0-<amount>-<credit>-<paycode>-<track>, where track is "@",
 *     "invoiceid$<id>" or "bookid$<id>"; the app then completes the invoice or buys the book with
 *     that credit. Every account starts with no credit: it comes only from such a paid payment.
 */
package bookstore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookStoreServer {

    static final String APP_LINK = "com.galteto.rayanbook://";

    static class User {
        String memid, mobile, password, fname = "کاربر", lname = "جدید", email = "-", sex = "0";
        long credit;
        boolean active;
        String smsCode, resetCode;
        byte[] avatar;
        Set<String> owned = new LinkedHashSet<>();
        List<JSONObject> addresses = new ArrayList<>();
        List<JSONObject> transactions = new ArrayList<>();
        Invoice basket;
    }

    static class Invoice {
        String id, memid;
        /** "bookid:type" -> quantity, type 0 printed, 1 e-book. */
        Map<String, Integer> lines = new LinkedHashMap<>();
        boolean paid;
        String addressId = "";
    }

    static class Comment {
        String id, bookid, memid, text, adddate, addtime;
        int active;
        Map<String, Integer> votes = new HashMap<>();
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path logFile;
    private final Random random = new Random();
    private final JSONObject catalog;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** bookid -> (memid -> stars). */
    private final Map<String, Map<String, Double>> ratings = new HashMap<>();
    /** download key -> {memid, bookid}. */
    private final Map<String, String[]> downloads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** bookid -> copies sold (e-books and printed), for sortby=bestselling. */
    private final Map<String, Integer> sold = new HashMap<>();
    private int nextId = 2000;
    private boolean payNext, holdDownloads;
    private int failDownloads;

    public static void main(String[] args) throws IOException {
        BookStoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.baseUrl());
        System.out.println("log: " + server.logFile());
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the catalogue found by default. */
    public static BookStoreServer start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Starts with the given catalogue file; null looks for "catalog.json" on the class path, then
     * for stubs/server/data/catalog.json under the working directory.
     */
    public static BookStoreServer start(int port, Path catalogFile) throws IOException {
        String text;
        if (catalogFile != null) {
            text = Files.readString(catalogFile);
        } else {
            try (InputStream in = BookStoreServer.class.getResourceAsStream("/catalog.json")) {
                text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        : Files.readString(Paths.get("stubs/server/data/catalog.json"));
            }
        }
        try {
            return new BookStoreServer(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad catalogue", e);
        }
    }

    private BookStoreServer(int port, JSONObject catalog) throws IOException, JSONException {
        this.catalog = catalog;
        JSONArray list = catalog.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            books.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = catalog.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.memid = u.getString("memid");
            user.mobile = u.getString("mobile");
            user.password = u.getString("password");
            user.fname = u.optString("fname", user.fname);
            user.lname = u.optString("lname", user.lname);
            user.email = u.optString("email", user.email);
            user.active = true;
            users.put(user.memid, user);
        }
        list = catalog.optJSONArray("comments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            Comment comment = new Comment();
            comment.id = "" + nextId++;
            comment.bookid = c.getString("bookid");
            comment.memid = c.getString("memid");
            comment.text = c.getString("text");
            comment.adddate = c.getString("adddate");
            comment.addtime = c.getString("addtime");
            comment.active = 1;
            comments.add(comment);
        }
        list = catalog.optJSONArray("ratings");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            ratings.computeIfAbsent(r.getString("bookid"), k -> new HashMap<>()).put(r.getString("memid"), r.getDouble("rate"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        Path dir = Files.isDirectory(Paths.get("target")) ? Paths.get("target") : Paths.get(System.getProperty("java.io.tmpdir"));
        logFile = dir.resolve("bookstore-server-" + http.getAddress().getPort() + ".log");
        Files.write(logFile, new byte[0]);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "bookstore-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The stand-in's log: SMS codes ("SMS <mobile> <code> <text>"), support messages, requests. */
    public Path logFile() {
        return logFile;
    }

    /** Test hook: the next web payment (directpay or buypackage page) is paid instead of cancelled. */
    public synchronized void payNextWebPayment() {
        payNext = true;
    }

    /** Test hook: the next count book downloads (download/<key>/...) answer 503. */
    public synchronized void failNextDownloads(int count) {
        failDownloads = count;
    }

    /** Test hook: book downloads stop after half their bytes until releaseDownloads() (a slow network). */
    public synchronized void holdDownloads() {
        holdDownloads = true;
    }

    public synchronized void releaseDownloads() {
        holdDownloads = false;
        notifyAll();
    }

    private synchronized void log(String line) {
        try {
            Files.write(logFile, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), p);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            log("REQ " + exchange.getRequestMethod() + " " + path + (p.containsKey("status") ? " status=" + p.get("status") : ""));
            synchronized (this) {
                route(exchange, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> p) throws Exception {
        String id = p.getOrDefault("id", "");
        if (path.equals("/api/") || path.equals("/api/comment/")) {
            String status = p.getOrDefault("status", "");
            if (status.equals("directpay") || status.equals("buypackage")) {
                String link = webPayment(status, p);
                exchange.getResponseHeaders().set("Location", link);
                send(exchange, 302, "text/html", ("<html><body><a href=\"" + link + "\">بازگشت به برنامه</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = action(status, p);
            if (reply == null) {
                send(exchange, 400, "text/plain", ("unknown status " + status).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/api/versions/")) {
            text(exchange, catalog.getJSONObject("settings").getString("ebooks"));
        } else if (path.equals("/api/suggestions/suggestions.txt")) {
            JSONArray s = catalog.getJSONObject("settings").getJSONArray("suggestions");
            List<String> words = new ArrayList<>();
            for (int i = 0; i < s.length(); i++) {
                words.add(s.getString(i));
            }
            text(exchange, String.join("-", words));
        } else if (path.equals("/api/cat.json")) {
            send(exchange, 200, "application/json", categories().toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/vitrin.json")) {
            send(exchange, 200, "application/json", vitrin().toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/search/")) {
            send(exchange, 200, "application/json; charset=utf-8", search(p).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/support/support.php")) {
            String message = p.getOrDefault("message", "");
            if (message.trim().isEmpty()) {
                send(exchange, 400, "text/plain", "empty message".getBytes(StandardCharsets.UTF_8));
            } else {
                log("SUPPORT " + p.getOrDefault("username", "") + " [" + p.getOrDefault("fcm_id", "") + "] "
                        + p.getOrDefault("device_info", "") + ": " + message);
                text(exchange, "ok");
            }
        } else if (path.equals("/avatar")) {
            User user = users.get(p.getOrDefault("fileid", ""));
            if (user == null || user.avatar == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, user.avatar.length > 1 && user.avatar[1] == 'P' ? "image/png" : "image/jpeg", user.avatar);
            }
        } else if (path.equals("/cover") && books.containsKey(p.getOrDefault("bookid", ""))) {
            send(exchange, 200, "image/png", file("cover" + p.get("bookid"), () -> BookFiles.png(220, 309, "cover" + p.get("bookid"))));
        } else if (path.equals("/banner") && !id.isEmpty()) {
            send(exchange, 200, "image/png", file("banner" + id, () -> BookFiles.png(720, 300, "banner" + id)));
        } else if (path.equals("/logo") && !id.isEmpty()) {
            send(exchange, 200, "image/png", file("logo" + id, () -> BookFiles.png(200, 200, "logo" + id)));
        } else if (path.equals("/info") && books.containsKey(p.getOrDefault("bookid", ""))) {
            send(exchange, 200, "text/html", infoPage(books.get(p.get("bookid"))).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/sample/") && path.endsWith(".pdf")) {
            JSONObject book = books.get(path.substring(8, path.length() - 4));
            if (book == null || !book.optBoolean("sample")) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/pdf", file("sample" + book.getString("id"), () -> BookFiles.samplePdf(book)));
            }
        } else if (path.startsWith("/download/")) {
            String[] parts = path.split("/");
            String[] grant = parts.length == 4 ? downloads.get(parts[2]) : null;
            JSONObject book = grant == null ? null : books.get(grant[1]);
            if (book == null || !users.get(grant[0]).owned.contains(grant[1])
                    || !parts[3].equals(book.getString("digitalid") + ".zip")) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (failDownloads > 0) {
                failDownloads--;
                send(exchange, 503, "text/plain", new byte[0]);
            } else {
                byte[] zip = file("zip" + book.getString("id"), () -> BookFiles.bookZip(book));
                if (!holdDownloads) {
                    send(exchange, 200, "application/zip", zip);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip, 0, zip.length / 2);
                    out.flush();
                    while (holdDownloads) {
                        wait();
                    }
                    out.write(zip, zip.length / 2, zip.length - zip.length / 2);
                }
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    interface Maker {
        byte[] make() throws Exception;
    }

    private byte[] file(String key, Maker maker) throws Exception {
        byte[] bytes = files.get(key);
        if (bytes == null) {
            bytes = maker.make();
            files.put(key, bytes);
        }
        return bytes;
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** A list as the app reads it: an object keyed "first", "first+1", ..., or "-" when empty. */
    static Object keyed(List<JSONObject> list, int first) throws JSONException {
        if (list.isEmpty()) {
            return "-";
        }
        JSONObject o = new JSONObject();
        for (int i = 0; i < list.size(); i++) {
            o.put("" + (i + first), list.get(i));
        }
        return o;
    }

    static JSONObject report(String summary, String summaryinfo, String message) throws JSONException {
        return obj("report", obj("summary", summary, "summaryinfo", summaryinfo, "message", message));
    }

    static JSONObject invalidToken() throws JSONException {
        return report("error", "invalidtoken", "لطفا مجددا وارد برنامه شوید");
    }

    private String url(String path) {
        return (baseUrl() + path).replace('/', '|');
    }

    private List<JSONObject> all(String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = catalog.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String key, String id) throws JSONException {
        return find(key, "id", id);
    }

    private JSONObject find(String key, String idField, String id) throws JSONException {
        for (JSONObject o : all(key)) {
            if (o.getString(idField).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private String code(int digits) {
        StringBuilder s = new StringBuilder();
        s.append(1 + random.nextInt(9));
        while (s.length() < digits) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static boolean hasDigital(JSONObject book) {
        return !book.optString("digitalid", "-").equals("-");
    }

    private static boolean hasPrint(JSONObject book) {
        return !book.optString("price", "-").equals("-");
    }

    private static long price(JSONObject book, int type) {
        return Long.parseLong(book.optString(type == 1 ? "digitalprice" : "price"));
    }

    private String rate(String bookId) {
        Map<String, Double> votes = ratings.getOrDefault(bookId, Map.of());
        double sum = 0;
        for (double v : votes.values()) {
            sum += v;
        }
        return votes.size() + "-" + (sum == Math.rint(sum) ? "" + (long) sum : "" + sum);
    }

    private JSONObject bookJson(JSONObject b) throws JSONException {
        String id = b.getString("id");
        return obj("bookid", id, "bookname", b.getString("title"), "author", b.getString("author"),
                "price", b.optString("price", "-"), "price0", b.optString("price0", "-"),
                "digitalbookid", b.optString("digitalid", "-"), "digitalprice", b.optString("digitalprice", "-"),
                "digitalprice0", b.optString("digitalprice0", "-"), "anbar", b.optInt("anbar"),
                "cover", url("cover?bookid=" + id), "info", url("info?bookid=" + id),
                "pdfsample", b.optBoolean("sample") ? url("sample/" + id + ".pdf") : "-",
                "rate", rate(id), "lang", b.optString("lang", "fa"));
    }

    private String infoPage(JSONObject b) throws JSONException {
        JSONObject publisher = find("publishers", b.getString("publisher"));
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
                + "<body dir=\"rtl\"><h3>" + b.getString("title") + "</h3>"
                + "<p>" + b.optString("descript") + "</p>"
                + "<p>نویسنده: <a href=\"#\" onclick=\"app.searchfor('" + b.getString("author") + "','author')\">"
                + b.getString("author") + "</a></p>"
                + (publisher == null ? "" : "<p>ناشر: <a href=\"#\" onclick=\"app.publisherinfo('"
                + publisher.getString("id") + "')\">" + publisher.getString("title") + "</a></p>")
                + "</body></html>";
        return html.replace('"', '|');
    }

    // ---------------------------------------------------------------------------------------------
    // GET files: categories, showcase, search

    private JSONObject categories() throws JSONException {
        List<JSONObject> main = new ArrayList<>(), sub = new ArrayList<>(), pubs = new ArrayList<>(), teachers = new ArrayList<>();
        for (JSONObject c : all("maincats")) {
            main.add(obj("id", c.getString("id"), "title", c.getString("title"), "totalbooks", count("maincat", c.getString("id"))));
        }
        for (JSONObject c : all("subcats")) {
            sub.add(obj("id", c.getString("id"), "title", c.getString("title"), "maincatid", c.getString("maincatid"),
                    "totalbooks", count("subcat", c.getString("id"))));
        }
        for (JSONObject c : all("publishers")) {
            pubs.add(obj("id", c.getString("id"), "title", c.getString("title"), "totalbooks", count("publisher", c.getString("id"))));
        }
        for (JSONObject c : all("teachers")) {
            teachers.add(obj("id", c.getString("id"), "title", c.getString("title"), "totalbooks", count("teacher", c.getString("id"))));
        }
        return obj("result", obj("maincat", keyedOrEmpty(main), "category", keyedOrEmpty(sub),
                "publishers", keyedOrEmpty(pubs), "teachers", keyedOrEmpty(teachers)));
    }

    private static Object keyedOrEmpty(List<JSONObject> list) throws JSONException {
        return list.isEmpty() ? new JSONObject() : keyed(list, 0);
    }

    private int count(String field, String id) {
        int n = 0;
        for (JSONObject b : books.values()) {
            if (b.optString(field).equals(id)) {
                n++;
            }
        }
        return n;
    }

    private JSONObject vitrin() throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : all("vitrin")) {
            List<JSONObject> list = new ArrayList<>();
            JSONArray ids = v.optJSONArray("books");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                list.add(bookJson(books.get(ids.getString(i))));
            }
            String id = v.getString("VitrinID");
            rows.add(obj("VitrinID", id, "xtype", v.getString("xtype"), "title", v.optString("title", "-"),
                    "pic", v.getString("xtype").equals("banner") ? url("banner?id=" + id) : "-",
                    "linkto", v.optString("linkto", "-"),
                    "descript", Base64.getEncoder().encodeToString(v.optString("html").getBytes(StandardCharsets.UTF_8)),
                    "list", keyed(list, 0)));
        }
        return obj("vitrin", keyedOrEmpty(rows));
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        String query = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        String publisher = p.getOrDefault("publisherid", "");
        int from = parseInt(p.get("from"), 0), limit = parseInt(p.get("limit"), 50);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : books.values()) {
            // publisherid (a publisher's or teacher's id) limits the search to that one's books.
            if (matches(b, query) && (publisher.isEmpty() || publisher.equals(b.optString("publisher"))
                    || publisher.equals(b.optString("teacher")))) {
                found.add(b);
            }
        }
        JSONArray items = new JSONArray();
        for (int i = from; i < found.size() && i < from + limit; i++) {
            JSONObject b = found.get(i);
            items.put(obj("systemcode", b.getString("id"), "title", b.getString("title"),
                    "author", new JSONArray().put(b.getString("author")),
                    "pic01", url("cover?bookid=" + b.getString("id")),
                    "price", b.optString("price", "-"), "price0", b.optString("price0", "-"),
                    "digitalprice", b.optString("digitalprice", "-"), "digitalprice0", b.optString("digitalprice0", "-"),
                    "rate", rate(b.getString("id")), "hasdigital", hasDigital(b), "anbar", b.optInt("anbar"),
                    "xlanguage", new JSONArray().put(b.optString("lang", "fa"))));
        }
        // With no hit, suggest a title word one letter away from the query (it has hits).
        String suggestion = "";
        for (JSONObject b : books.values()) {
            for (String word : b.getString("title").split(" ")) {
                if (found.isEmpty() && suggestion.isEmpty() && query.length() > 2 && distance(query, word) == 1) {
                    suggestion = word;
                }
            }
        }
        return obj("result", obj("total", found.size(), "items", items), "spelling", obj("suggestion", suggestion));
    }

    private boolean matches(JSONObject b, String query) throws JSONException {
        JSONObject publisher = find("publishers", b.getString("publisher"));
        String text = b.getString("title") + " " + b.getString("author") + " " + (publisher == null ? "" : publisher.getString("title"));
        return text.toLowerCase(Locale.ROOT).contains(query);
    }

    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                d[i][j] = i == 0 ? j : j == 0 ? i : Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
        }
        return d[a.length()][b.length()];
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Actions on URL_API, chosen by "status"

    private JSONObject action(String status, Map<String, String> p) throws Exception {
        switch (status) {
            case "getbooks": return getBooks(p);
            case "getsimilar": return similar(p);
            case "publisherinfo": return publisherInfo(p);
            case "getcomments": return getComments(p);
            case "addcomment": return addComment(p);
            case "starrate": return starRate(p);
            case "commentrate": return commentRate(p);
            case "buyitem": return buyItem(p);
            case "download": return download(p);
            case "checkbasket": return checkBasket(p);
            case "invoicedetail": return invoiceDetail(p);
            case "checkout": return checkout(p);
            case "packages": return packages();
            case "citylist": return cityList();
            case "addaddress": return addAddress(p);
            case "removeaddress": return removeAddress(p);
            case "profiledetail": return profileDetail(p);
            case "signup": return signUp(p);
            case "verifyaccount": return verifyAccount(p);
            case "login": return login(p);
            case "forgetpassword": return forgetPassword(p);
            case "confirmforgetpassword": return confirmForgetPassword(p);
            case "changepassword": return changePassword(p);
            case "updateprofile": return updateProfile(p);
            case "setavatar": return setAvatar(p);
            default: return null;
        }
    }

    private User auth(Map<String, String> p) {
        return tokens.get(p.getOrDefault("token", ""));
    }

    // --- browsing

    private JSONObject getBooks(Map<String, String> p) throws JSONException {
        if (p.containsKey("bookid")) {
            JSONObject b = books.get(p.get("bookid"));
            return b == null ? obj("Result", "-") : obj("Result", obj("books", obj("0", bookJson(b))));
        }
        String title = "-";
        List<JSONObject> list = new ArrayList<>();
        JSONObject row = p.containsKey("vitrinid") ? find("vitrin", "VitrinID", p.get("vitrinid")) : null;
        if (row != null) {
            title = row.optString("title", "-");
            JSONArray ids = row.optJSONArray("books");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                list.add(books.get(ids.getString(i)));
            }
        } else if (!p.containsKey("vitrinid")) {
            list.addAll(books.values());
        }
        String mainCat = p.getOrDefault("maincatid", ""), subCat = p.getOrDefault("categoryid", "");
        String publisher = p.getOrDefault("publisherid", "-");
        list.removeIf(b -> (!mainCat.isEmpty() && !b.optString("maincat").equals(mainCat))
                || (!subCat.isEmpty() && !b.optString("subcat").equals(subCat))
                || (!publisher.isEmpty() && !publisher.equals("-")
                    && !b.optString("publisher").equals(publisher) && !b.optString("teacher").equals(publisher))
                || ("2".equals(p.get("xtype")) && !b.optString("xtype").equals("2"))
                || ("1".equals(p.get("isdigital")) && !hasDigital(b))
                || ("1".equals(p.get("isbook")) && !hasPrint(b)));
        // haspic: every book has a (generated) cover, so it removes none.
        switch (p.getOrDefault("sortby", "-")) {
            case "newest": list.sort(Comparator.comparingInt((JSONObject b) -> Integer.parseInt(b.optString("id"))).reversed()); break;
            case "bestselling": list.sort(Comparator.comparingInt((JSONObject b) -> sold.getOrDefault(b.optString("id"), 0)).reversed()); break;
            case "cheapest": list.sort(Comparator.comparingLong(BookStoreServer::listPrice)); break;
            case "mostexpensive": list.sort(Comparator.comparingLong(BookStoreServer::listPrice).reversed()); break;
            default: break;
        }
        int page = Math.max(1, parseInt(p.get("page"), 1)), show = Math.max(1, parseInt(p.get("showres"), 50));
        int from = (page - 1) * show;
        if (list.isEmpty() && page == 1) {
            return obj("Result", obj("title", title, "books", "-"));
        }
        if (from >= list.size()) {
            return obj("Result", "-");
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = from; i < list.size() && i < from + show; i++) {
            out.add(bookJson(list.get(i)));
        }
        return obj("Result", obj("title", title, "books", keyed(out, 0)));
    }

    private static long listPrice(JSONObject b) {
        return Long.parseLong(hasDigital(b) ? b.optString("digitalprice") : b.optString("price"));
    }

    private JSONObject similar(Map<String, String> p) throws JSONException {
        JSONObject book = books.get(p.getOrDefault("bookid", ""));
        if (book == null) {
            return obj("Result", "-");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : books.values()) {
            if (b != book && b.optString("maincat").equals(book.optString("maincat"))) {
                list.add(bookJson(b));
            }
        }
        return obj("Result", obj("books", keyed(list, 0)));
    }

    private JSONObject publisherInfo(Map<String, String> p) throws JSONException {
        String id = p.getOrDefault("publisherid", "");
        JSONObject pub = find("publishers", id);
        int type = 1;
        if (pub == null) {
            pub = find("teachers", id);
            type = 0;
        }
        if (pub == null) {
            return report("error", "notfound", "ناشر یافت نشد");
        }
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject r = obj("summary", "ok", "xtype", type, "title", pub.getString("title"),
                "descript", b64.encodeToString(or(pub.optString("descript")).getBytes(StandardCharsets.UTF_8)),
                "piclogo", pub.optBoolean("logo") ? url("logo?id=" + id) : "-",
                "fullname", or(pub.optString("fullname")), "tel", or(pub.optString("tel")), "fax", or(pub.optString("fax")),
                "email", or(pub.optString("email")), "website", or(pub.optString("website")).replace('/', '|'),
                "address", b64.encodeToString(or(pub.optString("address")).getBytes(StandardCharsets.UTF_8)),
                "totalbooks", count(type == 1 ? "publisher" : "teacher", id));
        return obj("report", r);
    }

    private static String or(String value) {
        return value.isEmpty() ? "-" : value;
    }

    // --- comments and ratings (URL_API + "comment/")

    private JSONObject getComments(Map<String, String> p) throws JSONException {
        User user = auth(p);
        String bookId = p.getOrDefault("bookid", "");
        if (!books.containsKey(bookId)) {
            return obj("result", obj("report", obj("summary", "error", "summaryinfo", "notfound", "message", "کتاب یافت نشد"),
                    "comments", "-"));
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            boolean own = user != null && c.memid.equals(user.memid);
            if (c.bookid.equals(bookId) && (c.active == 1 || own)) {
                list.add(commentJson(c, user));
            }
        }
        Double stars = user == null ? null : ratings.getOrDefault(bookId, Map.of()).get(user.memid);
        return obj("result", obj("report", obj("summary", "ok", "userstarrate", stars == null ? "0" : "" + stars),
                "comments", keyed(list, 0)));
    }

    private JSONObject commentJson(Comment c, User viewer) throws JSONException {
        int up = 0, down = 0;
        for (int v : c.votes.values()) {
            if (v > 0) up++; else down++;
        }
        User author = users.get(c.memid);
        return obj("commentid", c.id, "totalupvote", up, "totaldownvote", down,
                "userrate", viewer == null ? 0 : c.votes.getOrDefault(viewer.memid, 0), "active", c.active,
                "adddate", c.adddate, "addtime", c.addtime, "memid", c.memid, "text", c.text,
                "fullname", author == null ? "" : author.fname + " " + author.lname);
    }

    private JSONObject addComment(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        String text = p.getOrDefault("comment", "").trim();
        if (!books.containsKey(p.getOrDefault("bookid", ""))) {
            return report("error", "notfound", "کتاب یافت نشد");
        }
        if (text.isEmpty()) {
            return report("error", "emptycomment", "متن نظر نمی تواند خالی باشد");
        }
        Comment c = new Comment();
        c.id = "" + nextId++;
        c.bookid = p.get("bookid");
        c.memid = user.memid;
        c.text = text;
        c.adddate = now("MM/dd/yyyy");
        c.addtime = now("HH:mm:ss");
        c.active = 0;
        comments.add(c);
        return report("ok", "", "نظر شما ثبت شد و پس از تایید نمایش داده می شود");
    }

    private JSONObject starRate(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        String bookId = p.getOrDefault("bookid", "");
        double stars;
        try {
            stars = Double.parseDouble(p.getOrDefault("userrate", ""));
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (!books.containsKey(bookId) || stars <= 0 || stars > 5) {
            return report("error", "invalidrate", "امتیاز معتبر نیست");
        }
        Double before = ratings.computeIfAbsent(bookId, k -> new HashMap<>()).put(user.memid, stars);
        JSONObject r = report("ok", "", before == null ? "امتیاز شما ثبت شد" : "امتیاز شما تغییر کرد");
        r.getJSONObject("report").put("newstarrate", rate(bookId));
        return r;
    }

    private JSONObject commentRate(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        Comment comment = null;
        for (Comment c : comments) {
            if (c.id.equals(p.getOrDefault("commentid", ""))) {
                comment = c;
            }
        }
        String vote = p.getOrDefault("userrate", "");
        if (comment == null || !(vote.equals("up") || vote.equals("down"))) {
            return report("error", "notfound", "نظر یافت نشد");
        }
        int value = vote.equals("up") ? 1 : -1;
        if (comment.votes.getOrDefault(user.memid, 0) == value) {
            return report("error", "votedbefore", "قبلا به این نظر رای داده اید");
        }
        comment.votes.put(user.memid, value);
        return report("ok", "", "رای شما ثبت شد");
    }

    // --- buying an e-book and downloading it

    private JSONObject buyInfo(String error, String message, long credit, long paid) throws JSONException {
        return obj("BuyInfo", obj("error", error, "error_msg", message, "newcreditbalance", credit, "creditpayed", paid));
    }

    private JSONObject buyItem(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return buyInfo("invalidtoken", "لطفا مجددا وارد برنامه شوید", 0, 0);
        }
        JSONObject book = books.get(p.getOrDefault("itemid", ""));
        if (book == null || !hasDigital(book)) {
            return buyInfo("notfound", "نسخه دیجیتال این کتاب موجود نیست", user.credit, 0);
        }
        if (user.owned.contains(book.getString("id"))) {
            return buyInfo("payed", "این کتاب قبلا خریداری شده است", user.credit, 0);
        }
        long price = price(book, 1);
        if (user.credit < price) {
            return buyInfo("lowcredit", "اعتبار شما برای خرید این کتاب کافی نیست", user.credit, 0);
        }
        user.credit -= price;
        user.owned.add(book.getString("id"));
        sold.merge(book.getString("id"), 1, Integer::sum);
        if (price > 0) {
            transaction(user, "-" + price, "0", code(8));
        }
        return buyInfo("done", "خرید با موفقیت انجام شد", user.credit, price);
    }

    private JSONObject download(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("DownloadInfo", obj("error", "invalidtoken", "error_msg", "لطفا مجددا وارد برنامه شوید", "downloadlink", ""));
        }
        JSONObject book = books.get(p.getOrDefault("bookid", ""));
        if (book == null || !hasDigital(book) || !user.owned.contains(book.getString("id"))) {
            return obj("DownloadInfo", obj("error", "notowned", "error_msg", "این کتاب در کتابخانه شما نیست", "downloadlink", ""));
        }
        String key = null;
        for (Map.Entry<String, String[]> e : downloads.entrySet()) {
            if (e.getValue()[0].equals(user.memid) && e.getValue()[1].equals(book.getString("id"))) {
                key = e.getKey();
            }
        }
        if (key == null) {
            key = BookFiles.md5(user.memid + book.getString("id") + random.nextLong());
            downloads.put(key, new String[]{user.memid, book.getString("id")});
        }
        return obj("DownloadInfo", obj("error", "", "error_msg", "",
                "downloadlink", url("download/" + key + "/" + book.getString("digitalid") + ".zip")));
    }

    private void transaction(User user, String price, String gift, String paycode) throws JSONException {
        user.transactions.add(0, obj("date", now("yyyy/MM/dd"), "time", now("HH:mm"), "peigiri", paycode, "price", price, "gift", gift));
    }

    // --- basket, invoices, credit

    private Invoice basket(User user) {
        if (user.basket == null || user.basket.paid) {
            user.basket = new Invoice();
            user.basket.id = "" + nextId++;
            user.basket.memid = user.memid;
            invoices.put(user.basket.id, user.basket);
        }
        return user.basket;
    }

    /** Why an item can't be sold, or "ok". */
    private String refusal(User user, JSONObject book, int type, int q) {
        if (book == null) return "کتاب یافت نشد";
        if (type == 1 && !hasDigital(book)) return "نسخه دیجیتال این کتاب موجود نیست";
        if (type == 1 && user.owned.contains(book.optString("id"))) return "این کتاب را قبلا خریده اید";
        if (type == 0 && !hasPrint(book)) return "نسخه چاپی این کتاب موجود نیست";
        if (type == 0 && book.optInt("anbar") < q) return book.optInt("anbar") == 0 ? "در انبار موجود نیست" : "موجودی انبار کافی نیست";
        return "ok";
    }

    private long total(Invoice invoice) {
        long sum = 0;
        for (Map.Entry<String, Integer> line : invoice.lines.entrySet()) {
            String[] k = line.getKey().split(":");
            sum += price(books.get(k[0]), Integer.parseInt(k[1])) * line.getValue();
        }
        return sum;
    }

    /** Post price and weight of the printed lines, or null when there are none. */
    private long[] post(Invoice invoice) throws JSONException {
        long weight = 0;
        boolean printed = false;
        for (Map.Entry<String, Integer> line : invoice.lines.entrySet()) {
            String[] k = line.getKey().split(":");
            if (k[1].equals("0")) {
                printed = true;
                weight += books.get(k[0]).optLong("weight") * line.getValue();
            }
        }
        return printed ? new long[]{catalog.getJSONObject("settings").getLong("postprice"), weight} : null;
    }

    private JSONObject address(User user, String id) {
        for (JSONObject a : user.addresses) {
            if (a.optString("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject checkBasket(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        String[] ids = p.getOrDefault("bookids", "").split("-");
        String[] types = p.getOrDefault("isdigital", "").split("-");
        String[] counts = p.getOrDefault("q", "").split("-");
        String[] prices = p.getOrDefault("price", "").split("-");
        int directPay = parseInt(p.get("directpay"), 0);
        if (types.length != ids.length || counts.length != ids.length || prices.length != ids.length) {
            return report("error", "badrequest", "درخواست نامعتبر است");
        }
        Invoice invoice = basket(user);
        JSONObject items = new JSONObject();
        boolean allOk = true;
        for (int i = 0; i < ids.length; i++) {
            JSONObject book = books.get(ids[i]);
            int type = parseInt(types[i], 0) == 1 ? 1 : 0, q = parseInt(counts[i], 0);
            String lineKey = ids[i] + ":" + type;
            String status = q == 0 ? "ok" : refusal(user, book, type, q);
            // every item carries its price: on "itemerror" the app takes each one as the new price
            JSONObject item = obj("status", status, "price", prices[i]);
            if (status.equals("ok") && q > 0 && !prices[i].equals("" + price(book, type))) {
                status = "قیمت این کتاب تغییر کرده است";
                item = obj("status", status, "price", "" + price(book, type));
            }
            if (q == 0 || !status.equals("ok")) {
                invoice.lines.remove(lineKey);
            } else {
                invoice.lines.put(lineKey, type == 1 ? 1 : q);
            }
            allOk &= status.equals("ok");
            items.put("" + i, item);
        }
        long total = total(invoice);
        long[] post = post(invoice);
        JSONObject r = obj("invoiceid", invoice.id, "directpay", directPay, "totalprice", total, "items", items);
        if (post != null) {
            r.put("postprice", post[0]).put("totalweight", "" + post[1]);
        }
        invoice.addressId = p.getOrDefault("addressid", "");
        String summaryinfo = "", message = "";
        if (!allOk) {
            summaryinfo = "itemerror";
            message = "برخی از اقلام سبد خرید قابل خرید نیستند";
        } else if (post != null && address(user, invoice.addressId) == null) {
            summaryinfo = "noaddress";
            message = "لطفا آدرس تحویل را انتخاب کنید";
        } else if (directPay == 0 && user.credit < total + (post == null ? 0 : post[0])) {
            summaryinfo = "lowcredit";
            message = "اعتبار شما برای پرداخت این سفارش کافی نیست";
        }
        r.put("summary", summaryinfo.isEmpty() ? "ok" : "error").put("summaryinfo", summaryinfo).put("message", message);
        return obj("report", r);
    }

    private JSONObject invoiceDetail(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        Invoice invoice = basket(user);
        JSONObject items = new JSONObject();
        int i = 0;
        for (Map.Entry<String, Integer> line : invoice.lines.entrySet()) {
            String[] k = line.getKey().split(":");
            JSONObject book = books.get(k[0]);
            items.put("" + i++, obj("bookid", k[0], "amount", line.getValue(), "cover", url("cover?bookid=" + k[0]),
                    "digitalbookid", book.optString("digitalid", "-"), "price", "" + price(book, Integer.parseInt(k[1])),
                    "bookinfo", book.getString("title"), "type", k[1]));
        }
        return obj("report", obj("summary", "ok", "summaryinfo", "", "message", "", "invoiceid", invoice.id,
                "totalprice", total(invoice), "items", items));
    }

    private JSONObject checkout(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return invalidToken();
        }
        Invoice invoice = invoices.get(p.getOrDefault("invoiceid", ""));
        if (invoice == null || !invoice.memid.equals(user.memid) || invoice.lines.isEmpty()) {
            return report("error", "invoicenotfound", "فاکتور معتبر نیست");
        }
        if (invoice.paid) {
            return report("error", "donebefore", "این فاکتور قبلا پرداخت شده است");
        }
        for (Map.Entry<String, Integer> line : invoice.lines.entrySet()) {
            String[] k = line.getKey().split(":");
            String status = refusal(user, books.get(k[0]), Integer.parseInt(k[1]), line.getValue());
            if (!status.equals("ok")) {
                return report("error", "itemerror", books.get(k[0]).getString("title") + ": " + status);
            }
        }
        long[] post = post(invoice);
        if (post != null && address(user, invoice.addressId) == null) {
            return report("error", "noaddress", "لطفا آدرس تحویل را انتخاب کنید");
        }
        long amount = total(invoice) + (post == null ? 0 : post[0]);
        if (user.credit < amount) {
            return report("error", "lowcredit", "اعتبار شما برای پرداخت این سفارش کافی نیست");
        }
        user.credit -= amount;
        for (Map.Entry<String, Integer> line : invoice.lines.entrySet()) {
            String[] k = line.getKey().split(":");
            JSONObject book = books.get(k[0]);
            sold.merge(k[0], line.getValue(), Integer::sum);
            if (k[1].equals("1")) {
                user.owned.add(k[0]);
            } else {
                book.put("anbar", book.optInt("anbar") - line.getValue());
            }
        }
        invoice.paid = true;
        if (amount > 0) {
            transaction(user, "-" + amount, "0", invoice.id);
        }
        JSONObject r = report("ok", "", "پرداخت با موفقیت انجام شد");
        r.getJSONObject("report").put("newcreditbalance", "" + user.credit);
        return r;
    }

    private JSONObject packages() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject pk : all("packages")) {
            String html = "<div dir=\"rtl\" style=\"text-align:center;border:1px solid #ccc;padding:10px\"><h3>"
                    + pk.getString("title") + "</h3><p>" + pk.getString("price") + " ریال</p>"
                    + (pk.getString("gift").equals("0") ? "" : "<p>هدیه: " + pk.getString("gift") + " ریال</p>") + "</div>";
            list.add(obj("id", pk.getString("id"), "title", pk.getString("title"),
                    "descript", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)),
                    "price", pk.getString("price"), "gift", pk.getString("gift"), "expiredate", pk.getString("expiredate")));
        }
        return obj("Packages", list.isEmpty() ? new JSONObject() : keyed(list, 1));
    }

    /** The web payment page: returns the app link it redirects to (cancelled unless paid by a test). */
    private String webPayment(String status, Map<String, String> p) throws JSONException {
        User user = auth(p);
        String track;
        long amount, gift = 0;
        if (status.equals("buypackage")) {
            track = "@";
            JSONObject pk = find("packages", p.getOrDefault("packageid", ""));
            if (user == null) return link("1", 0, 0, "0", track);
            if (pk == null) return link("packagenotfound", 0, user.credit, "0", track);
            amount = pk.getLong("price");
            gift = pk.getLong("gift");
        } else if (p.containsKey("invoiceid")) {
            track = "invoiceid$" + p.get("invoiceid");
            Invoice invoice = invoices.get(p.get("invoiceid"));
            if (user == null) return link("1", 0, 0, "0", track);
            if (invoice == null || !invoice.memid.equals(user.memid) || invoice.lines.isEmpty()) {
                return link("packagenotfound", 0, user.credit, "0", track);
            }
            if (invoice.paid) return link("donebefore", 0, user.credit, "0", track);
            long[] post = post(invoice);
            amount = total(invoice) + (post == null ? 0 : post[0]);
        } else {
            track = "bookid$" + p.getOrDefault("bookid", "");
            JSONObject book = books.get(p.getOrDefault("bookid", ""));
            if (user == null) return link("1", 0, 0, "0", track);
            if (book == null || !hasDigital(book)) return link("packagenotfound", 0, user.credit, "0", track);
            if (user.owned.contains(book.getString("id"))) return link("donebefore", 0, user.credit, "0", track);
            amount = price(book, 1);
        }
        // Unlike a real payment gateway, no payment page or bank is reached. Without payNext the
        // cancel link (status 17) is returned at once, and with it the user's credit is raised
        // here without any charge being made.
        if (!payNext) {
            return link("17", amount, user.credit, "0", track);
        }
        payNext = false;
        String paycode = code(8);
        user.credit += amount + gift;
        transaction(user, "" + amount, "" + gift, paycode);
        return link("0", amount, user.credit, paycode, track);
    }

    private String link(String status, long amount, long credit, String paycode, String track) {
        String link = APP_LINK + status + "-" + amount + "-" + credit + "-" + paycode + "-" + track;
        log("PAYMENT " + link);
        return link;
    }

    // --- addresses

    private JSONObject cityList() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : all("cities")) {
            list.add(obj("id", c.getString("id"), "title", c.getString("title")));
        }
        return obj("CityList", keyedOrEmpty(list));
    }

    private JSONObject addAddress(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("summary", "invalidtoken");
        }
        JSONObject city = find("cities", p.getOrDefault("cityid", ""));
        String address = p.getOrDefault("address", "").trim(), pocode = p.getOrDefault("pocode", "").trim(),
                tel = p.getOrDefault("tel", "").trim();
        if (city == null || address.isEmpty() || pocode.isEmpty() || tel.isEmpty()) {
            return obj("summary", "error", "message", "اطلاعات آدرس کامل نیست");
        }
        user.addresses.add(obj("id", "" + nextId++, "province", city.getString("province"), "city", city.getString("title"),
                "address", address, "pocode", pocode, "tel", tel, "descript", p.getOrDefault("descript", "")));
        return obj("summary", "ok");
    }

    private JSONObject removeAddress(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("summary", "invalidtoken");
        }
        JSONObject a = address(user, p.getOrDefault("addressid", ""));
        if (a == null) {
            return obj("summary", "error", "message", "آدرس یافت نشد");
        }
        user.addresses.remove(a);
        return obj("summary", "ok");
    }

    // --- account

    private JSONObject profileDetail(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("UserReport", "invalidtoken");
        }
        List<JSONObject> owned = new ArrayList<>();
        for (String id : user.owned) {
            JSONObject b = books.get(id);
            owned.add(obj("bookid", id, "author", b.getString("author"), "cover", url("cover?bookid=" + id),
                    "digitalbookid", b.getString("digitalid"), "title", b.getString("title"), "lang", b.optString("lang", "fa")));
        }
        return obj("UserReport", obj(
                "profile", obj("fname", user.fname, "lname", user.lname, "email", user.email, "creditbalance", "" + user.credit),
                "transactions", keyed(user.transactions, 0), "addresses", keyed(user.addresses, 0),
                "digitalbooks", keyed(owned, 0)));
    }

    private JSONObject loggedIn(User user, String message) throws JSONException {
        String token = BookFiles.md5(user.memid + random.nextLong() + System.nanoTime());
        tokens.put(token, user);
        JSONObject r = report("ok", "", message);
        r.getJSONObject("report").put("firstname", user.fname).put("lastname", user.lname).put("memid", user.memid)
                .put("sex", user.sex).put("token", token).put("creditbalance", "" + user.credit);
        return r;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private void sms(User user, String code, String text) {
        // Unlike a real SMS gateway, nothing is delivered to the phone; this log line is the only
        // place the code appears outside the User object.
        log("SMS " + user.mobile + " " + code + " " + text);
    }

    private JSONObject signUp(Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("username", "").trim(), password = p.getOrDefault("password1", "");
        if (!mobile.matches("09[0-9]{9}")) {
            return report("error", "invalidmobile", "شماره موبایل معتبر نیست");
        }
        if (password.isEmpty()) {
            return report("error", "emptypassword", "کلمه عبور را وارد کنید");
        }
        if (!password.equals(p.getOrDefault("password2", ""))) {
            return report("error", "passwordmismatch", "کلمات عبور با یکدیگر مطابقت ندارند");
        }
        User user = byMobile(mobile);
        if (user != null && user.active) {
            return report("error", "exists", "این شماره قبلا ثبت شده است. لطفا وارد شوید");
        }
        boolean again = user != null;
        if (user == null) {
            user = new User();
            user.memid = "" + nextId++;
            user.mobile = mobile;
            users.put(user.memid, user);
        }
        user.password = password;
        user.smsCode = code(5);
        sms(user, user.smsCode, "کد تایید شما: " + user.smsCode);
        return again ? report("error", "notactive", "حساب شما فعال نشده است. کد تایید دوباره ارسال شد")
                : report("ok", "", "کد تایید برای شما پیامک شد");
    }

    private JSONObject verifyAccount(Map<String, String> p) throws JSONException {
        User user = byMobile(p.getOrDefault("mobile", "").trim());
        if (user == null) {
            return report("error", "notfound", "کاربری با این شماره یافت نشد");
        }
        if (user.active) {
            return report("error", "activated", "حساب شما قبلا فعال شده است");
        }
        if (!p.getOrDefault("verifcode", "").trim().equals(user.smsCode)) {
            return report("error", "invalidverifcode", "کد تایید اشتباه است");
        }
        user.active = true;
        user.smsCode = null;
        return loggedIn(user, "حساب شما فعال شد");
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("login_username", "").trim(), password = p.getOrDefault("login_password", "");
        if (mobile.isEmpty() || password.isEmpty()) {
            return report("error", "emptyfields", "نام کاربری و کلمه عبور را وارد کنید");
        }
        User user = byMobile(mobile);
        if (user == null || !user.password.equals(password)) {
            return report("error", "wrongpassword", "نام کاربری یا کلمه عبور اشتباه است");
        }
        if (!user.active) {
            return report("error", "notactive", "حساب شما فعال نشده است");
        }
        return loggedIn(user, "خوش آمدید");
    }

    private JSONObject forgetPassword(Map<String, String> p) throws JSONException {
        User user = byMobile(p.getOrDefault("username", "").trim());
        if (user == null) {
            return report("error", "notfound", "کاربری با این شماره یافت نشد");
        }
        user.resetCode = code(5);
        sms(user, user.resetCode, "کد بازیابی کلمه عبور: " + user.resetCode);
        return report("ok", "", "کد تایید پیامک شد");
    }

    private JSONObject confirmForgetPassword(Map<String, String> p) throws JSONException {
        User user = byMobile(p.getOrDefault("username", "").trim());
        if (user == null || user.resetCode == null) {
            return report("error", "notfound", "کاربری با این شماره یافت نشد");
        }
        if (!p.getOrDefault("verifcode", "").trim().equals(user.resetCode)) {
            return report("error", "invalidverifcode", "کد تایید اشتباه است");
        }
        JSONObject r = report("ok", "", "");
        r.getJSONObject("report").put("memid", user.memid);
        return r;
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        String password = p.getOrDefault("password1", "");
        User user;
        if (p.containsKey("token")) {
            user = auth(p);
            if (user == null) {
                return invalidToken();
            }
        } else {
            user = byMobile(p.getOrDefault("username", "").trim());
            if (user == null || user.resetCode == null || !user.memid.equals(p.get("memid"))
                    || !user.resetCode.equals(p.getOrDefault("verifcode", "").trim())) {
                return report("error", "invalidverifcode", "کد تایید اشتباه است");
            }
        }
        if (password.isEmpty()) {
            return report("error", "emptypassword", "کلمه عبور نمی تواند خالی باشد");
        }
        if (!password.equals(p.getOrDefault("password2", ""))) {
            return report("error", "passwordmismatch", "کلمات عبور با یکدیگر مطابقت ندارند");
        }
        user.password = password;
        user.resetCode = null;
        return report("ok", "", "کلمه عبور تغییر کرد");
    }

    private JSONObject updateProfile(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("summary", "invalidtoken");
        }
        String fname = p.getOrDefault("fname", "").trim(), lname = p.getOrDefault("lname", "").trim(),
                email = p.getOrDefault("email", "").trim();
        if (fname.isEmpty() || lname.isEmpty() || email.isEmpty()) {
            return obj("summary", "error", "message", "همه فیلدها را پر کنید");
        }
        user.fname = fname;
        user.lname = lname;
        user.email = email;
        return obj("summary", "ok");
    }

    private JSONObject setAvatar(Map<String, String> p) throws JSONException {
        User user = auth(p);
        if (user == null) {
            return obj("summary", "invalidtoken");
        }
        try {
            byte[] image = Base64.getMimeDecoder().decode(p.getOrDefault("avatar", ""));
            if (image.length == 0) {
                return obj("summary", "error");
            }
            user.avatar = image;
        } catch (IllegalArgumentException e) {
            return obj("summary", "error");
        }
        return obj("summary", "ok");
    }
}
