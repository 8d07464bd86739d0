/*
 * Stands in for Baidu's speech service that tts/TTSRestApi calls: the token service
 * (POST grant_type=client_credentials&client_id=..&client_secret=..) and text2audio
 * (POST tex, lan, cuid, ctp, tok). No speech is synthesized: a valid token gets audio/mp3 bytes
 * computed from the text (MP3-like frames, not playable speech); an unknown token gets a JSON error.
 */
package driverapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the token and text2audio paths from one handler bound to the loopback address, reading
 * each request body as a form and dispatching by path. Tokens it issues live only in memory, so
 * text2audio accepts only tokens issued earlier by this same running server, and handle is
 * synchronized so one request at a time touches that set.
 */
public class SpeechServer implements HttpHandler {

    private static final String TOKEN_PATH = "/oauth/2.0/token";
    private static final String AUDIO_PATH = "/text2audio";
    /** One MPEG-1 Layer III frame at 128 kbit/s, 44.1 kHz is 417 bytes. */
    private static final int FRAME_SIZE = 417;

    private final HttpServer mServer;
    private final Set<String> mTokens = new HashSet<String>();

    public static SpeechServer start(int port) throws IOException {
        SpeechServer server = new SpeechServer(port);
        server.mServer.start();
        return server;
    }

    private SpeechServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1981;
        SpeechServer server = start(port);
        System.out.println("Speech stand-in token url " + server.tokenUrl());
        System.out.println("Speech stand-in text2audio url " + server.audioUrl());
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String tokenUrl() {
        return base() + TOKEN_PATH;
    }

    public String audioUrl() {
        return base() + AUDIO_PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = DriverApiServer.parseQuery(readBody(exchange.getRequestBody()));
            if (TOKEN_PATH.equals(path)) {
                token(exchange, form);
            } else if (AUDIO_PATH.equals(path)) {
                text2audio(exchange, form);
            } else {
                DriverApiServer.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            DriverApiServer.send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        JSONObject reply = new JSONObject();
        if (!"client_credentials".equals(form.get("grant_type"))) {
            reply.put("error", "unsupported_grant_type");
            reply.put("error_description", "The authorization grant type is not supported");
            sendJson(exchange, 400, reply);
            return;
        }
        // Any non-empty client_id and client_secret get a token in this stub, unlike the real
        // token service, which rejects credentials it does not know.
        if (isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
            reply.put("error", "invalid_client");
            reply.put("error_description", "unknown client id");
            sendJson(exchange, 401, reply);
            return;
        }
        String token = "24." + UUID.randomUUID().toString().replace("-", "");
        // Tokens are never removed, so the 2592000-second (30-day) expires_in is not enforced here
        // as it is by the real service.
        mTokens.add(token);
        reply.put("access_token", token);
        reply.put("expires_in", 2592000);
        sendJson(exchange, 200, reply);
    }

    private void text2audio(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        // TTSRestApi encodes tex and tok twice, so one decoding is left after the form's own.
        String text = decode(form.get("tex"));
        String token = decode(form.get("tok"));
        JSONObject error = new JSONObject();
        if (token == null || !mTokens.contains(token)) {
            error.put("err_no", 502);
            error.put("err_msg", "access token invalid or no longer valid");
        } else if (isEmpty(text)) {
            error.put("err_no", 501);
            error.put("err_msg", "input parameter error: tex is empty");
        }
        if (error.length() > 0) {
            sendJson(exchange, 200, error);
            return;
        }
        DriverApiServer.send(exchange, 200, "audio/mp3", audioBytes(text));
    }

    /** An ID3v2 header, then one MP3 frame per character whose payload repeats the text's bytes. */
    private static byte[] audioBytes(String text) {
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        int frames = text.codePointCount(0, text.length());
        byte[] out = new byte[10 + frames * FRAME_SIZE];
        out[0] = 'I';
        out[1] = 'D';
        out[2] = '3';
        out[3] = 3;
        int pos = 10;
        for (int f = 0; f < frames; f++) {
            out[pos] = (byte) 0xFF;
            out[pos + 1] = (byte) 0xFB;
            out[pos + 2] = (byte) 0x90;
            out[pos + 3] = (byte) 0x64;
            for (int i = 4; i < FRAME_SIZE; i++) {
                out[pos + i] = textBytes[(f * FRAME_SIZE + i) % textBytes.length];
            }
            pos += FRAME_SIZE;
        }
        return out;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return s == null ? null : URLDecoder.decode(s, "UTF-8");
    }

    private static String readBody(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        DriverApiServer.send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
