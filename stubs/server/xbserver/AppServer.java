/*
 * Runs one loopback HttpServer whose single root context sends every request through handle.
 * There, parse builds a Call from the query, the form or multipart body and the token. Then route,
 * under the server's own lock, picks the reply by path in three stages: open paths, then paths
 * needing a session token, then paths naming one of the caller's PDFs. All account, session, order
 * and PDF state lives in maps on the instance, so route and the public synchronized accessors
 * share one lock. Uploaded bytes go to files under dataDir, and the OCR, typeset and APK replies
 * are read back from files rather than kept in memory.
 */
package xbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server, which cannot be had: its API host (account, points, pay,
 * PDF list, import counts, cloud OCR/typeset results), its file upload servers, its report and
 * crash-log host and its update host. One loopback HTTP server answers every path with the
 * app's envelope {"code","msg","data"} (code 0 = success, 1000 = session invalid). It keeps the
 * PDFs and page files uploaded to it, lists and deletes PDFs, counts imports, records reports and
 * crash logs, serves the OCR and typeset page results it holds for a book (files under
 * pdf/&lt;id&gt;/ocr|typeset/&lt;page&gt;.json in its data folder; a page without one is answered
 * "no result", status 3), answers the update check from the version file it is given and serves
 * the APK file it is given at the path that the version record's url names. Points: each
 * transaction type has its own amount (a check-in, ad reward or gift adds, an import or a cloud
 * typeset takes), stored in the transaction; an account's points are the sum of its transactions.
 * Sign-in is a plain stand-in: any well-formed phone number and 6-digit code sign in. Billing is a
 * plain stand-in: orders stay unpaid; only a caller's markPaid (a test) marks one paid.
 * start() starts it once and points the app at it through the system property xbreader.server.
 */
public class AppServer {
    /**
     * Key for decrypt of the report payload; DESKeySpec uses only its first eight UTF-8 bytes.
     */
    public static final String DES_KEY = "YOUR_DES_KEY";
    /**
     * Indexed by the transactionType parameter: entry i names type i, and the same index in
     * TRANSACTION_POINTS gives its point change.
     */
    private static final String[] TRANSACTION_TYPES = {"签到", "广告奖励", "", "赠送", "导入消耗", "云端重排"};
    /**
     * Example: type 1 adds 20 points and type 4 takes 10; index 2 has an empty name and changes
     * nothing.
     */
    private static final int[] TRANSACTION_POINTS = {5, 20, 0, 50, -10, -20};
    /**
     * The single shared server, created by the first start call and reused by later ones.
     */
    private static AppServer instance;

    /** Starts the server (once), points the app at it and returns its base URL. */
    public static synchronized String start() throws IOException {
        // The null check runs inside the synchronized method, so concurrent first calls create
        // only one server; its data folder is a fresh temporary directory.
        if (instance == null) {
            instance = new AppServer(Files.createTempDirectory("xbserver").toFile());
        }
        // Set on every call, not only the first, so the property names this server whenever start
        // returns.
        System.setProperty("xbreader.server", instance.baseUrl);
        return instance.baseUrl;
    }

    /**
     * Same as start, but returns the server itself, for callers that inspect or change its state.
     */
    public static AppServer get() throws IOException {
        start();
        return instance;
    }

    /**
     * One user, keyed by phone. timeExpire is the membership end in epoch milliseconds, with 0
     * meaning none, and points is a running total changed by each transaction.
     */
    public static class Account {
        public String phone;
        public long timeExpire;
        public int points;
        public int payCount;
        public final List<JSONObject> transactions = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();
    }

    /**
     * A membership purchase. Status 0 is unpaid and 1 is paid, set only by markPaid. credited
     * records that paySuccess has already extended the membership, so it is applied once.
     */
    public static class Order {
        public String prepayId;
        public long skuId;
        public int amount;
        public int status;
        public String payTime = "";
        public boolean credited;
    }

    /**
     * An uploaded book; dir holds book.pdf, pages/<n>.jpg and the ocr and typeset result folders.
     */
    public static class Pdf {
        public long id;
        public Account owner;
        public String name;
        public String md5;
        public int pageCount;
        public String createTime;
        public File dir;

        /**
         * Once the whole PDF is stored, getUnUploadPage stops asking for per-page uploads.
         */
        boolean pdfUploaded() {
            return new File(dir, "book.pdf").exists();
        }
    }

    public final String baseUrl;
    public final File dataDir;
    /**
     * Volatile because a caller may swap these files while handler threads read them; both start
     * from system properties read once in the constructor.
     */
    public volatile File versionFile;
    public volatile File apkFile;
    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Token to account. A login adds a token and never removes older ones, so each earlier token
     * stays valid until the account is cancelled.
     */
    private final Map<String, Account> sessions = new HashMap<>();
    /**
     * Every order by prepayId, across all accounts; paySuccess also checks the caller's own list.
     */
    private final Map<String, Order> orders = new HashMap<>();
    /**
     * Linked, so getPdfList lists a user's PDFs in creation order.
     */
    private final Map<Long, Pdf> pdfs = new LinkedHashMap<>();
    /**
     * Device id to the import count last saved for it; an unknown device reads 0.
     */
    private final Map<String, Integer> importCounts = new HashMap<>();
    /**
     * Public so a caller can read what the app sent; synchronized lists, because a reader may run
     * outside the server lock.
     */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> crashLogs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids start at 1 and only grow, so the -1 default in route never matches a PDF.
     */
    private long nextPdfId = 1;

    public AppServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        String file = System.getProperty("xbreader.server.versionFile");
        versionFile = file == null ? null : new File(file);
        String apk = System.getProperty("xbreader.server.apkFile");
        apkFile = apk == null ? null : new File(apk);
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server off other interfaces.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        // Daemon threads, so open connections don't keep the JVM from exiting; the cached pool
        // lets requests run in parallel until they reach the lock in handle.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xbserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        // Built from the port actually bound, so it is known only once the server is listening.
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Marks an order paid, as the payment provider would. Returns false for an unknown order. */
    public synchronized boolean markPaid(String prepayId) {
        Order order = orders.get(prepayId);
        if (order == null) {
            return false;
        }
        // Only marks the order paid; the membership is applied later, when the app calls
        // clientPaySuccess.
        order.status = 1;
        order.payTime = now();
        return true;
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    public synchronized Pdf pdf(long id) {
        return pdfs.get(id);
    }

    // ---- HTTP plumbing ----

    static class Call {
        final Map<String, String> params = new HashMap<>();
        /**
         * Multipart file parts by part name, with their bytes kept exactly; fileNames holds the
         * client's file name under the same key.
         */
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /**
         * Taken from the token header, else from a token parameter; null means no session.
         */
        String token;
    }

    /**
     * The reply type decides the response. A null from route becomes 404 with an empty body, a
     * byte array is sent as an APK download, and anything else is sent as JSON text. Any
     * exception, such as a missing or non-numeric number parameter, becomes 500 with the
     * exception's text.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Object reply;
        int status = 200;
        try {
            Call call = parse(exchange);
            // Parsing runs outside the lock, so a slow upload doesn't block others; all state is
            // read and changed only inside it.
            synchronized (this) {
                reply = route(exchange.getRequestURI().getPath(), call);
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[]
                ? "application/vnd.android.package-archive" : "application/json; charset=UTF-8");
        // -1 tells HttpServer that no body follows; 0 would mean a body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Call parse(HttpExchange exchange) throws IOException {
        Call call = new Call();
        // Query parameters go in first, so a body field with the same name replaces them.
        addForm(call.params, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            // Takes everything after boundary= (nine characters) and drops quotes, so
            // boundary="abc" gives abc.
            parseMultipart(call, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            addForm(call.params, new String(body, StandardCharsets.UTF_8));
        }
        // The header wins; the parameter is only a fallback when the header is absent or empty.
        call.token = exchange.getRequestHeaders().getFirst("token");
        if (call.token == null || call.token.isEmpty()) {
            call.token = call.params.get("token");
        }
        return call;
    }

    private static void addForm(Map<String, String> into, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        // Each pair is split at its first =, so a=1=2 maps a to 1=2, and a bare key gets an empty
        // value; a pair that fails URL decoding is stored undecoded.
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(key, value);
            }
        }
    }

    /** Parts of a multipart body (form-data or mixed): fields into params, files into files. */
    private static void parseMultipart(Call call, byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
        // string search unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            // A delimiter followed by -- is the closing one, which ends the parts.
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf(delimiter, start);
            // A part with no delimiter after it is incomplete and is dropped.
            if (next < 0) {
                break;
            }
            String part = text.substring(start, next);
            // A blank line ends the part headers; a part without one is skipped.
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                // The CRLF before the next delimiter belongs to the framing, not to the content.
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    call.files.put(name, bytes);
                    call.fileNames.put(name, fileName);
                } else if (name != null) {
                    // Field text is decoded as UTF-8 from the original bytes.
                    call.params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /**
     * Searches for the key after a space or semicolon, so name does not match inside filename. The
     * value starts past that separator, the key, = and the quote: for ' name="file"' at index i,
     * from is i + 4 + 3, the f. The text found is turned back into its bytes and decoded as UTF-8,
     * since the headers were read as ISO-8859-1.
     */
    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return new String(headers.substring(from, headers.indexOf('"', from)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream, holding the whole body in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject envelope(int code, String msg, Object data) throws JSONException {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        // Leaves data out entirely when it is null, rather than writing a JSON null.
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope(0, "操作成功", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        // Code 1 marks an ordinary failure; the session error uses 1000 instead.
        return envelope(1, msg, null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- endpoints ----

    private Object route(String path, Call c) throws Exception {
        // Paths in this first switch need no session, including the /app/ ones listed here; any
        // other path outside /service/, /app/ and /file/ can only be the APK download.
        switch (path) {
            case "/service/clientUser/getCaptcha":
                // Sends nothing; any valid phone number is accepted, and registerLogin never
                // checks the code against it.
                return validPhone(c.params.get("mobilePhoneNumber")) ? ok(null) : fail("手机号码不正确");
            case "/service/clientUser/registerLogin":
                return registerLogin(c);
            case "/apk/version":
                return versionRecord();
            case "/reportV2/reportData":
                // Stores the decrypted payload, or the raw data text when it cannot be decrypted.
                reports.add(new JSONObject().put("action", c.params.get("action"))
                        .put("version", c.params.get("version")).put("data", decrypt(c.params.get("data"))));
                return ok(null);
            case "/log/report":
                crashLogs.add(new HashMap<>(c.params));
                return ok(null);
            case "/app/pay/getSku":
                return ok(skus());
            case "/app/clientUser/getFileServerList":
                // The only file server listed is this same server, so uploads come back to route.
                return ok(new JSONArray().put(baseUrl));
            case "/app/pdfImport/pdfImportCount":
                return ok(importCounts.getOrDefault(c.params.get("deviceId"), 0));
            case "/app/pdfImport/savePdfImportCount":
                // A missing or non-numeric count throws, and the reply is 500.
                importCounts.put(c.params.get("deviceId"), Integer.parseInt(c.params.get("count")));
                return ok(null);
        }
        if (!path.startsWith("/service/") && !path.startsWith("/app/") && !path.startsWith("/file/")) {
            return apk(path);
        }
        // A missing or unknown token gets code 1000 for every path from here on.
        Account account = c.token == null ? null : sessions.get(c.token);
        if (account == null) {
            return envelope(1000, "登录已失效，请重新登录", null);
        }
        switch (path) {
            case "/service/clientUser/getClientUserInfo":
                return ok(accountJson(account));
            case "/service/clientUser/cancel":
                // Any six characters pass; the code is not compared with anything.
                if (c.params.getOrDefault("captcha", "").length() != 6) {
                    return fail("验证码不正确");
                }
                // Removes the account, every session token pointing to it and its PDFs from the
                // maps.
                accounts.remove(account.phone);
                sessions.values().removeIf(a -> a == account);
                pdfs.values().removeIf(p -> p.owner == account);
                return ok(null);
            case "/service/points/addTransaction":
                // Example: transactionType=4 takes 10 points and records amount -10 under the name
                // at index 4. A type outside 0-5 records 0 and an empty name. The time parameter
                // is stored as sent.
                int type = Integer.parseInt(c.params.get("transactionType"));
                int amount = type >= 0 && type < TRANSACTION_POINTS.length ? TRANSACTION_POINTS[type] : 0;
                account.points += amount;
                account.transactions.add(new JSONObject().put("amount", amount)
                        .put("typeName", type >= 0 && type < TRANSACTION_TYPES.length ? TRANSACTION_TYPES[type] : "")
                        .put("remark", c.params.getOrDefault("remark", "")).put("createTime", c.params.get("time")));
                return ok(null);
            case "/service/points/getPointsTransactionList":
                // Listed in the order the transactions were added.
                return ok(new JSONArray(account.transactions));
            case "/app/wxPay/getPrepayOrder":
                return prepayOrder(account, Long.parseLong(c.params.get("skuId")));
            case "/app/wxPay/clientPaySuccess":
                return paySuccess(account, c.params.get("prepayId"));
            case "/app/pay/getOrderList":
                return orderList(account);
            case "/app/pdf/uploadPdfInfo":
                return uploadPdfInfo(account, c);
            case "/app/pdf/getPdfList":
                JSONArray list = new JSONArray();
                for (Pdf p : pdfs.values()) {
                    if (p.owner == account) {
                        list.put(new JSONObject().put("name", p.name).put("md5", p.md5)
                                .put("createTime", p.createTime).put("pageCount", p.pageCount));
                    }
                }
                return ok(list);
        }
        // pdfId is used when present, else serverPdfId. With neither, -1 finds nothing, and a
        // non-numeric value throws (500). Another account's PDF gets the same answer as a missing
        // one.
        Pdf pdf = pdfs.get(Long.parseLong(c.params.getOrDefault("pdfId", c.params.getOrDefault("serverPdfId", "-1"))));
        if (pdf == null || pdf.owner != account) {
            return fail("文件不存在");
        }
        switch (path) {
            case "/app/pdf/deletePdf":
                pdfs.remove(pdf.id);
                deleteTree(pdf.dir);
                return ok(null);
            case "/app/pdf/getUnUploadPage":
                JSONArray missing = new JSONArray();
                // The upload state is tested in the loop condition, so once book.pdf exists the
                // list is empty. Otherwise, pageCount 3 with 0.jpg and 2.jpg stored gives [1].
                for (int i = 0; !pdf.pdfUploaded() && i < pdf.pageCount; i++) {
                    if (!new File(pdf.dir, "pages/" + i + ".jpg").exists()) {
                        missing.put(i);
                    }
                }
                return ok(missing);
            case "/file/upload":
                byte[] image = c.files.get("file");
                if (image == null) {
                    return fail("没有文件");
                }
                // The page number names the file, so a later upload of the same page overwrites
                // it.
                int pageNo = Integer.parseInt(c.params.get("pageNo"));
                write(new File(pdf.dir, "pages/" + pageNo + ".jpg"), image);
                return ok(null);
            case "/file/uploadPdf":
                byte[] file = c.files.get("file");
                if (file == null) {
                    return fail("没有文件");
                }
                write(new File(pdf.dir, "book.pdf"), file);
                return ok(null);
            case "/app/pdf/getOCRPageList":
                return pageResults(pdf, "ocr", c.params.get("pageNoList"));
            case "/app/pdf/getTypesetPageList":
                return pageResults(pdf, "typeset", c.params.get("pageNoList"));
        }
        // A path under the session prefixes that matches no case here becomes a 404.
        return null;
    }

    /** The version record from the version file it is given; null without one. */
    private String versionRecord() throws IOException {
        // Returns the file's text as it is, and handle sends it as the JSON reply; null becomes
        // 404.
        return versionFile != null && versionFile.exists()
                ? new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The APK file it is given, at the path of the version record's url; null elsewhere. */
    private byte[] apk(String path) throws Exception {
        // Served only when both files exist and the request path equals the path part of the
        // record's url field; for example, a url ending in /dl/app.apk matches a request for
        // /dl/app.apk. A record without url throws.
        String record = versionRecord();
        if (apkFile == null || !apkFile.exists() || record == null) {
            return null;
        }
        String url = new JSONObject(record).getString("url");
        return path.equals(new URL(url).getPath()) ? Files.readAllBytes(apkFile.toPath()) : null;
    }

    private static boolean validPhone(String phone) {
        // Eleven digits: a 1, then 3-9, then nine more.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    private JSONObject accountJson(Account a) throws JSONException {
        // A timeExpire of 0 is sent as an empty string, meaning no membership.
        return new JSONObject().put("mobilePhoneNumber", a.phone).put("points", a.points)
                .put("timeExpire", a.timeExpire == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.timeExpire)))
                .put("payCount", a.payCount);
    }

    private Object registerLogin(Call c) throws JSONException {
        String phone = c.params.get("mobilePhoneNumber");
        if (!validPhone(phone)) {
            return fail("手机号码不正确");
        }
        // Any six digits sign in.
        if (!c.params.getOrDefault("captcha", "").matches("\\d{6}")) {
            return fail("验证码不正确");
        }
        Account account = accounts.get(phone);
        if (account == null) {
            account = new Account();
            account.phone = phone;
            // Membership comes only from a paid order (markPaid, a test's own call).
            accounts.put(phone, account);
        }
        // Each login gets a new token of 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        return ok(accountJson(account).put("token", token));
    }

    private static JSONArray skus() throws JSONException {
        // Each plan's id is its length in days, which paySuccess uses to extend the membership;
        // payPrice and price are equal.
        long[][] plans = {{365, 20280}, {183, 10140}, {90, 5070}, {30, 1990}};
        String[] names = {"年度会员", "半年会员", "季度会员", "月度会员"};
        JSONArray array = new JSONArray();
        for (int i = 0; i < plans.length; i++) {
            array.put(new JSONObject().put("id", plans[i][0]).put("name", names[i])
                    .put("payPrice", plans[i][1]).put("price", plans[i][1]));
        }
        return array;
    }

    private Object prepayOrder(Account account, long skuId) throws JSONException {
        JSONArray skus = skus();
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            if (sku.getLong("id") == skuId) {
                Order order = new Order();
                // The wx prefix plus a dashless UUID gives each order its own prepayId.
                order.prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
                order.skuId = skuId;
                order.amount = sku.getInt("payPrice");
                orders.put(order.prepayId, order);
                account.orders.add(order);
                // The sign is the MD5 hex of prepayId followed by the nonce, and the timestamp is
                // in seconds.
                String nonce = UUID.randomUUID().toString().replace("-", "");
                return ok(new JSONObject().put("prepayId", order.prepayId).put("appid", "stand-in")
                        .put("partnerId", "stand-in").put("packageVal", "Sign=WXPay").put("nonceStr", nonce)
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("sign", md5(order.prepayId + nonce)));
            }
        }
        // A skuId that is not among the plans creates no order.
        return fail("套餐不存在");
    }

    private Object paySuccess(Account account, String prepayId) throws JSONException {
        Order order = orders.get(prepayId);
        // The order must belong to the calling account, not merely exist.
        if (order == null || !account.orders.contains(order)) {
            return fail("订单不存在");
        }
        // Status 1 is set only by markPaid; until then every call stops here.
        if (order.status != 1) {
            return fail("订单未支付");
        }
        // credited makes repeat calls answer success without extending the membership again.
        if (!order.credited) {
            order.credited = true;
            // Extends from the later of now and the current expiry: with 10 days left, a 30-day
            // plan leaves 40. skuId is a long, so 365 * 86,400,000 = 31,536,000,000 ms is computed
            // without int overflow.
            account.timeExpire = Math.max(account.timeExpire, System.currentTimeMillis()) + order.skuId * 24 * 3600 * 1000;
            account.payCount++;
        }
        return ok(null);
    }

    private Object orderList(Account account) throws JSONException {
        JSONArray array = new JSONArray();
        JSONArray skus = skus();
        for (Order order : account.orders) {
            String name = "";
            // Looks up the plan name by id; an id that is not found leaves the name empty.
            for (int i = 0; i < skus.length(); i++) {
                if (skus.getJSONObject(i).getLong("id") == order.skuId) {
                    name = skus.getJSONObject(i).getString("name");
                }
            }
            array.put(new JSONObject().put("skuName", name).put("amount", order.amount)
                    .put("payTime", order.payTime).put("status", order.status));
        }
        return ok(array);
    }

    private Object uploadPdfInfo(Account account, Call c) throws JSONException {
        String md5 = c.params.get("md5");
        // The same MD5 for the same account reuses the record: left is its id, and right says
        // whether the PDF file still needs uploading.
        for (Pdf p : pdfs.values()) {
            if (p.owner == account && p.md5.equals(md5)) {
                return ok(new JSONObject().put("left", p.id).put("right", !p.pdfUploaded()));
            }
        }
        Pdf pdf = new Pdf();
        pdf.id = nextPdfId++;
        pdf.owner = account;
        pdf.name = c.params.get("name");
        pdf.md5 = md5;
        // A missing pageCount gives 0, and getUnUploadPage then lists no pages.
        pdf.pageCount = Integer.parseInt(c.params.getOrDefault("pageCount", "0"));
        pdf.createTime = now();
        pdf.dir = new File(dataDir, "pdf/" + pdf.id);
        pdf.dir.mkdirs();
        pdfs.put(pdf.id, pdf);
        // right is true because a new record has no PDF uploaded yet.
        return ok(new JSONObject().put("left", pdf.id).put("right", true));
    }

    /** Results held for the asked pages, Base64 of the stored JSON; status 3 where none is held. */
    private Object pageResults(Pdf pdf, String kind, String pageNoList) throws Exception {
        JSONArray array = new JSONArray();
        // Page numbers come joined by _, so 0_2_ asks for pages 0 and 2; empty pieces are skipped.
        for (String page : pageNoList == null ? new String[0] : pageNoList.split("_")) {
            if (page.isEmpty()) {
                continue;
            }
            File result = new File(pdf.dir, kind + "/" + page + ".json");
            // A non-numeric piece throws here, and the request gets 500.
            JSONObject item = new JSONObject().put("pageNo", Integer.parseInt(page));
            if (result.exists()) {
                // Status 2 carries the stored file's bytes as Base64.
                item.put("resultData", Base64.getEncoder().encodeToString(Files.readAllBytes(result.toPath()))).put("status", 2);
            } else {
                item.put("resultData", "").put("status", 3);
            }
            array.put(item);
        }
        return ok(array);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Creates missing folders first; an existing file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file, so the recursion stops at files; children are
        // removed before their folder, which must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // Lowercase hex with two digits per byte, 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The report's data field: Base64 of DES/CBC (the app's key, IV "12345678") of JSON. */
    private static String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))),
                    new IvParameterSpec("12345678".getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including null or non-Base64 data, returns the input unchanged, so the
            // report is still kept.
            return data;
        }
    }
}
