/*
 * Part of the school stand-in: the works API under /btob/vschool_class/ and the image upload of
 * the pages. For a logged-in user (the session of HomeApi; errcode 1001 otherwise) it hands out
 * object-store credentials for the user's works folder (hfx/oss_token) and video upload tokens
 * (hfx/qiniu_token, with the cover frame job at cover_time ms), and takes works handed in:
 * hfx/submit_work (a form whose *_key fields name objects the user uploaded) and
 * upload_work_info (multipart, a video's persistent_id and its file_size, checked against the
 * video store). POST /upload/imgfile keeps the multipart "imgfile" if it is a JPEG or PNG
 * (errcode 1002 when not logged in, 1 when not an image) and answers its web_url and img_name,
 * served at GET /upload/img/<name>. What it takes is kept in memory.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class WorksApi {
    private static final String SEED = "stubs/data/works.json";
    private static final String BASE = "/btob/vschool_class/";
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");

    private final HomeApi home;
    private final OssServer oss;
    private final QiniuServer qiniu;
    private String imageUrl;
    private final List<JsonObject> works = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    WorksApi(HomeApi home, OssServer oss, QiniuServer qiniu) throws IOException {
        this.home = home;
        this.oss = oss;
        this.qiniu = qiniu;
        reset();
    }

    synchronized void reset() throws IOException {
        imageUrl = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
                .getAsJsonObject().get("images").getAsString();
        works.clear();
        images.clear();
    }

    /** The works handed in, in order: the call, the user and the fields sent. */
    public synchronized List<JsonObject> works() {
        return new ArrayList<>(works);
    }

    /** The images uploaded, by name. */
    public synchronized Map<String, byte[]> images() {
        return new LinkedHashMap<>(images);
    }

    /** The reply to a works call or an image upload, or null when the request is none of them. */
    synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String call = (request.getMethod().equals("GET") ? "" : "POST ") + path;
        if (call.startsWith("/upload/img/")) {
            byte[] image = images.get(path.substring("/upload/img/".length()));
            return image == null ? Json.error(404, "没有这张图片") : new MockResponse().setBody(new Buffer().write(image));
        }
        if (!Arrays.asList("POST /upload/imgfile", BASE + "hfx/oss_token", BASE + "hfx/qiniu_token",
                "POST " + BASE + "hfx/submit_work", "POST " + BASE + "upload_work_info").contains(call)) {
            return null;
        }
        String user = home.user(request);
        if (call.equals("POST /upload/imgfile")) {
            return uploadImage(user, multipart(request).get("imgfile"));
        }
        if (user == null) {
            return Json.ok(reply(1001, "请先登录"));
        }
        JsonObject reply = reply(0, "");
        if (call.endsWith("oss_token")) {
            reply.add("oss_token", oss.issueToken("works/" + user));
        } else if (call.endsWith("qiniu_token")) {
            String key = "video/" + user + "/" + request.getRequestUrl().queryParameter("video_id") + ".mp4";
            String coverTime = request.getRequestUrl().queryParameter("cover_time");
            reply.addProperty("token", qiniu.uploadToken(key, "vframe/jpg/offset/" + Integer.parseInt(coverTime) / 1000.0));
            reply.addProperty("key", key);
            reply.addProperty("up_host", qiniu.upHost());
        } else {
            JsonObject work = new JsonObject();
            work.addProperty("call", call.substring(call.lastIndexOf('/') + 1));
            work.addProperty("user_id", user);
            Map<String, String> fields = new LinkedHashMap<>();
            if (call.endsWith("submit_work")) {
                fields.putAll(Json.form(request));
            } else {
                multipart(request).forEach((name, value) -> fields.put(name, new String(value, StandardCharsets.UTF_8)));
            }
            fields.forEach(work::addProperty);
            String fault = fault(user, fields, call.endsWith("submit_work"));
            if (fault != null) {
                return Json.ok(reply(2, fault));
            }
            works.add(work);
        }
        return Json.ok(reply);
    }

    /** What is wrong with a work handed in, or null. */
    private String fault(String user, Map<String, String> fields, boolean submit) {
        if (submit) {
            boolean files = false;
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().endsWith("_key")) {
                    files = true;
                    if (!field.getValue().startsWith("works/" + user + "/") || oss.object(field.getValue()) == null) {
                        return "作品文件未上传";
                    }
                }
            }
            return files && fields.containsKey("work_id") ? null : "作品文件未上传";
        }
        String[] job = qiniu.job(String.valueOf(fields.get("persistent_id")));
        if (job == null || !job[0].startsWith("video/" + user + "/")) {
            return "视频未上传";
        }
        return String.valueOf(qiniu.file(job[0]).length).equals(fields.get("file_size")) ? null : "视频信息不符";
    }

    private MockResponse uploadImage(String user, byte[] image) {
        if (user == null) {
            return Json.ok(reply(1002, "请先登录"));
        }
        boolean jpeg = image != null && image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image != null && image.length > 8 && new String(image, 1, 3, StandardCharsets.US_ASCII).equals("PNG");
        if (!jpeg && !png) {
            return Json.ok(reply(1, "图片格式不正确"));
        }
        String name = user + "_" + (images.size() + 1) + (jpeg ? ".jpg" : ".png");
        images.put(name, image);
        JsonObject reply = reply(0, "");
        reply.addProperty("web_url", imageUrl + name);
        reply.addProperty("img_name", name);
        return Json.ok(reply);
    }

    private static JsonObject reply(int errcode, String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", errcode);
        reply.addProperty("errmsg", errmsg);
        return reply;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(RecordedRequest request) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (!type.contains("boundary=")) {
            return parts;
        }
        byte[] body = request.getBody().readByteArray();
        byte[] boundary = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.UTF_8);
        for (int at = indexOf(body, boundary, 0), next; at >= 0; at = next) {
            next = indexOf(body, boundary, at + boundary.length);
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), at);
            if (next < 0 || start < 0 || start > next) {
                break;
            }
            Matcher name = NAME.matcher(new String(body, at, start - at, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, start + 4, next - 2));
            }
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
