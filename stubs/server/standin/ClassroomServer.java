/*
 * Stand-in for the classroom server (class.school.example), a plain one: a pad joins a class's
 * room over a WebSocket, wss://class.school.example/classroom/<code>?sessionid=<session>, as the
 * figure its session registered with at the school. On joining it is sent its own user
 * ("welcome"), the room and the schedule; the others are told when a user enters or leaves. The
 * stages follow the clock from the class's start time; GET /classroom/<code>/statistics gives
 * each exercise's correct rate from the answers of stubs/data/classroom.json.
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
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ClassroomServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/classroom.json";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final SchoolServer school;
    private final Map<String, JsonObject> rooms = new HashMap<>();
    /** Per class, the joined pads and the user each joined as. */
    private final Map<String, Map<WebSocket, JsonObject>> joined = new HashMap<>();
    /** Per class, the stage the joined pads were last told of. */
    private final Map<String, Integer> toldStage = new HashMap<>();
    private Clock clock = Clock.systemDefaultZone();

    ClassroomServer(SchoolServer school) throws IOException {
        this.school = school;
        reset();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "classroom-clock");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    synchronized void reset() throws IOException {
        for (Map<WebSocket, JsonObject> pads : joined.values()) {
            for (WebSocket pad : pads.keySet()) {
                pad.close(1001, "reset");
            }
        }
        rooms.clear();
        joined.clear();
        toldStage.clear();
        clock = Clock.systemDefaultZone();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        for (JsonElement item : new JsonParser().parse(seed).getAsJsonObject().getAsJsonArray("rooms")) {
            JsonObject room = item.getAsJsonObject();
            String code = room.get("invitation_code").getAsString();
            rooms.put(code, room);
            joined.put(code, new LinkedHashMap<>());
        }
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) {
        String[] path = request.getRequestUrl().encodedPath().split("/");
        String code = path.length > 2 && path[1].equals("classroom") ? path[2] : null;
        if (code == null || !rooms.containsKey(code)) {
            return Json.error(404, "没有这个教室");
        }
        if (path.length == 4 && path[3].equals("statistics")) {
            return statistics(code);
        }
        JsonObject user = school.user(request.getRequestUrl().queryParameter("sessionid"), code);
        if (user == null) {
            return Json.error(403, "未注册的用户");
        }
        return new MockResponse().withWebSocketUpgrade(new Pad(code, user));
    }

    /** One joined pad. */
    private class Pad extends WebSocketListener {
        private final String code;
        private final JsonObject user;

        Pad(String code, JsonObject user) {
            this.code = code;
            this.user = user;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            join(code, socket, user);
        }

        @Override
        public void onClosing(WebSocket socket, int reason, String text) {
            socket.close(1000, null);
            leave(code, socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            leave(code, socket);
        }
    }

    private synchronized void join(String code, WebSocket socket, JsonObject user) {
        Map<WebSocket, JsonObject> pads = joined.get(code);
        boolean entering = !pads.containsValue(user);
        pads.put(socket, user);
        send(socket, message("welcome", "user", user));
        JsonObject room = new JsonObject();
        room.add("users", users(code));
        send(socket, message("room", "room", room));
        send(socket, schedule(code));
        if (entering) {
            tellOthers(code, socket, message("enter", "user", user));
        }
    }

    private synchronized void leave(String code, WebSocket socket) {
        Map<WebSocket, JsonObject> pads = joined.get(code);
        JsonObject user = pads == null ? null : pads.remove(socket);
        if (user != null && !pads.containsValue(user)) {
            tellOthers(code, socket, message("leave", "user", user));
        }
    }

    /** The room's members and everyone joined, each once. */
    private JsonArray users(String code) {
        Map<Long, JsonElement> users = new TreeMap<>();
        for (JsonElement member : rooms.get(code).getAsJsonArray("members")) {
            users.put(member.getAsJsonObject().get("id").getAsLong(), member);
        }
        for (JsonObject user : joined.get(code).values()) {
            users.put(user.get("id").getAsLong(), user);
        }
        JsonArray list = new JsonArray();
        users.values().forEach(list::add);
        return list;
    }

    /** The stage under way now: -1 before the class starts, the stage count after it ends. */
    private int currentStage(String code) {
        Instant start = LocalDateTime.parse(school.startAt(code), TIME).atZone(ZoneId.systemDefault()).toInstant();
        Duration elapsed = Duration.between(start, clock.instant());
        if (elapsed.isNegative()) {
            return -1;
        }
        JsonArray stages = rooms.get(code).getAsJsonArray("stages");
        long minutes = 0;
        for (int i = 0; i < stages.size(); i++) {
            minutes += stages.get(i).getAsJsonObject().get("minutes").getAsLong();
            if (elapsed.compareTo(Duration.ofMinutes(minutes)) < 0) {
                return i;
            }
        }
        return stages.size();
    }

    private JsonObject schedule(String code) {
        int current = currentStage(code);
        toldStage.put(code, current);
        JsonArray stages = new JsonArray();
        JsonArray seed = rooms.get(code).getAsJsonArray("stages");
        for (int i = 0; i < seed.size(); i++) {
            JsonObject stage = new JsonObject();
            JsonObject source = seed.get(i).getAsJsonObject();
            stage.add("name", source.get("name"));
            stage.addProperty("state", i < current ? "已过去" : i == current ? "进行中" : "未开始");
            if (source.has("content")) {
                stage.add("content", source.get("content"));
            }
            stages.add(stage);
        }
        JsonObject schedule = new JsonObject();
        schedule.add("stages", stages);
        return message("schedule", "schedule", schedule);
    }

    /** Tells the joined pads of each class whose stage has changed since they were last told. */
    private synchronized void tick() {
        for (String code : rooms.keySet()) {
            Integer told = toldStage.get(code);
            if (!joined.get(code).isEmpty() && (told == null || told != currentStage(code))) {
                JsonObject schedule = schedule(code);
                for (WebSocket pad : joined.get(code).keySet()) {
                    send(pad, schedule);
                }
            }
        }
    }

    /** Each exercise's share of right answers among all answers to it. */
    private synchronized MockResponse statistics(String code) {
        Map<String, int[]> counts = new TreeMap<>();
        for (JsonElement item : rooms.get(code).getAsJsonArray("answers")) {
            JsonObject answer = item.getAsJsonObject();
            int[] count = counts.computeIfAbsent(answer.get("exercise").getAsString(), k -> new int[2]);
            count[0] += answer.get("correct").getAsBoolean() ? 1 : 0;
            count[1]++;
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, int[]> count : counts.entrySet()) {
            JsonObject rate = new JsonObject();
            rate.addProperty("exerciseId", count.getKey());
            rate.addProperty("correct_rate", (double) count.getValue()[0] / count.getValue()[1]);
            data.add(rate);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("retcode", "SUCC");
        reply.add("data", data);
        return Json.ok(reply);
    }

    /** Sets the classroom's clock into the given stage of the class, as time passing would. */
    public synchronized void moveToStage(String code, int stage) {
        Instant start = LocalDateTime.parse(school.startAt(code), TIME).atZone(ZoneId.systemDefault()).toInstant();
        long minutes = 0;
        JsonArray stages = rooms.get(code).getAsJsonArray("stages");
        for (int i = 0; i < stage; i++) {
            minutes += stages.get(i).getAsJsonObject().get("minutes").getAsLong();
        }
        clock = Clock.fixed(start.plus(Duration.ofMinutes(minutes).plusSeconds(30)), ZoneId.systemDefault());
        tick();
    }

    /** The teacher asks the class's pads to pick a user. */
    public synchronized void askToPickUser(String code) {
        for (WebSocket pad : joined.get(code).keySet()) {
            send(pad, message("select_user", null, null));
        }
    }

    private void tellOthers(String code, WebSocket self, JsonObject message) {
        for (WebSocket pad : joined.get(code).keySet()) {
            if (pad != self) {
                send(pad, message);
            }
        }
    }

    private static JsonObject message(String type, String key, JsonElement value) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (key != null) {
            message.add(key, value);
        }
        return message;
    }

    private static void send(WebSocket pad, JsonObject message) {
        pad.send(message.toString());
    }
}
