/*
 * STAND-IN for the cloud relay (speech recognition, translation, speech synthesis, device
 * allow/block), which can't be had here. It speaks the app's protocol over WebSocket and answers
 * from the audio it receives: the "recognized text" and "translation" describe the utterance's
 * length and loudness, and the "synthesized speech" is the utterance's own audio sent back.
 *
 *   mvn -q test-compile exec:java@relay [-Drelay.port=8765] [-Drelay.block=CODE,...] [-Drelay.paused=true]
 */
package com.zenrono.relay;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class RelayStub extends WebSocketServer {

    private static final int CHUNK = 3200;            // 100 ms of PCM16 at 16 kHz
    private static final int PARTIAL_EVERY = 25 * 640; // an asr_partial every 500 ms of audio

    /** One connection's state. */
    static class Session {
        String device = "", src = "zh", dst = "en";
        boolean inUtter;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    }

    private final Set<String> blocked;
    private final boolean paused;

    public RelayStub(int port, Set<String> blocked, boolean paused) {
        super(new InetSocketAddress("localhost", port));
        this.blocked = blocked; this.paused = paused;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(System.getProperty("relay.port", "8765"));
        Set<String> blocked = new HashSet<>(Arrays.asList(System.getProperty("relay.block", "").split(",")));
        blocked.remove("");
        boolean paused = Boolean.parseBoolean(System.getProperty("relay.paused", "false"));
        new RelayStub(port, blocked, paused).start();
        System.out.println("relay stand-in on ws://localhost:" + port + "/ blocked=" + blocked + (paused ? " paused" : ""));
    }

    private static String query(String resource, String key) {
        int q = resource.indexOf('?');
        if (q < 0) return "";
        for (String kv : resource.substring(q + 1).split("&"))
            if (kv.startsWith(key + "=")) return java.net.URLDecoder.decode(kv.substring(key.length() + 1), java.nio.charset.StandardCharsets.UTF_8);
        return "";
    }

    private static void send(WebSocket c, String type, String key, String value) {
        JSONObject o = new JSONObject();
        try { o.put("type", type); if (key != null) o.put(key, value); } catch (Exception e) { throw new RuntimeException(e); }
        c.send(o.toString());
    }

    private boolean isBlocked(Session s) { return blocked.contains(s.device); }

    @Override public void onOpen(WebSocket c, ClientHandshake h) {
        Session s = new Session();
        s.device = query(h.getResourceDescriptor(), "device");
        c.setAttachment(s);
        System.out.println("open device=" + s.device);
        if (isBlocked(s)) send(c, "error", "msg", "设备 " + s.device + " 已被管理员屏蔽");
    }

    @Override public void onMessage(WebSocket c, String text) {
        Session s = c.getAttachment();
        JSONObject o;
        try { o = new JSONObject(text); } catch (Exception e) { send(c, "error", "msg", "无法解析的消息"); return; }
        String type = o.optString("type");
        System.out.println("<- " + text);
        switch (type) {
            case "pair": s.src = o.optString("src", s.src); s.dst = o.optString("dst", s.dst); break;
            case "utter_start": s.inUtter = true; s.pcm.reset(); break;
            case "cancel": s.inUtter = false; s.pcm.reset(); send(c, "canceled", null, null); break;
            case "utter_end":
                byte[] pcm = s.pcm.toByteArray();
                boolean had = s.inUtter;
                s.inUtter = false; s.pcm.reset();
                if (isBlocked(s)) send(c, "error", "msg", "设备 " + s.device + " 已被管理员屏蔽");
                else if (paused) send(c, "service_paused", null, null);
                else if (!had || pcm.length == 0) send(c, "error", "msg", "utter_end 之前没有收到音频");
                else answer(c, s, pcm);
                break;
            default: send(c, "error", "msg", "未知消息类型：" + type);
        }
    }

    @Override public void onMessage(WebSocket c, ByteBuffer bytes) {
        Session s = c.getAttachment();
        if (!s.inUtter || isBlocked(s) || paused) return;   // not processed
        int before = s.pcm.size();
        byte[] b = new byte[bytes.remaining()]; bytes.get(b);
        s.pcm.write(b, 0, b.length);
        if (before / PARTIAL_EVERY != s.pcm.size() / PARTIAL_EVERY)
            send(c, "asr_partial", "text", "[" + s.src + "] " + describe(s.pcm.toByteArray()) + " …");
    }

    /** asr_final, the translation in pieces, then the utterance's own audio as the spoken reply (100 ms a chunk). */
    private void answer(WebSocket c, Session s, byte[] pcm) {
        String text = describe(pcm);
        send(c, "asr_final", "text", "[" + s.src + "] " + text);
        String[] d = text.split(" · ");
        send(c, "translation", "text", "[" + s.dst + "] " + d[0]);
        send(c, "translation", "text", " · " + d[1]);
        send(c, "tts_start", null, null);
        new Thread(() -> {   // speech streams out in real time after 300 ms, as a synthesizer makes it
            try {
                for (int i = 0; i < pcm.length && c.isOpen(); i += CHUNK) {
                    Thread.sleep(i == 0 ? 300 : CHUNK / 32);
                    c.send(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + CHUNK)));
                }
                if (c.isOpen()) send(c, "tts_end", null, null);
            } catch (Exception e) { System.out.println("reply stopped: " + e); }
        }).start();
    }

    /** Length and loudness of PCM16 little-endian mono at 16 kHz. */
    static String describe(byte[] pcm) {
        int n = pcm.length / 2; double sum = 0;
        for (int i = 0; i < n; i++) { int v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)); sum += (double) v * v; }
        double rms = n == 0 ? 0 : Math.sqrt(sum / n);
        double db = rms <= 0 ? -96 : 20 * Math.log10(rms / 32768);
        return String.format("%.2f s · %.0f dBFS", n / 16000.0, db);
    }

    @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { System.out.println("closed " + code); }
    @Override public void onError(WebSocket c, Exception e) { System.out.println("error " + e); }
    @Override public void onStart() {}
}
