/*
 * Stand-in for the servers the app talks to: one HTTPS listener on port 443 (inside the pad1
 * network namespace, where the hosts the app names resolve to this machine), with the
 * self-signed certificate of stubs/server/tls, routing each request by its Host to the stand-in
 * that serves that host; a plain HTTP listener on port 80 routes the same way.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServers {
    public static final int PORT = 443;
    /** Plain HTTP, for the image captcha the login screen loads from http://web.app.example. */
    public static final int HTTP_PORT = 80;
    private static final String KEY_STORE = "stubs/server/tls/server.jks";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static StandInServers instance;

    public final SchoolServer school;
    public final ClassroomServer classroom;
    public final PayServer pay;
    public final OssServer oss;
    public final QiniuServer qiniu;
    public final VideoHost video;
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer plainServer = new MockWebServer();
    private final Map<String, Route> hosts = new LinkedHashMap<>();

    /** One host's stand-in. */
    public interface Route {
        MockResponse handle(RecordedRequest request) throws Exception;
    }

    private StandInServers() throws IOException {
        oss = new OssServer();
        hosts.put("oss.school.example", oss);
        qiniu = new QiniuServer();
        hosts.put("qiniu.school.example", qiniu);
        school = new SchoolServer(oss, qiniu);
        hosts.put("school.example", school);
        hosts.put("c.school.example", school);
        hosts.put("cw.school.example", school);
        hosts.put("web.app.example", school);
        classroom = new ClassroomServer(school);
        hosts.put("class.school.example", classroom);
        pay = new PayServer();
        hosts.put("pay.school.example", pay);
        video = new VideoHost();
        hosts.put(VideoHost.HOST, video);
    }

    /** Starts the servers once, seeded from stubs/data; later calls return the running ones. */
    public static synchronized StandInServers start() throws IOException, GeneralSecurityException {
        if (instance == null) {
            StandInServers servers = new StandInServers();
            servers.listen();
            instance = servers;
        }
        return instance;
    }

    /** Puts every stand-in back to its seed state. */
    public void reset() throws IOException {
        school.reset();
        classroom.reset();
        pay.reset();
        oss.reset();
        qiniu.reset();
        video.reset();
    }

    private void listen() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                Route route = host == null ? null : hosts.get(host.replaceFirst(":\\d+$", ""));
                if (route == null) {
                    return Json.error(404, "no such host: " + host);
                }
                try {
                    return route.handle(request);
                } catch (Exception e) {
                    return Json.error(500, e.toString());
                }
            }
        };
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("0.0.0.0"), PORT);
        plainServer.setDispatcher(dispatcher);
        plainServer.start(InetAddress.getByName("0.0.0.0"), HTTP_PORT);
    }
}
