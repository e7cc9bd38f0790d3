/*
 * Part of the school stand-in: the calls of the pad's home, its login and its week calendar,
 * under /btob/vschool_class/ (a doubled slash is served as the app sends it), and the image
 * captcha of web.app.example. Accounts and classes come from stubs/data/home.json; each lesson's
 * day is given relative to the server's today, so the calendar always has lessons. SMS codes
 * are "sent" by writing them to the log; user keys, codes, image captchas, sessions and the
 * server clock are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HomeApi {
    private static final String SEED = "stubs/data/home.json";
    private static final String BASE = "/btob/vschool_class/";
    /** Code requests a pad may make in a day; from the second one on it must pass an image captcha. */
    private static final int MAX_REQUESTS = 10;
    private static final long LESSON_ENDED_MILLIS = 75 * 60 * 1000L;

    private final Random random = new Random();
    /** Accounts by username (the phone number). */
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<Long, JsonObject> classes = new LinkedHashMap<>();
    private final Set<String> userKeys = new HashSet<>();
    /** The last SMS code of each username: {code, sent at}. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Code requests of each pad. */
    private final Map<String, Integer> requests = new HashMap<>();
    /** The image captcha each pad must type; the image shows the one asked last. */
    private final Map<String, String> imageCaptchas = new HashMap<>();
    private String lastImageCaptcha = "";
    /** Session id to user id. */
    final Map<String, String> sessions = new HashMap<>();
    private long clockOffsetMillis;

    HomeApi() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        accounts.clear();
        classes.clear();
        userKeys.clear();
        codes.clear();
        requests.clear();
        imageCaptchas.clear();
        lastImageCaptcha = "";
        sessions.clear();
        clockOffsetMillis = 0;
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement item : seed.getAsJsonArray("accounts")) {
            accounts.put(item.getAsJsonObject().get("username").getAsString(), item.getAsJsonObject());
        }
        for (JsonElement item : seed.getAsJsonArray("classes")) {
            classes.put(item.getAsJsonObject().get("vs_class_id").getAsLong(), item.getAsJsonObject());
        }
    }

    /** The server's clock runs this many seconds ahead of the machine's (behind when negative). */
    public synchronized void setClockOffset(long seconds) {
        clockOffsetMillis = seconds * 1000;
    }

    /** The SMS code last sent to that phone number, or null. */
    public synchronized String lastCode(String username) {
        String[] code = codes.get(username);
        return code == null ? null : code[0];
    }

    /** The image captcha shown last. */
    public synchronized String lastImageCaptcha() {
        return lastImageCaptcha;
    }

    /** The user ids with an open session. */
    public synchronized Set<String> loggedIn() {
        return new HashSet<>(sessions.values());
    }

    /** The user id of the request's session, or null. */
    synchronized String user(RecordedRequest request) {
        return sessions.get(cookie(request, "sessionid"));
    }

    long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** The reply to a call of the home, or null when the request is none of them. */
    synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        boolean get = request.getMethod().equals("GET");
        if (path.equals("/auth/check_codeimage") && get) {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(lastImageCaptcha)));
        }
        if (!path.startsWith(BASE)) {
            return null;
        }
        String call = path.substring(BASE.length()).replaceFirst("^/+", "");
        switch (get ? call : "POST " + call) {
            case "get_time":
                JsonObject time = new JsonObject();
                time.addProperty("unixtime", now() / 1000);
                return succ(time);
            case "get_cap_uk":
                String key = UUID.randomUUID().toString();
                userKeys.add(key);
                JsonObject reply = new JsonObject();
                reply.addProperty("retcode", "SUCC");
                reply.addProperty("description", key);
                return Json.ok(reply);
            case "POST sendcaptcha":
                return sendCaptcha(Json.form(request));
            case "POST login":
                return login(Json.form(request));
            case "logout":
                sessions.remove(cookie(request, "sessionid"));
                return succ(new JsonObject());
            case "student_class_schedule":
                return studentSchedule(request);
            case "class_future_schedule":
                return futureSchedule(request);
            case "class_member":
                return classMembers(request);
            default:
                return null;
        }
    }

    static MockResponse succ(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retcode", "SUCC");
        reply.add("data", data);
        return Json.ok(reply);
    }

    static MockResponse fail(String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retcode", "FAIL");
        reply.addProperty("description", description);
        return Json.ok(reply);
    }

    static String cookie(RecordedRequest request, String name) {
        String header = request.getHeader("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    /** An SMS code request: user_key, username, dev_id and, when asked for, imgcaptcha. */
    private MockResponse sendCaptcha(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        String username = form.getOrDefault("username", "");
        String device = form.getOrDefault("dev_id", "");
        if (!"captcha_login".equals(form.get("type")) || !username.matches("1\\d{10}")) {
            return fail("手机号格式不正确");
        }
        reply.addProperty("retcode", "SUCC");
        int count = requests.getOrDefault(device, 0);
        String[] last = codes.get(username);
        if (!userKeys.contains(form.get("user_key"))) {
            reply.addProperty("msg", "BREAK");
        } else if (count >= MAX_REQUESTS) {
            reply.addProperty("msg", "SMS_IP_MAXTIMES");
        } else if (count >= 1 && !form.getOrDefault("imgcaptcha", "").equalsIgnoreCase(imageCaptchas.get(device))) {
            reply.addProperty("msg", "IMGCAPTCHA_ERROR");
            reply.addProperty("img_code", form.containsKey("imgcaptcha") ? "ERROR" : "NEED");
            lastImageCaptcha = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            imageCaptchas.put(device, lastImageCaptcha);
        } else if (last != null && now() - Long.parseLong(last[1]) < 60_000) {
            reply.addProperty("msg", "HAS_SEND");
        } else {
            imageCaptchas.remove(device);
            requests.put(device, count + 1);
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            codes.put(username, new String[]{code, String.valueOf(now())});
            System.out.println("SMS to " + username + ": 您的登录验证码是" + code + "，5分钟内有效");
            reply.addProperty("msg", "SEND_SUCC");
        }
        return Json.ok(reply);
    }

    /** A login by SMS code or password, signed with md5(dev_id + (time + 1)). */
    private MockResponse login(Map<String, String> form) throws Exception {
        String device = form.getOrDefault("dev_id", "");
        String time = form.getOrDefault("time", "");
        if (!time.matches("\\d+") || !md5(device + (Long.parseLong(time) + 1)).equals(form.get("sign"))) {
            return fail("签名错误");
        }
        JsonObject account = accounts.get(form.getOrDefault("username", ""));
        if ("captcha_login".equals(form.get("login_type"))) {
            String[] code = codes.get(form.get("username"));
            if (code == null || !code[0].equals(form.get("captcha")) || now() - Long.parseLong(code[1]) > 300_000) {
                return fail("验证码错误");
            }
            if (account == null) {
                return fail("该手机号未注册");
            }
            codes.remove(form.get("username"));
        } else if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            return fail("账号或密码错误");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.get("user_id").getAsString());
        JsonObject data = new JsonObject();
        for (String field : new String[]{"user_id", "name", "head_img", "type", "user_rate", "demo_data"}) {
            if (account.has(field)) {
                data.add(field, account.get(field));
            }
        }
        data.addProperty("sessionid", session);
        data.addProperty("expire_time", now() / 1000 + 365 * 24 * 3600L);
        return succ(data);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    JsonObject accountById(String userId) {
        for (JsonObject account : accounts.values()) {
            if (account.get("user_id").getAsString().equals(userId)) {
                return account;
            }
        }
        return null;
    }

    /** A student's lessons, one entry per day from start_at for days + 1 days, empty days too. */
    private MockResponse studentSchedule(RecordedRequest request) throws ParseException {
        JsonObject account = accountById(request.getRequestUrl().queryParameter("user_id"));
        String startAt = request.getRequestUrl().queryParameter("start_at");
        String days = request.getRequestUrl().queryParameter("days");
        if (account == null || !account.has("classes")) {
            return fail("用户不存在");
        }
        if (startAt == null || days == null || !days.matches("\\d+")) {
            return fail("参数错误");
        }
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(startAt));
        JsonArray list = new JsonArray();
        for (int i = 0; i <= Integer.parseInt(days); i++) {
            JsonObject entry = new JsonObject();
            String date = dayString(day.getTime());
            entry.addProperty("date", date);
            JsonArray schedules = new JsonArray();
            for (JsonElement id : account.getAsJsonArray("classes")) {
                for (JsonObject lesson : lessons(id.getAsLong())) {
                    if (lesson.get("schedule_start").getAsString().startsWith(date)) {
                        schedules.add(lesson);
                    }
                }
            }
            entry.add("schedules", sorted(schedules));
            list.add(entry);
            day.add(Calendar.DATE, 1);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return succ(data);
    }

    /** The lessons of the classes from today on (days=-1: all of them), by day. */
    private MockResponse futureSchedule(RecordedRequest request) {
        JsonArray ids;
        try {
            ids = new JsonParser().parse(request.getRequestUrl().queryParameter("vs_class_ids")).getAsJsonArray();
        } catch (RuntimeException e) {
            return fail("参数错误");
        }
        int days = Integer.parseInt(request.getRequestUrl().queryParameter("days"));
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(now());
        last.add(Calendar.DATE, days);
        String today = dayString(new Date(now()));
        Map<String, JsonArray> byDay = new TreeMap<>();
        for (JsonElement id : ids) {
            for (JsonObject lesson : lessons(id.getAsLong())) {
                String date = lesson.get("schedule_start").getAsString().substring(0, 10);
                if (date.compareTo(today) >= 0 && (days < 0 || date.compareTo(dayString(last.getTime())) <= 0)) {
                    byDay.computeIfAbsent(date, d -> new JsonArray()).add(lesson);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byDay.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("date", entry.getKey());
            day.add("schedules", sorted(entry.getValue()));
            list.add(day);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return succ(data);
    }

    /** The students of a class, with their login state. */
    private MockResponse classMembers(RecordedRequest request) {
        String id = request.getRequestUrl().queryParameter("vs_class_id");
        JsonObject klass = id != null && id.matches("\\d+") ? classes.get(Long.parseLong(id)) : null;
        if (klass == null) {
            return fail("班级不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject account : members(klass.get("vs_class_id").getAsLong())) {
            JsonObject user = new JsonObject();
            user.add("user_id", account.get("user_id"));
            user.add("name", account.get("name"));
            user.add("head_img", account.get("head_img"));
            user.addProperty("role", account.get("type").getAsString());
            user.addProperty("class_score", 0);
            // Logged in on another pad: a session other than the asking pad's own.
            Map<String, String> others = new HashMap<>(sessions);
            others.remove(cookie(request, "sessionid"));
            user.addProperty("isLogin", others.containsValue(account.get("user_id").getAsString()));
            list.add(user);
        }
        JsonObject data = new JsonObject();
        data.add("vs_class_id", klass.get("vs_class_id"));
        data.add("vs_class_name", klass.get("vs_class_name"));
        data.add("list", list);
        return succ(data);
    }

    List<JsonObject> members(long classId) {
        List<JsonObject> members = new ArrayList<>();
        for (JsonObject account : accounts.values()) {
            JsonArray own = account.has("classes") ? account.getAsJsonArray("classes") : new JsonArray();
            JsonArray demo = account.has("demo_data") ? account.getAsJsonObject("demo_data").getAsJsonArray("demo_class_id")
                    : new JsonArray();
            for (JsonElement id : own) {
                if (id.getAsLong() == classId) {
                    members.add(account);
                }
            }
            for (JsonElement id : demo) {
                if (id.getAsLong() == classId) {
                    members.add(account);
                }
            }
        }
        return members;
    }

    /** A class's lessons as the app reads them, dated from the server's today. */
    List<JsonObject> lessons(long classId) {
        List<JsonObject> lessons = new ArrayList<>();
        JsonObject klass = classes.get(classId);
        if (klass == null) {
            return lessons;
        }
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        for (JsonElement item : klass.getAsJsonArray("schedules")) {
            JsonObject seed = item.getAsJsonObject();
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(now());
            start.add(Calendar.DATE, seed.get("day").getAsInt());
            String[] hm = seed.get("start").getAsString().split(":");
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            start.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            long begin = start.getTimeInMillis();
            long end = begin + seed.get("minutes").getAsLong() * 60_000;
            JsonObject lesson = new JsonObject();
            lesson.addProperty("schedule_id", seed.get("schedule_id").getAsLong());
            lesson.addProperty("vs_class_id", classId);
            lesson.add("vs_class_name", klass.get("vs_class_name"));
            lesson.add("category", klass.get("category"));
            lesson.add("book_img", klass.get("book_img"));
            lesson.add("thumb_img", klass.get("book_img"));
            lesson.add("schedule_name", seed.get("schedule_name"));
            lesson.addProperty("schedule_start", full.format(new Date(begin)));
            lesson.addProperty("schedule_end", full.format(new Date(end)));
            lesson.addProperty("milesson_item_id", seed.get("schedule_id").getAsLong() + 100000);
            lesson.addProperty("obj_id", seed.get("schedule_id").getAsLong() + 200000);
            lesson.addProperty("class_hour", seed.get("schedule_id").getAsLong() % 100);
            lesson.addProperty("student_num", members(classId).size());
            lesson.addProperty("is_ready", seed.has("video") ? 1 : 0);
            lesson.add("total_score", seed.get("total_score"));
            lesson.addProperty("schedule_type", seed.has("schedule_type") ? seed.get("schedule_type").getAsInt() : 0);
            if (seed.has("video")) {
                lesson.addProperty("video_url", "https://school.example/media/" + seed.get("video").getAsString()
                        + ".mp4?fmt=mp4");
            }
            boolean ended = now() > begin + LESSON_ENDED_MILLIS;
            if (ended) {
                lesson.addProperty("schedule_real_end", full.format(new Date(end)));
            }
            boolean today = dayString(new Date(begin)).equals(dayString(new Date(now())));
            lesson.addProperty("class_status", ended ? "课程回放" : today ? "现在上课" : "课程预习");
            lesson.addProperty("show", false);
            lessons.add(lesson);
        }
        return lessons;
    }

    private static JsonArray sorted(JsonArray lessons) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement lesson : lessons) {
            list.add(lesson.getAsJsonObject());
        }
        list.sort((a, b) -> a.get("schedule_start").getAsString().compareTo(b.get("schedule_start").getAsString()));
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    static String dayString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** The digits 0-9 as 3x5 pixel glyphs, one row a string of three bits. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** The digits drawn black on white, each glyph pixel 4x4, as a PNG. */
    static byte[] png(String text) throws IOException {
        int scale = 4;
        int width = (text.length() * 4 + 1) * scale;
        int height = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int gx = x / scale - 1;
                int gy = y / scale - 1;
                boolean ink = gx >= 0 && gx % 4 < 3 && gx / 4 < text.length() && gy >= 0 && gy < 5
                        && DIGITS[text.charAt(gx / 4) - '0'].charAt(gy * 3 + gx % 4) == '1';
                raw.write(ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8),
                (byte) height, 8, 0, 0, 0, 0});
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
            deflate.write(raw.toByteArray());
        }
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8),
                (byte) data.length});
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
