/*
 * Drives MainActivity under Robolectric, one test per job of the app, against a real WebSocket
 * server on a free local port (Relay). Relay records every frame the app sends and lets a test
 * push JSON or binary frames back. MicFrames stands in for the microphone, and a ShadowAudioTrack
 * listener sums the bytes written to the speaker into played. Frames from the server reach the
 * main looper's queue, so the tests either idle that looper in a loop (waitUntil), or hold it to
 * let queued work race a tap (waitForPosted). The screen is read through Phone.Session's walks
 * over the visible views.
 */
package com.zenrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app through MainActivity, against a WebSocket server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Notes what the app sends ("open ?device=…", the JSON, "pcm 640"); the test speaks for the relay. */
    static class Relay extends WebSocketServer {
        /**
         * Every event in arrival order: "open " plus the resource descriptor, text frames as sent,
         * "pcm N" with the byte count of a binary frame, and "close". It is a CopyOnWriteArrayList
         * because the server thread adds entries while the test thread reads them.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        /**
         * Counted down in onStart. The constructor waits on it, so a test never connects before
         * the server listens.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * The latest connection, set on the server's thread. It must be non-null before say() or
         * conn.send is used, which is why startOnline waits for it.
         */
        volatile WebSocket conn;
        Relay(int port) throws InterruptedException {
            super(new InetSocketAddress("localhost", port));
            // Lets a server bind a port that was just used, both the probed port and the old
            // server's port when job10 starts a new Relay.
            setReuseAddr(true);
            start();
            assertTrue(started.await(10, TimeUnit.SECONDS));
        }
        /**
         * The descriptor is the path plus the query, such as "/?device=1A2B3C4D", which job11
         * compares.
         */
        @Override public void onOpen(WebSocket c, ClientHandshake h) { conn = c; got.add("open " + h.getResourceDescriptor()); }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { got.add("close"); }
        @Override public void onMessage(WebSocket c, String text) { got.add(text); }
        @Override public void onMessage(WebSocket c, ByteBuffer b) { got.add("pcm " + b.remaining()); }
        @Override public void onError(WebSocket c, Exception e) {}
        @Override public void onStart() { started.countDown(); }
        /**
         * Builds {"type":T}, or puts the same value under both "text" and "msg" so that one call
         * serves either key. For example, say("error","X") sends
         * {"type":"error","text":"X","msg":"X"}. The text is inserted without escaping, so it must
         * not contain a quote or a backslash.
         */
        void say(String type, String text) { conn.send("{\"type\":\"" + type + "\"" + (text == null ? "" : ",\"text\":\"" + text + "\",\"msg\":\"" + text + "\"") + "}"); }
    }

    private int port;
    private Relay relay;
    private MicFrames mic;
    /**
     * Bytes written to any AudioTrack during the test, including replays.
     */
    private final AtomicLong played = new AtomicLong();
    private Activity activity;

    @Before public void setUp() throws Exception {
        // Binding port 0 yields a free port. The socket closes right away so that Relay can bind
        // the same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Set before the activity exists, because RelayClient.connect reads relay.url each time it
        // connects.
        System.setProperty("relay.url", "ws://localhost:" + port + "/");
        relay = new Relay(port);
        mic = new MicFrames(true);
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> played.addAndGet(data.length));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void tearDown() throws Exception {
        // find returns null when the stop button is not shown. Stopping first ends capture and the
        // connection before the server goes away.
        View stop = find("停止同传");
        if (stop != null) stop.performClick();
        relay.stop(1000);
    }

    // ---- the phone's part ----
    private String screen() {
        List<String> lines = new java.util.ArrayList<>();
        Phone.Session.texts(activity.getWindow().getDecorView(), lines);
        // The trailing newline makes every line end in "\n", so tests can match a whole line such
        // as "\nHi\n".
        return String.join("\n", lines) + "\n";
    }
    private View find(String text) { return Phone.Session.find(activity.getWindow().getDecorView(), text); }
    /**
     * Idling runs the work the click posted. A label that is not visible makes find return null
     * and the click throws.
     */
    private void tap(String text) { find(text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 s, every 5 ms, and idles the looper before each check so that the
        // relay's posted callbacks run.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out; screen:\n" + screen() + "relay got: " + relay.got);
    }
    /** Lets the relay's frames reach the main thread's queue without running it. */
    private void waitForPosted() throws InterruptedException {
        // Sleeps while the queue is empty, for up to 1000 × 5 ms, then gives 50 ms more for the
        // rest of the frames. The looper is never idled, so the queued work stays pending.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        Thread.sleep(50);
    }
    private void startOnline() throws InterruptedException {
        // With the permission already granted, the tap goes on to connect instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("开始同传");
        waitUntil(() -> screen().contains("● 在线 · 聆听中") && relay.conn != null);
    }
    private long count(String sent) { return relay.got.stream().filter(sent::equals).count(); }

    // ---- one test a job ----
    @Test public void job1_opensFromTheLauncherWithItsScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenrono");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String s = screen();
        for (String part : new String[]{"玄鸟翻译", "● 未连接", "设备码 ", "中 ⇄ 英", "English", "译文会实时显示在这里", "开始同传", "灵敏度"})
            assertTrue(part + " in\n" + s, s.contains(part));
    }

    @Test public void job2_pairListOfTwelveUpdatesLabelAndIsSent() throws Exception {
        startOnline();
        tap("中 ⇄ 英");
        // Splitting on "中 ⇄ " gives one more piece than there are occurrences. Every occurrence is
        // followed by text, so no trailing empty piece is dropped.
        assertEquals(13, screen().split("中 ⇄ ").length - 1);   // the selector and the 12 choices
        tap("中 ⇄ 日");
        assertFalse(screen().contains("中 ⇄ 韩"));
        assertTrue(screen().contains("中 ⇄ 日\n") && screen().contains("日本語"));
        waitUntil(() -> count("{\"type\":\"pair\",\"src\":\"zh\",\"dst\":\"ja\"}") == 1);
    }

    @Test public void job3_micPermissionThenConnectAndSendPair() throws Exception {
        tap("开始同传");
        String[] perm = {Manifest.permission.RECORD_AUDIO};
        // No dialog is shown, so the test answers the recorded request itself by calling
        // onRequestPermissionsResult.
        assertEquals(perm[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(100, perm, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要麦克风权限才能同传", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("● 未连接"));

        tap("开始同传");
        shadowOf(activity.getApplication()).grantPermissions(perm);
        activity.onRequestPermissionsResult(100, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        // Right after the grant, before the socket opens, the status reads "● 连接中…" and the button
        // reads "停止同传".
        assertTrue(screen().contains("● 连接中…\n") && screen().contains("停止同传"));
        waitUntil(() -> screen().contains("● 在线 · 聆听中"));
        waitUntil(() -> count("{\"type\":\"pair\",\"src\":\"zh\",\"dst\":\"en\"}") == 1);
    }

    @Test public void job4_utteranceIsSentAndAShortOneCanceled() throws Exception {
        startOnline();
        mic.add(30, 3000);
        waitUntil(() -> count("{\"type\":\"utter_end\"}") == 1);
        List<String> got = relay.got;
        int start = got.indexOf("{\"type\":\"utter_start\"}");
        // The utterance starts on the 3rd loud frame (index 2). That leaves 28 loud frames plus 40
        // silent ones, and the 40th ends it. The sublist stops before the last entry, which is
        // utter_end. Each frame of 640 bytes is 320 PCM16 samples.
        assertEquals(28 + 40, got.subList(start, got.size() - 1).stream().filter("pcm 640"::equals).count());
        // The onset comes on the 3rd of 8 loud frames, but the utterance is too short to keep. The
        // app reports the discard as cancel, after a second utter_start.
        mic.add(8, 3000);
        waitUntil(() -> count("{\"type\":\"cancel\"}") == 1);
        assertEquals(2, count("{\"type\":\"utter_start\"}"));
    }

    @Test public void job5_recognitionTranslationAndNoticesShowLive() throws Exception {
        startOnline();
        relay.say("translation", "Hi");
        // The first translation replaces the placeholder "译文会实时显示在这里".
        waitUntil(() -> screen().contains("\nHi\n"));           // the placeholder is replaced
        relay.say("asr_partial", "你");
        waitUntil(() -> screen().contains("\n你\n"));
        relay.say("asr_final", "你好");
        // A final recognition result clears the previous translation.
        waitUntil(() -> screen().contains("\n你好\n") && !screen().contains("Hi"));
        relay.say("translation", "Hel");
        relay.say("translation", "lo");
        // Translation frames append to one another: "Hel" then "lo" shows "Hello".
        waitUntil(() -> screen().contains("\nHello\n"));
        relay.say("canceled", null);
        waitUntil(() -> screen().contains("已取消，请重新说"));
        relay.say("error", "设备已被屏蔽");
        waitUntil(() -> screen().contains("设备已被屏蔽"));
        relay.say("service_paused", null);
        waitUntil(() -> screen().contains("● 服务暂停") && screen().contains("管理员已暂停服务"));
    }

    @Test public void job6and7_translationPlaysWithMicMutedThenReplays() throws Exception {
        startOnline();
        relay.say("tts_start", null);
        waitUntil(() -> screen().contains("● 翻译中"));
        // During playback the engine's guard ignores the mic, so these 30 loud frames open no
        // utterance (the count is checked below).
        mic.add(30, 3000);                                      // the speaker's echo
        waitUntil(mic::drained);
        // Two binary frames of 3200 bytes make the 6400 bytes expected as played.
        relay.conn.send(new byte[3200]);
        relay.conn.send(new byte[3200]);
        relay.say("tts_end", null);
        waitUntil(() -> screen().contains("● 聆听中") && screen().contains("▶ 重听本句"));
        assertEquals(6400, played.get());
        assertEquals(0, count("{\"type\":\"utter_start\"}"));

        tap("重听");
        // The replay writes the kept 6400 bytes again within the tap and the looper idle that
        // follows it.
        assertEquals(12800, played.get());

        relay.say("asr_final", "新的一句");                     // a new sentence hides replay
        relay.say("tts_start", null);
        // A tts_start and tts_end with no binary frame between them leave nothing to replay, so
        // the replay button disappears.
        relay.say("tts_end", null);                              // no audio came: none to replay
        waitUntil(() -> screen().contains("● 聆听中") && screen().contains("新的一句"));
        assertTrue(find("重听") == null);
    }

    @Test public void replayKeepsTheWholeReplyWhileAudioArrives() throws Exception {
        startOnline();
        relay.say("tts_start", null);                            // audio right behind it
        relay.conn.send(new byte[3200]);
        relay.conn.send(new byte[3200]);
        relay.say("tts_end", null);
        // Waits up to 3000 × 5 ms without idling the looper.
        for (int i = 0; i < 3000 && played.get() < 6400; i++) Thread.sleep(5);   // played before tts_start is handled
        waitUntil(() -> screen().contains("▶ 重听本句"));
        AtomicBoolean once = new AtomicBoolean();
        // Fires only on the first write of the replay. It sends 3200 more bytes and sleeps 300 ms
        // so that they arrive mid-replay. The replay must still write at least the original 6400
        // bytes, giving played ≥ 12800.
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            if (!once.compareAndSet(false, true)) return;
            relay.conn.send(new byte[3200]);                     // more audio arrives during the replay
            try { Thread.sleep(300); } catch (InterruptedException e) {}
        });
        tap("重听");
        assertTrue(played.get() >= 12800);
    }

    @Test public void job8_sensitivityMovesTheThreshold() throws Exception {
        startOnline();
        // Amplitude 300 is under the gate at the default sensitivity, so nothing starts.
        mic.add(30, 300);                                        // under the default gate
        waitUntil(mic::drained);
        Thread.sleep(200);
        assertEquals(0, count("{\"type\":\"utter_start\"}"));
        Phone.Session.seekBar(activity.getWindow().getDecorView()).setProgress(9);
        mic.add(30, 300);
        // At seek position 9 the same frames open an utterance. Their peak stays under 900, so it
        // is discarded, which the app sends as cancel.
        waitUntil(() -> count("{\"type\":\"utter_start\"}") == 1 && count("{\"type\":\"cancel\"}") == 1);
    }

    @Test public void job9_stopClosesAndKeepsTheStoppedStatus() throws Exception {
        startOnline();
        relay.say("tts_end", null);
        waitForPosted();
        // tts_end is queued but has not run. Once it runs, the status must still read "● 未连接".
        find("停止同传").performClick();                          // before the reply is handled
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("● 未连接") && screen().contains("需要联网") && screen().contains("开始同传"));
        waitUntil(() -> relay.got.contains("close"));
        mic.add(30, 3000);
        Thread.sleep(300);
        // MicFrames empties only when it is read, so frames that stay queued show that capture
        // ended.
        assertFalse(mic.drained());                              // capture stopped
    }

    @Test public void job10_lostRelayIsShownAndReconnectsWithThePair() throws Exception {
        startOnline();
        relay.stop(1000);
        // RelayClient reports a closed socket through onClosed and a broken one through onError,
        // so either status can appear.
        waitUntil(() -> screen().contains("● 已断开") || screen().contains("● 连接错误"));
        // A new server on the same port. The app reconnects on its own and sends the pair again.
        relay = new Relay(port);
        waitUntil(() -> screen().contains("● 在线 · 聆听中") && relay.got.contains("{\"type\":\"pair\",\"src\":\"zh\",\"dst\":\"en\"}"));
    }

    @Test public void job11_deviceCodeIsKeptAndSent() throws Exception {
        // The eight characters after "设备码 " come from getDeviceId's uppercase UUID prefix. That
        // prefix is hex only, so URL encoding leaves it unchanged in "device=".
        String code = screen().split("设备码 ")[1].substring(0, 8);
        assertEquals(RelayClient.getDeviceId(activity), RelayClient.getDeviceId(activity));   // kept, not made anew
        activity.finish();
        // The new activity reads the code kept in SharedPreferences.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen().contains("设备码 " + code));
        startOnline();
        assertEquals("open /?device=" + code, relay.got.get(0));
    }

    @Test public void aRebuiltScreenShowsTheRunningSession() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        startOnline();
        // recreate() destroys the activity and builds a new instance. The session must survive,
        // and later frames must reach the new screen.
        activity = controller.recreate().get();                 // e.g. the phone is turned
        assertTrue(screen().contains("● 在线 · 聆听中") && screen().contains("停止同传"));
        relay.say("asr_partial", "转屏后的文字");
        waitUntil(() -> screen().contains("转屏后的文字"));
    }

    // ---- callbacks of a connection that is gone ----
    @Test public void staleCallbacksAreIgnored() throws Exception {
        startOnline();
        relay.say("asr_partial", "旧连接的文字");
        waitForPosted();
        find("停止同传").performClick();
        // The tap idles the looper only after the new connection starts, so the queued partial
        // from the old connection runs after that. It must not show.
        tap("开始同传");                                         // a new connection before the old message runs
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen().contains("旧连接的文字"));
    }
}
