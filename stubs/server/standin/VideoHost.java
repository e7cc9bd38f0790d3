/*
 * Stand-in for the video host (video.school.example): serves generated video files, bytes made
 * from their offsets, with HTTP Range support, sent at the host's line speed (settable; it is
 * what the app's speed test should measure).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class VideoHost implements StandInServers.Route {
    public static final String HOST = "video.school.example";
    /** The speed test's file: more than 30 s of the default line. */
    public static final String SPEED_FILE = "speed.mp4";
    public static final long DEFAULT_LINE_SPEED = 1024 * 1024;

    /** File lengths by name. */
    private final Map<String, Long> files = new LinkedHashMap<>();
    private long lineSpeed;

    VideoHost() {
        reset();
    }

    synchronized void reset() {
        files.clear();
        files.put(SPEED_FILE, 40L * 1024 * 1024);
        lineSpeed = DEFAULT_LINE_SPEED;
    }

    /** Bytes a second the host sends. */
    public synchronized void setLineSpeed(long bytesPerSecond) {
        lineSpeed = bytesPerSecond;
    }

    /** The byte at an offset of every generated file. */
    static byte byteAt(long offset) {
        return (byte) (offset * 31 + (offset >> 10));
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) {
        String name = request.getRequestUrl().encodedPath().substring(1);
        Long length = files.get(name);
        if (length == null || !request.getMethod().equals("GET")) {
            return Json.error(404, "no file " + name);
        }
        long first = 0;
        long last = length - 1;
        String range = request.getHeader("Range");
        Matcher matcher = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty());
        if (partial) {
            if (matcher.group(1).isEmpty()) {
                first = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                first = Long.parseLong(matcher.group(1));
                last = matcher.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(matcher.group(2)));
            }
            if (first > last) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + length);
            }
        }
        Buffer body = new Buffer();
        byte[] chunk = new byte[64 * 1024];
        for (long offset = first; offset <= last; offset += chunk.length) {
            int n = (int) Math.min(chunk.length, last - offset + 1);
            for (int i = 0; i < n; i++) {
                chunk[i] = byteAt(offset + i);
            }
            body.write(chunk, 0, n);
        }
        MockResponse response = new MockResponse().setResponseCode(partial ? 206 : 200)
                .setHeader("Content-Type", "video/mp4").setHeader("Accept-Ranges", "bytes")
                .setBody(body).throttleBody(lineSpeed / 10, 100, TimeUnit.MILLISECONDS);
        return partial ? response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length) : response;
    }
}
