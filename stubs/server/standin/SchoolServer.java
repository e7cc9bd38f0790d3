/*
 * Stand-in for the school API (c.school.example, cw.school.example, school.example): the
 * invited classes come from stubs/data/school.json, the figures' head images from
 * stubs/data/img; sessions (one per class and identity, carried in the "sessionid" cookie) and
 * the figures each identity registered with are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class SchoolServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/school.json";
    private static final String IMAGES = "stubs/data/img";

    /** Classes by invitation code. */
    private final Map<String, JsonObject> classes = new HashMap<>();
    /** Session id to {code, identity}. */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** Session ids by "code/identity". */
    private final Map<String, String> sessionIds = new HashMap<>();
    /** Per class, the user each identity registered as, in order of registration. */
    private final Map<String, Map<String, JsonObject>> registered = new HashMap<>();
    private long nextUserId;
    /** The calls of the pad's home, login and week calendar. */
    public final HomeApi home = new HomeApi();
    /** The media the web pages play. */
    private final MediaHost media = new MediaHost();
    private final HfxFiles hfx = new HfxFiles();
    /** The calls of a class's lesson screen and student pick; its students join their class's room. */
    public final LessonApi lessons = new LessonApi(home);
    public final WebPages web = new WebPages();
    /** The works API and the pages' image upload. */
    public final WorksApi works;
    /** The calls of the assistant console. */
    public final AssistApi assist = new AssistApi(home);
    /** The lesson videos and the pads' cache reports. */
    public final LessonVideos videos = new LessonVideos();
    public final CacheApi caches = new CacheApi();

    SchoolServer(OssServer oss, QiniuServer qiniu) throws IOException {
        works = new WorksApi(home, oss, qiniu);
        reset();
    }

    synchronized void reset() throws IOException {
        classes.clear();
        sessions.clear();
        sessionIds.clear();
        registered.clear();
        home.reset();
        lessons.reset();
        web.reset();
        works.reset();
        assist.reset();
        caches.reset();
        videos.ranges = true;
        nextUserId = 100;
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        JsonArray list = new JsonParser().parse(seed).getAsJsonObject().getAsJsonArray("classes");
        for (JsonElement item : list) {
            JsonObject klass = item.getAsJsonObject();
            String code = klass.get("invitation_code").getAsString();
            classes.put(code, klass);
            registered.put(code, new LinkedHashMap<>());
        }
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        boolean get = request.getMethod().equals("GET");
        for (StandInServers.Route part : new StandInServers.Route[]{videos::handle, hfx::handle, web::handle,
                works::handle, lessons::handle, home::handle, assist::handle, caches::handle, media::handle}) {
            MockResponse reply = part.handle(request);
            if (reply != null) {
                return reply;
            }
        }
        if (path.equals("/api/get_ws_info") && request.getMethod().equals("POST")) {
            return wsInfo(request);
        }
        if (path.startsWith("/img/") && get) {
            return image(path.substring("/img/".length()));
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[1].equals("api") || !parts[2].equals("milesson")) {
            return Json.error(404, "not found: " + path);
        }
        String code = parts[3];
        if (!classes.containsKey(code)) {
            return Json.error(404, "班级不存在或已结束");
        }
        String[] session = sessions.get(cookie(request, "sessionid"));
        if (session == null || !session[0].equals(code)) {
            return Json.error(401, "请先输入邀请码");
        }
        if (parts.length == 4 && get) {
            return links(request, code, session[1]);
        }
        if (parts.length == 5 && parts[4].equals("register")) {
            return get ? registerInfo(code, session[1]) : registerPost(request, code, session[1]);
        }
        return Json.error(404, "not found: " + path);
    }

    private static String cookie(RecordedRequest request, String name) {
        String header = request.getHeader("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    /** GET api_url: the class's links for this session, and the user it registered as (or null). */
    private MockResponse links(RecordedRequest request, String code, String identity) {
        String session = sessionIds.get(code + "/" + identity);
        JsonObject links = new JsonObject();
        links.addProperty("living", "wss://class.school.example/classroom/" + code + "?sessionid=" + session);
        links.addProperty("register", "https://" + request.getHeader("Host") + "/api/milesson/" + code + "/register");
        links.addProperty("statistics", "https://class.school.example/classroom/" + code + "/statistics");
        JsonObject reply = new JsonObject();
        reply.add("links", links);
        JsonObject welcome = registered.get(code).get(identity);
        reply.add("welcome", welcome == null ? JsonNull.INSTANCE : welcome);
        return Json.ok(reply);
    }

    /** GET register: whether this identity has registered, and the figures still free; 499 when full. */
    private MockResponse registerInfo(String code, String identity) {
        Map<String, JsonObject> users = registered.get(code);
        if (!users.containsKey(identity) && users.size() >= classes.get(code).get("capacity").getAsInt()) {
            return Json.error(499, "班级人数已满");
        }
        JsonArray options = new JsonArray();
        for (JsonElement item : classes.get(code).getAsJsonArray("figures")) {
            String name = item.getAsJsonObject().get("name").getAsString();
            if (freeFigure(code, name) != null) {
                options.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("register", users.containsKey(identity));
        reply.add("options", options);
        return Json.ok(reply);
    }

    /** POST register (name, head_img): registers this identity as that figure. */
    private MockResponse registerPost(RecordedRequest request, String code, String identity) throws IOException {
        int status = register(code, identity, Json.form(request).get("name"));
        switch (status) {
            case 200:
                JsonObject reply = new JsonObject();
                reply.addProperty("retcode", "SUCC");
                reply.add("user", registered.get(code).get(identity));
                return Json.ok(reply);
            case 409:
                return Json.error(status, "该人物已经被选择");
            case 499:
                return Json.error(status, "班级人数已满");
            default:
                return Json.error(status, "班级不存在或已结束");
        }
    }

    /** A head image of stubs/data/img. */
    private static MockResponse image(String name) throws IOException {
        Path file = Paths.get(IMAGES, name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            return Json.error(404, "no image " + name);
        }
        return new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(Files.readAllBytes(file)));
    }

    /** POST invitation_code, identity_id: the class an invitation code opens, and a session in it. */
    private MockResponse wsInfo(RecordedRequest request) throws IOException {
        Map<String, String> form = Json.form(request);
        String code = form.get("invitation_code");
        String identity = form.get("identity_id");
        JsonObject reply = new JsonObject();
        JsonObject klass = code == null ? null : classes.get(code);
        if (identity == null || identity.isEmpty()) {
            reply.addProperty("retcode", "FAIL");
            reply.addProperty("msg", "缺少设备标识");
        } else if (klass == null) {
            reply.addProperty("retcode", "FAIL");
            reply.addProperty("msg", "邀请码" + (code == null ? "" : code) + "无效，请核对后重新输入");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("api_url", "https://" + request.getHeader("Host") + "/api/milesson/" + code);
            data.addProperty("start_at", klass.get("start_at").getAsString());
            data.addProperty("milesson_name", klass.get("milesson_name").getAsString());
            data.addProperty("sessionid", openSession(code, identity));
            reply.addProperty("retcode", "SUCC");
            reply.add("data", data);
        }
        return Json.ok(reply);
    }

    /** The session of an identity in a class, made on first use. */
    public synchronized String openSession(String code, String identity) {
        return sessionIds.computeIfAbsent(code + "/" + identity, key -> {
            String session = UUID.randomUUID().toString();
            sessions.put(session, new String[]{code, identity});
            return session;
        });
    }

    /**
     * Registers the identity in the class as the named figure. Returns the HTTP status: 200 (also
     * when the identity is registered already), 404 no such class, 409 the figure is not free,
     * 499 the class is full.
     */
    public synchronized int register(String code, String identity, String name) {
        JsonObject klass = classes.get(code);
        if (klass == null) {
            return 404;
        }
        Map<String, JsonObject> users = registered.get(code);
        if (users.containsKey(identity)) {
            return 200;
        }
        JsonObject figure = freeFigure(code, name);
        if (figure == null) {
            return 409;
        }
        if (users.size() >= klass.get("capacity").getAsInt()) {
            return 499;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", nextUserId++);
        user.addProperty("name", name);
        user.addProperty("role", "student");
        user.addProperty("head_img", figure.get("head_img").getAsString());
        users.put(identity, user);
        return 200;
    }

    /** The class's figure of that name when no one has taken it, else null. */
    private JsonObject freeFigure(String code, String name) {
        for (JsonElement item : classes.get(code).getAsJsonArray("figures")) {
            JsonObject figure = item.getAsJsonObject();
            if (figure.get("name").getAsString().equals(name)) {
                for (JsonObject user : registered.get(code).values()) {
                    if (user.get("name").getAsString().equals(name)) {
                        return null;
                    }
                }
                return figure;
            }
        }
        return null;
    }

    /** The user a session registered as in the class (a student of a home class), or null. */
    public synchronized JsonObject user(String session, String code) {
        String[] owner = session == null ? null : sessions.get(session);
        return owner == null || !owner[0].equals(code) ? lessons.user(session, code) : registered.get(code).get(owner[1]);
    }

    /** The class's start time (a home class's lesson entered last), "yyyy-MM-dd HH:mm:ss", or null for no such class. */
    synchronized String startAt(String code) {
        JsonObject klass = classes.get(code);
        return klass == null ? lessons.startAt(code) : klass.get("start_at").getAsString();
    }
}
