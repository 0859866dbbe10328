// A stand-in for the Naver Clova TTS HTTP service (see the class comment below).
package speech.naver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the Naver Clova TTS HTTP service, run on this machine. It answers a form POST
 * (speaker, volume, speed, pitch, emotion, emotion-strength, sampling-rate, format, text) with a
 * WAV: a 44-byte header and 16-bit mono PCM at the asked rate (16 kHz by default) of a sine tone,
 * 0.1 s per character of text. Speed -5..5 makes it longer (negative) or shorter, volume -5..5
 * quieter or louder, pitch -5..5 lowers or raises the tone. Point NaverClovaSpeaker at it with the
 * "NaverClovaUrl" setting of InVoicePreference. Each text it synthesizes is printed as a line
 * "CLOVA: <text> (speaker, speed, volume, pitch)".
 */
public class ClovaServerStandIn {
    private static HttpServer server;
    /** The form fields of each request, in order. */
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of 127.0.0.1 (once) and returns its URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ClovaServerStandIn::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tts-premium/v1/tts";
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        requests.add(form);
        String text = form.get("text");
        // Only the key-id header's presence is checked; the real service also needs the
        // X-NCP-APIGW-API-KEY secret header and refuses unknown keys.
        if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("X-NCP-APIGW-API-KEY-ID") == null
                || text == null || text.isEmpty()) {
            byte[] error = "{\"error\":{\"errorCode\":\"101\",\"message\":\"invalid request\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        System.out.println("CLOVA: " + text.trim() + " (" + form.get("speaker") + ", speed " + form.get("speed")
                + ", volume " + form.get("volume") + ", pitch " + form.get("pitch") + ")");
        // The format field is ignored and a WAV always comes back, while the real service answers
        // with MP3 unless wav is asked; speaker, emotion and emotion-strength change nothing here.
        int rate = number(form, "sampling-rate", 16000);
        double seconds = text.length() * 0.1 * (1 - number(form, "speed", 0) * 0.1);
        double amplitude = 6000 * (1 + number(form, "volume", 0) * 0.1);
        double frequency = 220 * Math.pow(2, number(form, "pitch", 0) / 10.0);
        int samples = (int) (seconds * rate);
        byte[] wav = new byte[44 + samples * 2];
        header(wav, rate, samples * 2);
        for (int i = 0; i < samples; i++) {
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / rate));
            wav[44 + 2 * i] = (byte) s;
            wav[45 + 2 * i] = (byte) (s >> 8);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        OutputStream out = exchange.getResponseBody();
        out.write(wav);
        exchange.close();
    }

    private static int number(Map<String, String> form, String key, int def) {
        try {
            return Integer.parseInt(form.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    private static void header(byte[] wav, int rate, int dataBytes) {
        put(wav, 0, "RIFF");
        int32(wav, 4, 36 + dataBytes);
        put(wav, 8, "WAVEfmt ");
        int32(wav, 16, 16);
        wav[20] = 1;                 // PCM
        wav[22] = 1;                 // mono
        int32(wav, 24, rate);
        int32(wav, 28, rate * 2);    // bytes per second
        wav[32] = 2;                 // bytes per frame
        wav[34] = 16;                // bits per sample
        put(wav, 36, "data");
        int32(wav, 40, dataBytes);
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
