// Part of the stand-in for the app's backend: the in-memory data, uploaded files, JSON output and shared helpers.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state of the stand-in. Every request runs while holding the Store.class lock. */
final class Store {
    static final Map<String, Row> users = new LinkedHashMap<>(), activities = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>(), sections = new LinkedHashMap<>(), teams = new LinkedHashMap<>(),
            events = new LinkedHashMap<>(), messages = new LinkedHashMap<>();
    static final List<Row> feedback = new ArrayList<>();
    static final String WWW = "http://www.service.example";
    private static int lastId, lastFile;
    private static Path dir;

    /** Event and trip categories by the ride's length in km: cid, name, picture, lower bound. */
    static final List<Row> CATS = List.of(
            Row.of("cid", "1", "cat_name", "市内骑行(30公里以内)", "img", WWW + "/static/cat-city.png", "min", 0),
            Row.of("cid", "2", "cat_name", "半日骑行(30-80公里)", "img", WWW + "/static/cat-halfday.png", "min", 30),
            Row.of("cid", "3", "cat_name", "一日骑行(80-150公里)", "img", WWW + "/static/cat-day.png", "min", 80),
            Row.of("cid", "4", "cat_name", "长途骑行(150公里以上)", "img", WWW + "/static/cat-long.png", "min", 150));

    static final List<Row> SHOPS = List.of(
            shop("1", "Chain & Spoke Bikes", 116.4040, 39.9150, "12 Wangfujing Street", "010-65120001", "13800000001"),
            shop("2", "Velo Repair Corner", 116.3270, 39.9900, "8 Zhongguancun Road", "010-62550002", ""),
            shop("3", "Harbour Cycle Works", 121.4737, 31.2304, "66 Nanjing Road", "021-63220003", "13900000003"),
            shop("4", "Mountain Gear Shop", 113.9440, 22.5400, "5 Science Park Road", "", "13700000004"));

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mNwa9qCFTEMLQkAA3NfAXI24n8AAAAASUVORK5CYII=");
    /** An empty zip archive: the body served for the update download. */
    private static final byte[] EMPTY_ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static Row shop(String id, String name, double lon, double lat, String address, String tel, String mobile) {
        return Row.of("shop_id", id, "shop_name", name, "logo", WWW + "/static/shop-" + id + ".png", "longitude", "" + lon,
                "latitude", "" + lat, "address", address, "tel", tel, "mobile", mobile);
    }

    static String id() {
        return String.valueOf(++lastId);
    }

    /** The server's seconds: 8 hours behind Unix time, so that the app, which adds 16 hours, shows the server's zone, UTC+8. */
    static long now() {
        return System.currentTimeMillis() / 1000 - 8 * 3600;
    }

    /** The server's seconds from digits (seconds or milliseconds, as the app sends them) or from a date text in UTC+8 such as
     *  "2024-05-03 08:30"; now if neither. */
    static long time(String text) {
        if (text == null) return now();
        if (text.matches("\\d{9,13}")) return text.length() > 11 ? Long.parseLong(text) / 1000 : Long.parseLong(text);
        try {
            Matcher m = Pattern.compile("\\d+").matcher(text);
            List<Integer> n = new ArrayList<>();
            while (m.find() && n.size() < 5) n.add(Integer.parseInt(m.group()));
            while (n.size() < 5) n.add(0);
            return LocalDateTime.of(n.get(0), n.get(1), n.get(2), n.get(3), n.get(4)).toEpochSecond(ZoneOffset.ofHours(8)) - 8 * 3600;
        } catch (RuntimeException e) {
            return now();
        }
    }

    static String ok(boolean b) {
        return b ? "true" : "false";
    }

    /** A JSON string literal, the quoted form that several callers compare against. */
    static String q(String s) {
        return json(s);
    }

    static Row user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    static String avatar(String uid) {
        return WWW + "/avatar/" + uid + ".jpg";
    }

    /** Adds the author's avatar and user_name to an answer row. */
    static Row by(Row out, String uid) {
        Row u = user(uid);
        return out.with("avatar", avatar(uid)).with("user_name", u == null ? "" : u.s("user_name"));
    }

    /** Picture list in the app's shape: [{"img": url}], empty when there is no picture. */
    static List<Row> pics(String url) {
        return url == null || url.isEmpty() ? List.of() : List.of(Row.of("img", url));
    }

    static <T> List<T> where(Collection<T> rows, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T r : rows) if (keep.test(r)) out.add(r);
        return out;
    }

    static List<Row> newest(Collection<Row> rows) {
        List<Row> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    /** One page: the rows after the one whose key equals the cursor (if any), then skip "start", take "limit". */
    static List<Row> page(List<Row> rows, String key, String cursor, Req r) {
        int from = 0;
        for (int i = 0; cursor != null && i < rows.size(); i++) if (rows.get(i).is(key, cursor)) from = i + 1;
        from = Math.min(rows.size(), from + Math.max(0, r.i("start", 0)));
        return rows.subList(from, Math.min(rows.size(), from + Math.max(0, r.i("limit", 10))));
    }

    /** Sorts rows by distance from the request's longitude/latitude; rows without a position go last. */
    static List<Row> near(List<Row> rows, Req r) {
        double lon = num(r.s("longitude")), lat = num(r.s("latitude"));
        if (Double.isNaN(lon) || Double.isNaN(lat)) return rows;
        rows.sort(Comparator.comparingDouble(x -> {
            double d = km(lon, lat, num(x.s("longitude")), num(x.s("latitude")));
            return Double.isNaN(d) ? Double.MAX_VALUE : d;
        }));
        return rows;
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static double km(double lon1, double lat1, double lon2, double lat2) {
        double p = Math.PI / 180, h = Math.pow(Math.sin((lat2 - lat1) * p / 2), 2)
                + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.pow(Math.sin((lon2 - lon1) * p / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** The category a ride of this length belongs to. */
    static String cat(double km) {
        String cid = "1";
        for (Row c : CATS) if (km >= (Integer) c.get("min")) cid = c.s("cid");
        return cid;
    }

    static List<Row> cats(Req r) {
        List<Row> rows = new ArrayList<>();
        if (r.s("parent_id", "0").equals("0")) for (Row c : CATS) rows.add(c.pick("cid cat_name img"));
        return page(rows, "cid", r.s("cid"), r);
    }

    /**
     * Records something a user did: it shows in the actor's dynamics and, when "to" is another user,
     * becomes an unread reminder for that user. recType is also the reminder's type.
     */
    static void event(String from, String to, String recType, String action, String recId, String content) {
        if (to != null && (to.equals(from) || user(to) == null)) to = null;
        String id = id();
        events.put(id, Row.of("id", id, "uid", from, "owner", to == null ? "" : to, "type", recType, "action", action,
                "rec_type", recType, "rec_id", recId, "rec_uid", to == null ? "" : to, "content", content,
                "create_time", now(), "remind_status", to == null ? "1" : "0"));
    }

    /** Keeps an uploaded part in the store folder and returns the URL it is served at. */
    static String save(Req.Part part, String name) {
        if (part == null || part.data().length == 0) return "";
        try {
            if (dir == null) {
                Path base = Path.of(System.getProperty("backend.store", System.getProperty("java.io.tmpdir")));
                dir = Files.createTempDirectory(Files.createDirectories(base), "backend-store-");
            }
            if (name == null) name = ++lastFile + "-" + part.filename().replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(dir.resolve(name), part.data());
            return WWW + "/upload/" + name;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves /upload/, /avatar/, /static/ and /download/ paths, or null when there is no such file. */
    static Object file(String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (!name.matches("[A-Za-z0-9._-]+")) return null;
        if (path.startsWith("/static/")) return new BackendServer.Bin("image/png", PNG);
        if (path.startsWith("/download/")) return new BackendServer.Bin("application/vnd.android.package-archive", EMPTY_ZIP);
        if (path.startsWith("/avatar/")) name = "avatar-" + name;
        Path f = dir == null ? null : dir.resolve(name);
        if (f == null || !Files.isRegularFile(f)) return path.startsWith("/avatar/") ? new BackendServer.Bin("image/png", PNG) : null;
        String type = name.endsWith(".kml") ? "application/vnd.google-earth.kml+xml"
                : name.matches(".*\\.(jpe?g|png|gif)$") ? "image/jpeg" : "application/octet-stream";
        return new BackendServer.Bin(type, Files.readAllBytes(f));
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> map) {
            b.append('{');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection<?> list) {
            b.append('[');
            for (Object x : list) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, x);
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else { // non-ASCII as \\u escapes, so the body decodes right whatever charset the client assumes
            b.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
