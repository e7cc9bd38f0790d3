/*
 * Part of the stand-in servers: JSON replies and form bodies.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Json {
    private Json() {
    }

    static MockResponse reply(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    static MockResponse ok(JsonObject body) {
        return reply(200, body);
    }

    static MockResponse error(int code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("description", description);
        return reply(code, body);
    }

    /** The fields of a form-encoded body (left in place for the next reader). */
    static Map<String, String> form(RecordedRequest request) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        String body = request.getBody().clone().readUtf8();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
