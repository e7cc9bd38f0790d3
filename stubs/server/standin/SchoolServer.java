/*
 * Stand-in for the school API (c.school.example, cw.school.example, school.example): the
 * invited classes come from stubs/data/school.json; sessions are made per class and identity
 * and kept in memory.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SchoolServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/school.json";

    /** Classes by invitation code. */
    private final Map<String, JsonObject> classes = new HashMap<>();
    /** Session ids by "code/identity". */
    private final Map<String, String> sessions = new HashMap<>();

    SchoolServer() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        classes.clear();
        sessions.clear();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        JsonArray list = new JsonParser().parse(seed).getAsJsonObject().getAsJsonArray("classes");
        for (JsonElement item : list) {
            JsonObject klass = item.getAsJsonObject();
            classes.put(klass.get("invitation_code").getAsString(), klass);
        }
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/api/get_ws_info") && request.getMethod().equals("POST")) {
            return wsInfo(request);
        }
        return Json.error(404, "not found: " + path);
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
            String session = sessions.computeIfAbsent(code + "/" + identity, k -> UUID.randomUUID().toString());
            JsonObject data = new JsonObject();
            data.addProperty("api_url", "https://" + request.getHeader("Host") + "/api/milesson/" + code);
            data.addProperty("start_at", klass.get("start_at").getAsString());
            data.addProperty("milesson_name", klass.get("milesson_name").getAsString());
            data.addProperty("sessionid", session);
            reply.addProperty("retcode", "SUCC");
            reply.add("data", data);
        }
        return Json.ok(reply);
    }
}
