/*
 * Part of the school stand-in: the works' files on web.app.example. GET /hfx/book/<id>.json is a
 * picture book (its title and pages, each a picture and its text), GET /hfx/story_bg.json the
 * background sounds a story is recorded over, GET /hfx/dub/<id>.json a dubbing (its video and
 * its cards, each a line with its start and end in ms), all from stubs/data/hfx.json with the
 * file names made into addresses on the host asked; GET /hfx/file/<name> the files of
 * stubs/data/hfx.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HfxFiles {
    private static final Path DIR = Paths.get("stubs/data/hfx");
    private final JsonObject seed;

    HfxFiles() throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data/hfx.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** The reply, or null when the request is not for these files. */
    MockResponse handle(RecordedRequest request) throws IOException {
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith("/hfx/") || !request.getMethod().equals("GET")) {
            return null;
        }
        String files = "https://" + request.getHeader("Host").replaceFirst(":\\d+$", "") + "/hfx/file/";
        if (path.equals("/hfx/story_bg.json")) {
            JsonArray sounds = new JsonArray();
            for (JsonElement sound : seed.getAsJsonArray("sounds")) {
                sounds.add(withUrl(sound.getAsJsonObject(), "file", "url", files));
            }
            JsonObject reply = new JsonObject();
            reply.add("sounds", sounds);
            return Json.ok(reply);
        }
        if (path.startsWith("/hfx/book/") && path.endsWith(".json")) {
            JsonObject book = seed.getAsJsonObject("books").getAsJsonObject(path.substring(10, path.length() - 5));
            if (book == null) {
                return Json.error(404, "没有这本绘本");
            }
            JsonObject reply = book.deepCopy();
            JsonArray pages = new JsonArray();
            for (JsonElement page : book.getAsJsonArray("pages")) {
                pages.add(withUrl(page.getAsJsonObject(), "image", "image", files));
            }
            reply.add("pages", pages);
            return Json.ok(reply);
        }
        if (path.startsWith("/hfx/dub/") && path.endsWith(".json")) {
            JsonObject dub = seed.getAsJsonObject("dubs").getAsJsonObject(path.substring(9, path.length() - 5));
            return dub == null ? Json.error(404, "没有这个配音") : Json.ok(withUrl(dub, "video", "video", files));
        }
        if (path.startsWith("/hfx/file/")) {
            Path file = DIR.resolve(path.substring(10)).normalize();
            if (!file.startsWith(DIR) || !Files.isRegularFile(file)) {
                return Json.error(404, "没有这个文件");
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
            return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(file)));
        }
        return Json.error(404, "not found: " + path);
    }

    private static JsonObject withUrl(JsonObject item, String fileKey, String urlKey, String files) {
        JsonObject copy = item.deepCopy();
        copy.remove(fileKey);
        copy.addProperty(urlKey, files + item.get(fileKey).getAsString());
        return copy;
    }
}
