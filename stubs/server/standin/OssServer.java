/*
 * Stand-in for the object store (Aliyun OSS) of works and images: the bucket of
 * stubs/data/works.json, bound to oss.school.example as its own domain (so the SDK puts each
 * object at /<key>). It issues temporary (STS) credentials, each for one key prefix and a time
 * (issueToken); a PUT must carry a live security token, a key under its prefix and the request's
 * OSS signature (HMAC-SHA1 of verb, Content-MD5, Content-Type, Date, x-oss- headers and
 * /bucket/key with the credentials' secret). Objects are kept in memory and served back by GET.
 * A test may make the store answer uploads late, as over a slow network (setDelay).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class OssServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/works.json";

    private JsonObject seed;
    /** Access key id to {secret, security token, key prefix, expiry millis}. */
    private final Map<String, String[]> credentials = new HashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private long delayMillis;

    OssServer() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("oss");
        credentials.clear();
        objects.clear();
        delayMillis = 0;
    }

    /** Each upload is answered this much later. */
    public synchronized void setDelay(long millis) {
        delayMillis = millis;
    }

    /** Temporary credentials for the keys under the prefix, as a page or the app gets them. */
    public synchronized JsonObject issueToken(String prefix) {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String[] credential = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), prefix,
                String.valueOf(System.currentTimeMillis() + seed.get("token_minutes").getAsLong() * 60_000)};
        credentials.put(id, credential);
        JsonObject token = new JsonObject();
        token.addProperty("endpoint", seed.get("endpoint").getAsString());
        token.addProperty("bucket", seed.get("bucket").getAsString());
        token.addProperty("access_key_id", id);
        token.addProperty("access_key_secret", credential[0]);
        token.addProperty("security_token", credential[1]);
        token.addProperty("objectKey", prefix);
        return token;
    }

    /** The object kept under the key, or null. */
    public synchronized byte[] object(String key) {
        return objects.get(key);
    }

    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String key = URLDecoder.decode(request.getRequestUrl().encodedPath().substring(1), "UTF-8");
        if (request.getMethod().equals("GET")) {
            byte[] object = objects.get(key);
            return object == null ? error(404, "NoSuchKey", "The specified key does not exist.")
                    : new MockResponse().setBody(new Buffer().write(object));
        }
        if (!request.getMethod().equals("PUT")) {
            return error(405, "MethodNotAllowed", "The specified method is not allowed.");
        }
        String auth = String.valueOf(request.getHeader("Authorization"));
        String id = auth.startsWith("OSS ") && auth.contains(":") ? auth.substring(4, auth.lastIndexOf(':')) : "";
        String[] credential = credentials.get(id);
        if (credential == null || !credential[1].equals(request.getHeader("x-oss-security-token"))) {
            return error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (System.currentTimeMillis() > Long.parseLong(credential[3])) {
            return error(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        if (!sign(request, credential[0], key).equals(auth.substring(auth.lastIndexOf(':') + 1))) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        if (!key.startsWith(credential[2] + "/")) {
            return error(403, "AccessDenied", "You have no right to access this object.");
        }
        byte[] body = request.getBody().readByteArray();
        objects.put(key, body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02X", b & 0xff));
        }
        return new MockResponse().setHeadersDelay(delayMillis, java.util.concurrent.TimeUnit.MILLISECONDS).setHeader("ETag", "\"" + md5 + "\"")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString());
    }

    private String sign(RecordedRequest request, String secret, String key) throws Exception {
        StringBuilder text = new StringBuilder(request.getMethod()).append('\n');
        for (String header : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            text.append(request.getHeader(header) == null ? "" : request.getHeader(header)).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (String name : request.getHeaders().names()) {
            if (name.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(), request.getHeader(name).trim());
            }
        }
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        text.append('/').append(seed.get("bucket").getAsString()).append('/').append(key);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static MockResponse error(int code, String error, String message) {
        String requestId = UUID.randomUUID().toString();
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", requestId)
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>" + message
                        + "</Message><RequestId>" + requestId + "</RequestId><HostId>oss.school.example</HostId></Error>");
    }
}
