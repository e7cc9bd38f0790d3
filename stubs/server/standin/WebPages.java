/*
 * Part of the school stand-in: the web pages of web.app.example that the lesson menus and the
 * tabs open (GET /lesson/<page>, the pages of stubs/data/web.json: a title, a text and buttons
 * that call the app's bridge), and the log upload of the page bridge
 * (POST /btob/vschool_class/upload_log, multipart "file"; the logs are kept in memory).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class WebPages {
    private static final String SEED = "stubs/data/web.json";

    private JsonObject pages;
    private final List<String[]> logs = new ArrayList<>();

    WebPages() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        pages = new JsonParser().parse(seed).getAsJsonObject().getAsJsonObject("pages");
        logs.clear();
    }

    /** The logs uploaded, {file name, content}, in order. */
    public synchronized List<String[]> logs() {
        return new ArrayList<>(logs);
    }

    /** The reply to a page or a log upload, or null when the request is neither. */
    synchronized MockResponse handle(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.startsWith("/lesson/") && request.getMethod().equals("GET")) {
            JsonObject page = pages.getAsJsonObject(path.substring("/lesson/".length()));
            return page == null ? Json.error(404, "没有这个页面") : html(page, request);
        }
        if (path.equals("/btob/vschool_class/upload_log") && request.getMethod().equals("POST")) {
            return uploadLog(request);
        }
        return null;
    }

    private MockResponse html(JsonObject page, RecordedRequest request) {
        StringBuilder body = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page.get("title").getAsString())).append("</title></head><body><h1>")
                .append(escape(page.get("title").getAsString())).append("</h1><p>")
                .append(escape(page.get("text").getAsString())).append("</p>");
        String schedule = request.getRequestUrl().queryParameter("schedule_id");
        if (schedule != null) {
            body.append("<p>课程 ").append(escape(schedule)).append("</p>");
        }
        for (JsonElement item : page.getAsJsonArray("actions")) {
            JsonObject action = item.getAsJsonObject();
            body.append("<button onclick='jalrorix.postMessage(").append(escape(new com.google.gson.Gson().toJson(action.get("command").toString())))
                    .append(")'>").append(escape(action.get("text").getAsString())).append("</button>");
        }
        body.append("<pre id=\"answers\"></pre><script>function onAppMessage(m){document.getElementById('answers')")
                .append(".textContent+=JSON.stringify(m)+'\\n';}</script></body></html>");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    /** Keeps the file of a multipart upload; answers where it is kept. */
    private MockResponse uploadLog(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        String body = request.getBody().readUtf8();
        String boundary = type == null ? null : type.replaceFirst(".*boundary=", "");
        int name = boundary == null ? -1 : body.indexOf("filename=\"");
        if (name < 0) {
            return HomeApi.fail("没有日志文件");
        }
        String fileName = body.substring(name + 10, body.indexOf('"', name + 10));
        int start = body.indexOf("\r\n\r\n", name) + 4;
        String content = body.substring(start, body.indexOf("\r\n--" + boundary, start));
        logs.add(new String[]{fileName, content});
        JsonObject data = new JsonObject();
        data.addProperty("file_path", "logs/" + logs.size() + "/" + fileName);
        return HomeApi.succ(data);
    }
}
