/*
 * The app's link to the cloud relay: one WebSocket (OkHttp) per instance. Text frames carry the
 * JSON that MainActivity builds and reads, binary frames carry PCM16 both ways. The relay address
 * is the system property relay.url (default ws://localhost:8765/); the device code goes along as
 * the query parameter "device" so the relay can allow or block the device. Callbacks run on
 * OkHttp's thread; none is delivered after close().
 */
package com.zenrono;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class RelayClient {

    public interface Callback {
        void onOpen();
        void onText(String json);
        void onBytes(byte[] pcm);
        void onClosed(String reason);
        void onError(String reason);
    }

    private static final String DEFAULT_URL = "ws://localhost:8765/";
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).pingInterval(15, TimeUnit.SECONDS).build();

    private final Callback cb;
    private final String deviceId;
    private WebSocket ws;
    private volatile boolean open = false, closed = false;

    public RelayClient(Callback cb, String deviceId) { this.cb = cb; this.deviceId = deviceId; }

    /** A short code kept in SharedPreferences, so it is the same across restarts of the app. */
    public static String getDeviceId(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE);
        String id = p.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void connect() {
        String url = System.getProperty("relay.url", DEFAULT_URL);
        url += (url.contains("?") ? "&" : "?") + "device=" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8);
        ws = HTTP.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket s, Response r) { if (closed) return; open = true; cb.onOpen(); }
            @Override public void onMessage(WebSocket s, String text) { if (!closed) cb.onText(text); }
            @Override public void onMessage(WebSocket s, ByteString bytes) { if (!closed) cb.onBytes(bytes.toByteArray()); }
            @Override public void onClosing(WebSocket s, int code, String reason) { open = false; s.close(1000, null); }
            @Override public void onClosed(WebSocket s, int code, String reason) {
                open = false; if (!closed) cb.onClosed(reason.isEmpty() ? "closed " + code : reason); }
            @Override public void onFailure(WebSocket s, Throwable t, Response r) {
                open = false; if (!closed) cb.onError(t.getMessage() != null ? t.getMessage() : t.toString()); }
        });
    }

    public boolean isOpen() { return open; }

    public void close() {
        closed = true; open = false;
        if (ws != null) ws.close(1000, "bye");
    }

    public void sendJson(String json) { if (ws != null) ws.send(json); }

    public void sendPcm(byte[] pcm) { if (ws != null) ws.send(ByteString.of(pcm)); }
}
