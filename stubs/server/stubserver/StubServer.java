/*
 * 物业服务器的替身 (stand-in of the estate's server): a small working replacement that the tests and
 * the start run in-process. Its state lives in memory, seeded from seed.json beside this file, and
 * every answer is computed from that state and the request; the areas' addresses are registered by
 * LoginRoutes, PersonalRoutes, RepairRoutes, NoticeRoutes, InteractionRoutes, CostRoutes and EventRoutes.
 *
 * HTTP is read straight from a ServerSocket (one request per connection, "Connection: close"): the app
 * puts unencoded Chinese into some GET queries, HttpURLConnection sends it as raw UTF-8 bytes, and the
 * JDK's com.sun.net.httpserver answers such a request line with 400 before any handler sees it.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** System property holding the running copy's reload Runnable (Robolectric loads this class once per sandbox). */
    private static final String RESET = "stubserver.reset";
    private static final long DAY = 24L * 3600 * 1000;

    /** 一个地址的处理方法 */
    interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    /** 请求参数不合要求: 回答 status 0 和这条消息 */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String msg) {
            super(msg);
        }
    }

    /** 路由表: 路径(小写) -> {校验码的动作名 (null = 不校验), 处理方法} */
    private static final Map<String, Object[]> routes = new HashMap<>();
    /** 数据表 (seed.json 的内容) */
    static JSONObject db;
    /** 上传的图片: 路径 -> 字节 */
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static int nextId;
    /** 水电报送的开放时段 yyyy-MM-dd */
    static String queryBegin, queryEnd;

    /** Starts the server once per JVM on the port of baseUrl; does nothing when it already runs. */
    public static synchronized void ensureStarted(String baseUrl) {
        if (System.getProperties().get(RESET) != null) {
            return;
        }
        try {
            int port = URI.create(baseUrl).getPort();
            LoginRoutes.register();
            PersonalRoutes.register();
            RepairRoutes.register();
            NoticeRoutes.register();
            InteractionRoutes.register();
            CostRoutes.register();
            EventRoutes.register();
            load();
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port == -1 ? 80 : port));
            final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "stubserver"));
            daemon(() -> {
                while (true) {
                    try {
                        final Socket c = server.accept();
                        pool.execute(() -> serve(c));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "stubserver-accept").start();
            System.getProperties().put(RESET, (Runnable) () -> {
                synchronized (StubServer.class) {
                    load();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("stub server could not start on " + baseUrl, e);
        }
    }

    /** Reloads the state from the seed (uploads dropped); works from any sandbox's copy of this class. */
    public static void reset() {
        Object r = System.getProperties().get(RESET);
        if (r instanceof Runnable) {
            ((Runnable) r).run();
        }
    }

    /** Standalone: java stubserver.StubServer [http://localhost:18765] */
    public static void main(String[] args) throws Exception {
        ensureStarted(args.length > 0 ? args[0] : "http://localhost:18765");
        System.out.println("stub server running");
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void route(String path, String action, Handler h) {
        routes.put(path.toLowerCase(), new Object[] { action, h });
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(Socket c) {
        try {
            c.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last = 0;
            while ((b = in.read()) != -1) {
                head.write(b);
                last = last << 8 | b;
                if (last == 0x0d0a0d0a) {
                    break;
                }
            }
            // bytes as ISO-8859-1 chars: raw UTF-8 in the request line stays byte for byte
            String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
            int a = lines[0].indexOf(' '), z = lines[0].lastIndexOf(' ');
            if (a < 0) {
                return;
            }
            String target = z > a ? lines[0].substring(a + 1, z) : lines[0].substring(a + 1);
            int length = 0;
            for (String line : lines) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);

            int q = target.indexOf('?');
            String path = decode(q < 0 ? target : target.substring(0, q));
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                parse(target.substring(q + 1), params);
            }
            parse(new String(body, StandardCharsets.ISO_8859_1), params);

            Object[] route = routes.get(path.toLowerCase());
            byte[] out;
            String type, status = "200 OK";
            if (route != null) {
                out = answer((String) route[0], (Handler) route[1], params).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                synchronized (StubServer.class) {
                    out = picture(path);
                }
                if (out == null) {
                    out = "Not Found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                    status = "404 Not Found";
                } else {
                    type = out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
                }
            }
            OutputStream o = c.getOutputStream();
            o.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.write(out);
            o.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (Exception e) {
                // 已关闭
            }
        }
    }

    /** name=value&... into params; %XX and raw UTF-8 bytes both decode, '+' is a space. */
    private static void parse(String s, Map<String, String> params) {
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
            }
        }
    }

    /** Lenient URL decoding of ISO-8859-1 chars that stand for bytes: a '%' not followed by two hex digits stays. */
    private static String decode(String s) {
        byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xff;
            if (c == '+') {
                c = ' ';
            } else if (c == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                c = Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16);
                i += 2;
            }
            out.write(c);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static synchronized String answer(String action, Handler h, Map<String, String> params) {
        try {
            Req r = new Req(params);
            if (action != null && !md5(action).equalsIgnoreCase(r.get("ckCode"))) {
                return fail("校验码错误").toString();
            }
            return h.handle(r).toString();
        } catch (Fail f) {
            return fail(f.getMessage()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{\"status\":0,\"msg\":\"服务器错误\",\"rows\":[]}";
        }
    }

    /** 一次请求的参数 (query and form body together, trimmed; "" when absent) */
    static class Req {
        private final Map<String, String> p;

        Req(Map<String, String> p) {
            this.p = p;
        }

        String get(String name) {
            String v = p.get(name);
            return v == null ? "" : v.trim();
        }

        boolean has(String name) {
            return p.containsKey(name);
        }

        /** The resident whose key is in parameter "key"; status 0 when unknown. */
        JSONObject holder() throws JSONException {
            return holder("key");
        }

        JSONObject holder(String param) throws JSONException {
            return need(one("residents", "key", get(param)), "用户不存在，请重新登录");
        }
    }

    // ---------------------------------------------------------------- state

    private static void load() {
        try {
            db = new JSONObject(new String(read(StubServer.class.getResourceAsStream("/stubserver/seed.json")),
                    StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            JSONArray tables = db.names();
            for (int i = 0; i < tables.length(); i++) {
                JSONArray table = db.optJSONArray(tables.getString(i));
                for (int j = 0; table != null && j < table.length(); j++) {
                    JSONObject rec = table.getJSONObject(j);
                    JSONArray fields = rec.names();
                    for (int k = 0; k < fields.length(); k++) {
                        String f = fields.getString(k);
                        if ((f.endsWith("Time") || f.endsWith("Date")) && rec.get(f) instanceof Number) {
                            rec.put(f, date(now - (long) (rec.getDouble(f) * DAY)));
                        }
                    }
                }
            }
            int days = db.getJSONObject("settings").getInt("PeriodDays");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            queryBegin = day.format(new Date(now - days * DAY));
            queryEnd = day.format(new Date(now + days * DAY));
            for (JSONObject rec : all("waterelect")) {
                CostRoutes.totals(rec);
            }
            uploads.clear();
            nextId = 100;
        } catch (Exception e) {
            throw new RuntimeException("seed.json", e);
        }
    }

    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    /** The milliseconds of a "/Date(ms)/" field, 0 when null. */
    static long ms(JSONObject rec, String field) {
        String s = rec.optString(field).replaceAll("[^0-9-]", "");
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    static List<JSONObject> all(String table) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = db.getJSONArray(table);
        for (int i = 0; i < t.length(); i++) {
            list.add(t.getJSONObject(i));
        }
        return list;
    }

    static List<JSONObject> where(String table, String field, String value) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject rec : all(table)) {
            if (rec.optString(field).equals(value)) {
                list.add(rec);
            }
        }
        return list;
    }

    static JSONObject one(String table, String field, String value) throws JSONException {
        List<JSONObject> list = where(table, field, value);
        return list.isEmpty() ? null : list.get(0);
    }

    static JSONObject byId(String table, String id) throws JSONException {
        return one(table, "Id", id);
    }

    /** A new record with a fresh Id, added to the table. */
    static JSONObject insert(String table) throws JSONException {
        JSONObject rec = new JSONObject().put("Id", String.valueOf(nextId++));
        db.getJSONArray(table).put(rec);
        return rec;
    }

    static void delete(String table, JSONObject rec) throws JSONException {
        JSONArray t = db.getJSONArray(table);
        for (int i = 0; i < t.length(); i++) {
            if (t.get(i) == rec) {
                t.remove(i);
                return;
            }
        }
    }

    /** The record's array field, created empty when missing. */
    static JSONArray list(JSONObject rec, String field) throws JSONException {
        JSONArray a = rec.optJSONArray(field);
        if (a == null) {
            rec.put(field, a = new JSONArray());
        }
        return a;
    }

    /** The Name of a record by Id, JSON null when there is none. */
    static Object name(String table, String id) throws JSONException {
        JSONObject rec = byId(table, id);
        return rec == null ? JSONObject.NULL : rec.get("Name");
    }

    static void check(boolean ok, String msg) {
        if (!ok) {
            throw new Fail(msg);
        }
    }

    static JSONObject need(JSONObject rec, String msg) {
        check(rec != null, msg);
        return rec;
    }

    /** The record by Id when it belongs to the holder with this key; else fails with msg. */
    static JSONObject owned(String table, String id, String key, String msg) throws JSONException {
        JSONObject rec = byId(table, id);
        check(rec != null && rec.optString("HoldKey").equals(key), msg);
        return rec;
    }

    /** Newest (or oldest) first by a date field. */
    static List<JSONObject> sorted(List<JSONObject> list, final String field, final boolean newest) {
        Collections.sort(list, (x, y) -> Long.compare(ms(newest ? y : x, field), ms(newest ? x : y, field)));
        return list;
    }

    /** Page by page (1-based) and size; all when either is absent. */
    static List<JSONObject> page(List<JSONObject> list, Req r) {
        try {
            int page = Integer.parseInt(r.get("page")), size = Integer.parseInt(r.get("size"));
            int from = Math.min(Math.max(page - 1, 0) * size, list.size());
            return list.subList(from, Math.min(from + size, list.size()));
        } catch (NumberFormatException e) {
            return list;
        }
    }

    // ---------------------------------------------------------------- replies

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("status", 1).put("msg", msg).put("rows", new JSONArray());
    }

    static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("status", 0).put("msg", msg).put("rows", new JSONArray());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The given fields of a record; missing ones are JSON null. */
    static JSONObject pick(JSONObject rec, String... fields) throws JSONException {
        JSONObject o = new JSONObject();
        for (String f : fields) {
            o.put(f, rec.opt(f) == null ? JSONObject.NULL : rec.opt(f));
        }
        return o;
    }

    /** status 1 with rows made of the records' given fields. */
    static JSONObject rows(List<JSONObject> list, String... fields) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject rec : list) {
            rows.put(pick(rec, fields));
        }
        return ok("获取成功").put("rows", rows);
    }

    // ---------------------------------------------------------------- pictures

    /** Rows of {Path} for a record's pictures (field Img); empty for none. */
    static JSONArray paths(JSONObject rec) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray img = rec == null ? null : rec.optJSONArray("Img");
        for (int i = 0; img != null && i < img.length(); i++) {
            rows.put(new JSONObject().put("Path", img.getString(i)));
        }
        return rows;
    }

    /** Stores the Base64 pictures of a form field (joined by ",") and gives their new paths. */
    static JSONArray pictures(String field) {
        JSONArray paths = new JSONArray();
        for (String s : field.split(",")) {
            if (s.trim().isEmpty()) {
                continue;
            }
            byte[] b;
            try {
                b = Base64.getDecoder().decode(s.trim().replace(' ', '+'));
            } catch (IllegalArgumentException e) {
                throw new Fail("图片格式错误");
            }
            String path = "/Upload/" + nextId++ + (b.length > 0 && b[0] == (byte) 0x89 ? ".png" : ".jpg");
            uploads.put(path, b);
            paths.put(path);
        }
        return paths;
    }

    /** An uploaded picture, or one shipped in pictures/ beside this file; null when there is none. */
    private static byte[] picture(String path) throws Exception {
        if (uploads.containsKey(path)) {
            return uploads.get(path);
        }
        InputStream in = path.startsWith("/pictures/") && !path.contains("..")
                ? StubServer.class.getResourceAsStream("/stubserver" + path) : null;
        return in == null ? null : read(in);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Lowercase hex MD5 of the UTF-8 text, as tools.Md5 gives it. */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
