/*
 * Stand-in for the video store (Qiniu), form uploads to qiniu.school.example (POST / multipart
 * with token, key and file). Upload tokens are made by uploadToken (the works API's) in Qiniu's
 * form, access key:signature:policy, signed with the secret key of stubs/data/works.json; an
 * upload must carry a token that is signed right, within its deadline and scoped to its bucket
 * and key. The files are kept in memory; when the policy asks for a persistent job
 * (persistentOps, e.g. the cover frame "vframe/jpg/offset/<s>") one is started and its
 * persistentId answered with the file's hash and key.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class QiniuServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/works.json";
    private static final int BLOCK = 4 * 1024 * 1024;

    private JsonObject seed;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Persistent jobs by id: {key, ops}. */
    private final Map<String, String[]> jobs = new LinkedHashMap<>();

    QiniuServer() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("qiniu");
        files.clear();
        jobs.clear();
    }

    public String upHost() {
        return seed.get("up_host").getAsString();
    }

    /** An upload token for one key of the bucket, with persistent jobs when ops is not null. */
    public synchronized String uploadToken(String key, String ops) throws Exception {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", seed.get("bucket").getAsString() + ":" + key);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + seed.get("token_minutes").getAsLong() * 60);
        if (ops != null) {
            policy.addProperty("persistentOps", ops);
        }
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return seed.get("access_key").getAsString() + ":" + sign(encoded) + ":" + encoded;
    }

    /** The file kept under the key, or null. */
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** The persistent job's {key, ops}, or null. */
    public synchronized String[] job(String persistentId) {
        return jobs.get(persistentId);
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed.get("secret_key").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) throws Exception {
        if (!request.getMethod().equals("POST") || !request.getRequestUrl().encodedPath().equals("/")) {
            return reply(404, error("no such entry"));
        }
        Map<String, byte[]> form = WorksApi.multipart(request);
        String[] token = new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8).split(":");
        if (token.length != 3 || !token[0].equals(seed.get("access_key").getAsString()) || !sign(token[2]).equals(token[1])) {
            return reply(401, error("bad token"));
        }
        JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : null;
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return reply(401, error("expired token"));
        }
        if (key == null || !policy.get("scope").getAsString().equals(seed.get("bucket").getAsString() + ":" + key)) {
            return reply(403, error("key doesn't match with scope"));
        }
        byte[] file = form.get("file");
        if (file == null) {
            return reply(400, error("file is empty"));
        }
        files.put(key, file);
        JsonObject body = new JsonObject();
        body.addProperty("hash", etag(file));
        body.addProperty("key", key);
        if (policy.has("persistentOps")) {
            String id = "z0." + UUID.randomUUID().toString().replace("-", "");
            jobs.put(id, new String[]{key, policy.get("persistentOps").getAsString()});
            body.addProperty("persistentId", id);
        }
        return reply(200, body);
    }

    /** Qiniu's hash: SHA-1 of the file (0x16), or of its 4 MB blocks' SHA-1s (0x96). */
    private static String etag(byte[] data) throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int at = 0; at < data.length || at == 0; at += BLOCK) {
            blocks.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + BLOCK))));
        }
        boolean one = data.length <= BLOCK;
        byte[] sha = one ? blocks.toByteArray() : MessageDigest.getInstance("SHA-1").digest(blocks.toByteArray());
        byte[] tag = new byte[21];
        tag[0] = (byte) (one ? 0x16 : 0x96);
        System.arraycopy(sha, 0, tag, 1, 20);
        return Base64.getUrlEncoder().encodeToString(tag);
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static MockResponse reply(int code, JsonObject body) {
        return Json.reply(code, body).setHeader("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
    }
}
