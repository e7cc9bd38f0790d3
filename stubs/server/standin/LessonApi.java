/*
 * Part of the school stand-in: the calls of a class's lesson screen and of its student pick,
 * under /btob/vschool_class/. A student logs in by id (type 学生, signed as the home's login);
 * a class's lessons and a lesson's state are HomeApi's; a lesson's menus come from the "menus"
 * of stubs/data/home.json with each student's finished homework ("homework"). Entering: a lesson
 * of today not yet ended (a demo lesson always) leads to its class's room on the classroom
 * stand-in, joined with the student's session; an ended one to its replay video. The start of
 * the lesson last entered in each room is kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class LessonApi {
    private static final String SEED = "stubs/data/home.json";
    private static final String BASE = "/btob/vschool_class/";

    private final HomeApi home;
    private JsonArray menus;
    private JsonArray homework;
    /** Per class id, the start of the lesson last entered in its room. */
    private final Map<String, String> roomStarts = new HashMap<>();

    LessonApi(HomeApi home) throws IOException {
        this.home = home;
        reset();
    }

    synchronized void reset() throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        menus = seed.getAsJsonArray("menus");
        homework = seed.getAsJsonArray("homework");
        roomStarts.clear();
    }

    /** The reply to a call of the lesson screens, or null when the request is none of them. */
    synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith(BASE)) {
            return null;
        }
        String call = path.substring(BASE.length()).replaceFirst("^/+", "");
        if (request.getMethod().equals("POST")) {
            Map<String, String> form = Json.form(request);
            return call.equals("login") && "学生".equals(form.get("type")) ? login(form) : null;
        }
        String classId = request.getRequestUrl().queryParameter("vs_class_id");
        String scheduleId = request.getRequestUrl().queryParameter("schedule_id");
        String userId = home.sessions.get(HomeApi.cookie(request, "sessionid"));
        switch (call) {
            case "single_class_schedule":
                return classLessons(classId);
            case "schedule_menu":
                return lessonMenus(scheduleId, userId);
            case "get_schedule_info":
                JsonObject lesson = lesson(scheduleId);
                JsonObject info = new JsonObject();
                info.add("schedule_dict", lesson);
                return lesson == null ? HomeApi.fail("课程不存在") : HomeApi.succ(info);
            case "query_schedule_args":
                return enterArgs(scheduleId, userId, HomeApi.cookie(request, "sessionid"), false);
            case "demo_enter_class":
                return enterArgs(scheduleId, userId, HomeApi.cookie(request, "sessionid"), true);
            default:
                return null;
        }
    }

    /** The student picked on a pad: any member of a class, by id; the sign as the home's login. */
    private MockResponse login(Map<String, String> form) throws Exception {
        String time = form.getOrDefault("time", "");
        if (!time.matches("\\d+")
                || !HomeApi.md5(form.getOrDefault("dev_id", "") + (Long.parseLong(time) + 1)).equals(form.get("sign"))) {
            return HomeApi.fail("签名错误");
        }
        JsonObject account = home.accountById(form.getOrDefault("user_id", ""));
        if (account == null || !isMember(account, null)) {
            return HomeApi.fail("学员不存在");
        }
        JsonObject data = new JsonObject();
        for (String field : new String[]{"user_id", "name", "head_img"}) {
            data.add(field, account.get(field));
        }
        data.add("role", account.get("type"));
        data.addProperty("sessionid", logIn(account.get("user_id").getAsString()));
        data.addProperty("isLogin", true);
        return HomeApi.succ(data);
    }

    /** Opens a session for the student, as a login on some pad does; its id. */
    public synchronized String logIn(String userId) {
        String session = UUID.randomUUID().toString();
        home.sessions.put(session, userId);
        return session;
    }

    /** Whether the account is a student of that class (of any class for null), or its demo account. */
    private static boolean isMember(JsonObject account, String classId) {
        JsonArray ids = new JsonArray();
        if (account.has("classes")) {
            ids.addAll(account.getAsJsonArray("classes"));
        }
        if (account.has("demo_data")) {
            ids.addAll(account.getAsJsonObject("demo_data").getAsJsonArray("demo_class_id"));
        }
        for (JsonElement id : ids) {
            if (classId == null || id.getAsString().equals(classId)) {
                return true;
            }
        }
        return false;
    }

    private MockResponse classLessons(String classId) {
        if (classId == null || !classId.matches("\\d+") || home.lessons(Long.parseLong(classId)).isEmpty()) {
            return HomeApi.fail("班级不存在");
        }
        JsonArray list = new JsonArray();
        home.lessons(Long.parseLong(classId)).forEach(list::add);
        JsonObject data = new JsonObject();
        data.add("list", list);
        return HomeApi.succ(data);
    }

    /** A lesson of any class by its id, or null. */
    private JsonObject lesson(String scheduleId) {
        for (long classId : home.classes.keySet()) {
            for (JsonObject lesson : home.lessons(classId)) {
                if (lesson.get("schedule_id").getAsString().equals(scheduleId)) {
                    return lesson;
                }
            }
        }
        return null;
    }

    private MockResponse lessonMenus(String scheduleId, String userId) {
        if (lesson(scheduleId) == null) {
            return HomeApi.fail("课程不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonElement item : menus) {
            JsonObject menu = item.getAsJsonObject().deepCopy();
            String group = menu.get("group").getAsString();
            menu.addProperty("url", menu.get("url").getAsString() + "?schedule_id=" + scheduleId);
            menu.addProperty("is_finish", finished(userId, scheduleId, group) ? 1 : 0);
            menu.addProperty("is_received", 0);
            list.add(menu);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return HomeApi.succ(data);
    }

    private boolean finished(String userId, String scheduleId, String group) {
        for (JsonElement item : homework) {
            JsonObject done = item.getAsJsonObject();
            if (done.get("user_id").getAsString().equals(userId) && done.get("group").getAsString().equals(group)
                    && done.get("schedule_id").getAsString().equals(scheduleId)) {
                return true;
            }
        }
        return false;
    }

    /** A lesson's entry: the classroom while it runs today (a demo always), else its replay. */
    private MockResponse enterArgs(String scheduleId, String userId, String session, boolean demo) {
        JsonObject lesson = lesson(scheduleId);
        if (lesson == null) {
            return HomeApi.fail("课程不存在");
        }
        if (userId == null) {
            return HomeApi.fail("请先登录");
        }
        String start = lesson.get("schedule_start").getAsString();
        String classId = lesson.get("vs_class_id").getAsString();
        JsonObject args = new JsonObject();
        if (demo || !lesson.has("schedule_real_end") && start.startsWith(HomeApi.dayString(new Date(home.now())))) {
            roomStarts.put(classId, start);
            args.addProperty("command", "enter_class_room");
            args.addProperty("start_at", start);
            args.addProperty("ws_url", "wss://class.school.example/classroom/" + classId + "?sessionid=" + session);
            JsonObject urls = new JsonObject();
            urls.addProperty("statistics", "https://class.school.example/classroom/" + classId + "/statistics");
            args.add("http_urls", urls);
        } else if (lesson.has("schedule_real_end") && lesson.has("video_url")) {
            args.addProperty("command", "review_video");
            args.add("video_url", lesson.get("video_url"));
            args.add("schedule_id", lesson.get("schedule_id"));
            args.add("schedule_name", lesson.get("schedule_name"));
        } else {
            args.addProperty("command", "wait");
            args.addProperty("message", lesson.has("schedule_real_end") ? "本节课没有回放" : "课程尚未开始");
        }
        JsonObject data = new JsonObject();
        data.add("args", args);
        return HomeApi.succ(data);
    }

    /** The student a session belongs to, as the classroom of class code shows them; null if not its member. */
    synchronized JsonObject user(String session, String code) {
        JsonObject account = session == null ? null : home.accountById(home.sessions.get(session));
        if (account == null || !isMember(account, code)) {
            return null;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", account.get("user_id").getAsLong());
        user.add("name", account.get("name"));
        user.addProperty("role", "student");
        user.add("head_img", account.get("head_img"));
        return user;
    }

    /** The start of the lesson last entered in the room of class code, or null. */
    synchronized String startAt(String code) {
        return roomStarts.get(code);
    }
}
