/*
 * Part of the school stand-in: the assistant console's calls under /btob/vschool_class/. The
 * classes are the home's (stubs/data/home.json): a class as the console shows it is its next
 * lesson that has not ended (else its last), with its students and its assistants (the accounts
 * whose assist_classes name it). Each class has a QR code, a URL with a token made anew at each
 * reset; the speed test names a file of the video host; uploaded log files are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AssistApi {
    private static final String BASE = "/btob/vschool_class/";

    private final HomeApi home;
    /** Class id by QR token. */
    private final Map<String, Long> qrTokens = new LinkedHashMap<>();
    /** Uploaded log files by the path the server keeps them under. */
    private boolean speedTestOpen;

    AssistApi(HomeApi home) {
        this.home = home;
        reset();
    }

    synchronized void reset() {
        qrTokens.clear();
        speedTestOpen = true;
        for (long id : new long[]{501, 502, 901}) {
            qrTokens.put(UUID.randomUUID().toString().replace("-", ""), id);
        }
    }

    /** The URL the QR code of a class holds; null for no such class. */
    public synchronized String qrUrl(long classId) {
        for (Map.Entry<String, Long> entry : qrTokens.entrySet()) {
            if (entry.getValue() == classId) {
                return "https://school.example" + BASE + "class_qrcode?token=" + entry.getKey();
            }
        }
        return null;
    }

    /** Whether speed_detect names a file (it is closed while the video host is maintained). */
    public synchronized void setSpeedTestOpen(boolean open) {
        speedTestOpen = open;
    }

    /** The reply to a call of the console, or null when the request is none of them. */
    synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith(BASE)) {
            return null;
        }
        String call = path.substring(BASE.length()).replaceFirst("^/+", "");
        switch (request.getMethod() + " " + call) {
            case "GET latest_schedule_refresh":
                return refresh(request.getRequestUrl().queryParameter("vs_class_ids"));
            case "GET class_qrcode":
                Long id = qrTokens.get(String.valueOf(request.getRequestUrl().queryParameter("token")));
                return id == null ? HomeApi.fail("二维码无效") : list(schedule(id));
            case "GET speed_detect":
                if (!speedTestOpen) {
                    return HomeApi.fail("测速服务维护中，请稍后再试");
                }
                JsonObject data = new JsonObject();
                data.addProperty("video_url", "https://" + VideoHost.HOST + "/" + VideoHost.SPEED_FILE);
                return HomeApi.succ(data);
            default:
                return null;
        }
    }

    /** The classes of a JSON array of ids, in its order; ids of no class are left out. */
    private MockResponse refresh(String ids) {
        JsonArray array;
        try {
            array = new JsonParser().parse(ids).getAsJsonArray();
        } catch (RuntimeException e) {
            return HomeApi.fail("参数错误");
        }
        List<JsonObject> classes = new ArrayList<>();
        for (JsonElement id : array) {
            JsonObject schedule = id.getAsString().matches("\\d+") ? schedule(id.getAsLong()) : null;
            if (schedule != null) {
                classes.add(schedule);
            }
        }
        return list(classes.toArray(new JsonObject[0]));
    }

    /** A class as the console shows it, or null for no such class. */
    private JsonObject schedule(long classId) {
        List<JsonObject> lessons = home.lessons(classId);
        if (lessons.isEmpty()) {
            return null;
        }
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String now = full.format(new Date(home.now()));
        lessons.sort((a, b) -> a.get("schedule_start").getAsString().compareTo(b.get("schedule_start").getAsString()));
        JsonObject lesson = lessons.get(lessons.size() - 1);
        for (JsonObject item : lessons) {
            if (item.get("schedule_end").getAsString().compareTo(now) > 0) {
                lesson = item;
                break;
            }
        }
        int students = 0;
        for (JsonObject account : home.members(classId)) {
            students += account.get("type").getAsString().equals("学生") ? 1 : 0;
        }
        List<String> assistants = new ArrayList<>();
        for (JsonObject account : home.accounts.values()) {
            for (JsonElement id : account.has("assist_classes") ? account.getAsJsonArray("assist_classes") : new JsonArray()) {
                if (id.getAsLong() == classId) {
                    assistants.add(account.get("name").getAsString());
                }
            }
        }
        JsonObject schedule = new JsonObject();
        schedule.addProperty("vs_class_id", classId);
        schedule.add("schedule_id", lesson.get("schedule_id"));
        schedule.add("schedule_start", lesson.get("schedule_start"));
        schedule.add("schedule_end", lesson.get("schedule_end"));
        schedule.add("book_img", lesson.get("book_img"));
        schedule.add("class_name", lesson.get("vs_class_name"));
        schedule.addProperty("student_count", students);
        schedule.addProperty("assistants", String.join("、", assistants));
        String day = lesson.get("schedule_start").getAsString();
        schedule.addProperty("start_date_brief", Integer.parseInt(day.substring(5, 7)) + "月" + Integer.parseInt(day.substring(8, 10)) + "日");
        schedule.addProperty("server_time", now);
        return schedule;
    }

    private static MockResponse list(JsonObject... classes) {
        JsonArray list = new JsonArray();
        for (JsonObject item : classes) {
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return HomeApi.succ(data);
    }
}
