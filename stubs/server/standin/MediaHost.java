/*
 * Part of the school stand-in: the media the web pages play, https://web.app.example/clips/<name>,
 * as listed in stubs/data/media.json. Each file is made from its entry: an MP4 is a container
 * whose header gives the length and the picture's size (its media data is filler), an MP3 a tone
 * of that length and pitch encoded with jump3r (16 kHz mono).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class MediaHost {
    private static final String SEED = "stubs/data/media.json";
    private static final Map<String, byte[]> made = new HashMap<>();

    /** The bytes of a clip of media.json, or null when it lists none of that name. */
    public static synchronized byte[] file(String name) throws IOException {
        if (!made.containsKey(name)) {
            JsonObject clips = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("clips");
            JsonObject clip = clips.getAsJsonObject(name);
            made.put(name, clip == null ? null : name.endsWith(".mp4") ? mp4(clip) : mp3(clip));
        }
        return made.get(name);
    }

    private static byte[] mp4(JsonObject clip) {
        long ms = Math.round(clip.get("seconds").getAsDouble() * 1000);
        ByteBuffer b = ByteBuffer.allocate(8 + 16 + 8 + 108 + 8 + 92 + 8 + 4096);
        b.putInt(24).put(ascii("ftyp")).put(ascii("isom")).putInt(512).put(ascii("isomiso2"));
        b.putInt(8 + 108 + 8 + 92).put(ascii("moov"));
        b.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) ms);
        b.putInt(0x10000).putShort((short) 0x100).position(b.position() + 10 + 36 + 24);
        b.putInt(2);
        b.putInt(8 + 92).put(ascii("trak"));
        b.putInt(92).put(ascii("tkhd")).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt((int) ms);
        b.position(b.position() + 8 + 8 + 36);
        b.putInt(clip.get("width").getAsInt() << 16).putInt(clip.get("height").getAsInt() << 16);
        b.putInt(8 + 4096).put(ascii("mdat"));
        return b.array();
    }

    private static byte[] mp3(JsonObject clip) {
        int samples = (int) (clip.get("seconds").getAsDouble() * 16000);
        double hz = clip.get("hz").getAsDouble();
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (6000 * Math.sin(2 * Math.PI * hz * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        LameEncoder encoder = new LameEncoder(new AudioFormat(16000, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, 5, false);
        byte[] part = new byte[encoder.getMP3BufferSize()];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < pcm.length; at += encoder.getPCMBufferSize()) {
            out.write(part, 0, encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), pcm.length - at), part));
        }
        out.write(part, 0, encoder.encodeFinish(part));
        encoder.close();
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The reply to a clip's request, or null when the request is none. */
    MockResponse handle(RecordedRequest request) throws IOException {
        String path = request.getRequestUrl().encodedPath();
        if (!path.startsWith("/clips/") || !request.getMethod().equals("GET")) {
            return null;
        }
        byte[] bytes = file(path.substring("/clips/".length()));
        if (bytes == null) {
            return Json.error(404, "没有这个文件");
        }
        return new MockResponse().setHeader("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg")
                .setBody(new Buffer().write(bytes));
    }
}
