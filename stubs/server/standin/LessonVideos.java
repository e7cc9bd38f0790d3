/*
 * Part of the school stand-in: the lesson videos, https://school.example/media/<video>.mp4, serving
 * the lesson videos that stubs/data/home.json names. Each video is a small generated file (its
 * bytes follow from its name), in two qualities: "&vga=HD" asks for the HD file, otherwise the
 * smaller SD one. A Range of "bytes=<from>-" or "bytes=<from>-<to>" is answered 206 with the rest;
 * past the end it is 416 (a test may make it ignore ranges: 200 with the whole file). The body is
 * sent at a pad's Wi-Fi pace, so a download takes a moment.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class LessonVideos {
    private static final String SEED = "stubs/data/home.json";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Set<String> videos = new HashSet<>();
    public volatile boolean ranges = true;

    LessonVideos() throws IOException {
        JsonElement seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        for (JsonElement klass : seed.getAsJsonObject().getAsJsonArray("classes")) {
            for (JsonElement lesson : klass.getAsJsonObject().getAsJsonArray("schedules")) {
                if (lesson.getAsJsonObject().has("video")) {
                    videos.add(lesson.getAsJsonObject().get("video").getAsString());
                }
            }
        }
    }

    /** The bytes of a video: HD about 320 KB, SD half of it. */
    public static byte[] video(String name, boolean hd) {
        Random random = new Random(name.hashCode() * 31L + (hd ? 1 : 0));
        byte[] bytes = new byte[(hd ? 256 : 128) * 1024 + random.nextInt(64 * 1024)];
        random.nextBytes(bytes);
        byte[] head = ("\0\0\0\u0018ftypmp42 " + name + (hd ? " HD" : " SD")).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }

    /** The reply to a video request, or null when the request is none. */
    MockResponse handle(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith("/media/") || !request.getMethod().equals("GET")) {
            return null;
        }
        String name = path.substring("/media/".length()).replaceFirst("\\.mp4$", "");
        if (!videos.contains(name)) {
            return Json.error(404, "no such video: " + name);
        }
        byte[] bytes = video(name, "HD".equals(request.getRequestUrl().queryParameter("vga")));
        int from = 0;
        int to = bytes.length - 1;
        String range = request.getHeader("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range.trim());
        boolean partial = ranges && matcher.matches();
        if (partial) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(matcher.group(2)));
            }
            if (from > to) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
            }
        }
        MockResponse response = new MockResponse()
                .setResponseCode(partial ? 206 : 200)
                .setHeader("Content-Type", "video/mp4")
                .setHeader("Accept-Ranges", "bytes")
                .setBody(new Buffer().write(bytes, from, to - from + 1))
                .throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS);
        if (partial) {
            response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        return response;
    }
}
