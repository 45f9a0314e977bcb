/*
 * Builds a one-screen simultaneous-interpretation interface in code and drives a cloud relay.
 * Tapping the mic button checks microphone permission. startCore then resets any connection, opens
 * a RelayClient, starts AudioEngine capture and launches a probe thread. Capture callbacks run on
 * a background thread and forward utterance markers and PCM only while connected. Relay callbacks
 * post JSON to the main thread for handleMsg, and they play returned audio at once while
 * posting it to the main thread to collect in lastAudio for replay. Engines, connection flags and
 * views are static so they outlive activity recreation, and callbacks reach the current screen.
 * connGen and probeGen make callbacks and probe threads from superseded connections do nothing,
 * and only stop clears running.
 */
package com.zenrono;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 玄鸟翻译 · 在线版。
 *
 * 选语言对 → 点「开始同传」→ 采集音频并自动断句 → 通过 RelayClient 发往云端；
 * ASR/翻译/TTS 全在云端，App 只负责采集与播放，最后一句可「重听」。
 */
public class MainActivity extends Activity {

    // 语言对 [源, 目标]
    private static final String[] PAIR_LABEL = {   // 12 个语言对 · 外语 ⇄ 中文
        "中 ⇄ 英", "中 ⇄ 日", "中 ⇄ 韩", "中 ⇄ 俄", "中 ⇄ 法",
        "中 ⇄ 德", "中 ⇄ 泰", "中 ⇄ 马来", "中 ⇄ 越", "中 ⇄ 阿拉伯", "中 ⇄ 印度", "中 ⇄ 西(中文腔)"};
    /**
     * Row i lines up with PAIR_LABEL[i] and DST_NAME[i], and pairIndex indexes all three arrays,
     * so their length and order must stay matched; column 0 is sent as "src" and column 1 as "dst"
     * by sendPair.
     */
    private static final String[][] PAIR_CODE = {
        {"zh", "en"}, {"zh", "ja"}, {"zh", "ko"}, {"zh", "ru"}, {"zh", "fr"},
        {"zh", "de"}, {"zh", "th"}, {"zh", "ms"}, {"zh", "vi"}, {"zh", "ar"}, {"zh", "hi"}, {"zh", "es"}};
    /**
     * Shown in dstLang by selectPair; buildUi starts it at index 0 to match the default pairIndex.
     */
    private static final String[] DST_NAME = {  // 跟随选中语言对动态显示
        "English", "日本語", "한국어", "Русский", "Français", "Deutsch", "ไทย",
        "Melayu", "Tiếng Việt", "العربية", "हिन्दी", "Español(中文腔)"};

    // 配色
    private static final int BG = 0xFF0F1420, PANEL = 0xFF182034, LINE = 0xFF2B3854;
    /**
     * ARGB ints with full alpha, passed straight to setTextColor, setBackgroundColor and
     * GradientDrawable.
     */
    private static final int TEXT = 0xFFE8EDF7, MUTED = 0xFF8B9BB8, ACCENT = 0xFF4DA3FF, WARM = 0xFFFF8A5B, OK = 0xFF39D98A;

    // ---- 引擎：进程级单例 ----
    // 客户端只通过 RelayClient 连后端，ASR/翻译/TTS 全部在云端，App 只负责采集+播放。
    // 引擎（音频/网络）存在静态字段中，界面重建时不重新创建。
    private static RelayClient relay;
    private static AudioEngine audio;
    /**
     * Chunks of the latest synthesized reply, touched only on the main thread: appended by onBytes
     * in arrival order, cleared by asr_final, tts_start and resetConnection, and replayed as a
     * whole list.
     */
    private static final List<byte[]> lastAudio = new ArrayList<byte[]>(); // 最后一句，供「重听」

    /**
     * Set true only in startCore and false only in stop; the probe loop and the tts_end status
     * update both check it.
     */
    private volatile static boolean running = false;      // 全局运行开关（仅用户点「停止同传」或退出界面才关）
    /**
     * True only between a current-generation onOpen and the next close, error or reset; capture
     * callbacks send nothing and the probe reconnects while it is false.
     */
    private volatile static boolean connected = false;    // 连接是否就绪
    private volatile static boolean probing = false;      // 自恢复探测是否激活
    private static Thread probeThread;                    // 探测线程（单例，防堆叠）
    /**
     * Example: the first startProbe raises probeGen from 0 to 1, and stop raises it to 2, so the
     * thread holding pgen 1 exits after its sleep even if the interrupt was missed.
     */
    private volatile static int probeGen = 0;             // 探测代次：新探测让旧探测过期退出
    /**
     * Example: startCore's reset raises connGen 0→1 and binds the new client to 1; a probe
     * reconnect raises it to 2, so late callbacks from the gen-1 client return immediately.
     */
    private volatile static int connGen = 0;              // 连接代次：仅当前连接代次的回调生效
    /**
     * Empty until the first onCreate fills it from RelayClient.getDeviceId, then reused for every
     * connection and shown under the header.
     */
    private static String deviceId = "";                  // 设备码

    // UI
    private static TextView pairBtn, statusText, hintText, srcText, dstText, dstLang;
    private static Button micBtn, replayBtn;
    private static LinearLayout langPanel;
    private int pairIndex = 0;
    /**
     * Main-looper handler used by runOnUi, so relay callbacks arriving on other threads touch
     * views only on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // 同传常亮不锁屏

        // Fetched once per process; buildUi reads it for the device-code line, so it must be set
        // before buildUi.
        if (deviceId.isEmpty()) deviceId = RelayClient.getDeviceId(this);
        buildUi();
        // A screen rebuilt while running shows the running state.
        if (running) { micBtn.setText("■  停止同传"); micBtn.setBackground(bg(WARM, WARM, dp(36)));
            setStatus(connected ? "● 在线 · 聆听中" : "● 连接中…", connected ? OK : MUTED);
            hintText.setText(connected ? "在线同传 · 自动断句翻译" : "正在连接云端服务…"); }
        // Created only when null, so a recreated activity reuses the first engine and its
        // callback, which refer to static state and relaySend rather than the views.
        if (audio == null) audio = new AudioEngine(new AudioEngine.UtterCallback() {
            // 采集在后台线程回调
            public void onUtterStart() { if (connected) relaySend("{\"type\":\"utter_start\"}"); }
            // Sent on the capture thread without posting, which avoids queueing audio behind UI
            // work.
            public void onPcm(byte[] pcm) {
                RelayClient r = relay;
                if (connected && r != null) r.sendPcm(pcm);   // 直接发，不走 Handler
            }
            // A canceled utterance sends cancel so the cloud drops in-flight work; otherwise
            // utter_end hands it off for translation and synthesis.
            public void onUtterEnd(boolean canceled) {
                if (!connected || relay == null) return;
                if (canceled) relaySend("{\"type\":\"cancel\"}");       // 打断：丢弃在途
                else relaySend("{\"type\":\"utter_end\"}");             // 收尾：交云端翻译+合成
            }
        });
    }

    /**
     * Assembles the whole view tree in code: header with status, device code, pair selector with a
     * collapsible list, source card, translation card with a hidden replay button, hint line,
     * start/stop button and sensitivity bar. It assigns every view field that the other methods
     * use, so it must run before any status or message handling.
     */
    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(24));

        // HEAD
        LinearLayout head = row(); 
        TextView brand = new TextView(this); brand.setText("● 玄鸟翻译 · 在线版 v1.6"); brand.setTextColor(TEXT); brand.setTextSize(17); brand.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 lets the brand take the leftover row width and pushes statusText
        // to the right edge.
        brand.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(brand);
        statusText = new TextView(this); statusText.setText("● 未连接"); statusText.setTextColor(MUTED); statusText.setTextSize(12);
        head.addView(statusText);
        root.addView(head);
        // HEAD 下微提示：设备码
        TextView devTip = new TextView(this);
        devTip.setText("设备码 " + deviceId + "（联系管理员放行/屏蔽）");
        devTip.setTextColor(MUTED); devTip.setTextSize(11); devTip.setPadding(dp(2), dp(2), dp(2), dp(4));
        root.addView(devTip);

        // 语言对大按钮 + 下拉
        pairBtn = new TextView(this); pairBtn.setText(PAIR_LABEL[0]); pairBtn.setTextColor(TEXT); pairBtn.setTextSize(15); pairBtn.setTypeface(Typeface.DEFAULT_BOLD); pairBtn.setGravity(Gravity.CENTER);
        pairBtn.setBackground(bg(PANEL, LINE, dp(10))); pairBtn.setPadding(dp(10), dp(12), dp(10), dp(12));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp1.topMargin = dp(14);
        pairBtn.setLayoutParams(lp1);
        // Toggles the option list open or closed; choosing an option also hides it.
        pairBtn.setOnClickListener(v -> { langPanel.setVisibility(langPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); });
        root.addView(pairBtn);
        langPanel = new LinearLayout(this); langPanel.setOrientation(LinearLayout.VERTICAL); langPanel.setVisibility(View.GONE);
        langPanel.setBackground(bg(PANEL, LINE, dp(10))); langPanel.setPadding(dp(8), dp(6), dp(8), dp(6));
        for (int i = 0; i < PAIR_LABEL.length; i++) {
            final int idx = i;
            TextView op = new TextView(this); op.setText(PAIR_LABEL[i]); op.setTextColor(TEXT); op.setTextSize(14);
            op.setPadding(dp(12), dp(8), dp(12), dp(8));
            op.setOnClickListener(v -> { selectPair(idx); langPanel.setVisibility(View.GONE); });
            langPanel.addView(op);
        }
        root.addView(langPanel);

        // 原声卡
        LinearLayout c1 = card(); 
        LinearLayout l1 = row(); tag(l1, "原声", false);
        TextView srcLang = new TextView(this); srcLang.setText("自动检测"); srcLang.setTextColor(MUTED); srcLang.setTextSize(12); l1.addView(srcLang); c1.addView(l1);
        srcText = new TextView(this); srcText.setText("点击下方按钮开始同声翻译"); srcText.setTextColor(0xFFCFD8EA); srcText.setTextSize(18);
        c1.addView(srcText);
        // Fixed 180dp height keeps the card size steady as recognized text changes length.
        root.addView(c1, new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));

        TextView divider = new TextView(this); divider.setText("—  译 文  —"); divider.setTextColor(MUTED); divider.setTextSize(11); divider.setGravity(Gravity.CENTER);
        root.addView(divider);

        // 译文卡
        LinearLayout c2 = card(); 
        LinearLayout l2 = row(); tag(l2, "译音", true);
        dstLang = new TextView(this); dstLang.setText(DST_NAME[0]); dstLang.setTextColor(ACCENT); dstLang.setTextSize(12); l2.addView(dstLang); c2.addView(l2);
        dstText = new TextView(this); dstText.setText("译文会实时显示在这里"); dstText.setTextColor(TEXT); dstText.setTextSize(23); dstText.setTypeface(Typeface.DEFAULT_BOLD);
        c2.addView(dstText);
        // Stays hidden until tts_end finds collected audio, and asr_final hides it again.
        replayBtn = new Button(this); replayBtn.setText("▶ 重听本句"); replayBtn.setVisibility(View.GONE); replayBtn.setTextColor(ACCENT); replayBtn.setBackgroundColor(Color.TRANSPARENT);
        replayBtn.setOnClickListener(v -> replay());
        c2.addView(replayBtn);
        root.addView(c2, new LinearLayout.LayoutParams(MATCH_PARENT, dp(240)));

        // 连接状态提示
        hintText = new TextView(this); hintText.setText("需要联网 · 点击开始同传连接云端服务"); hintText.setTextColor(MUTED); hintText.setTextSize(12); hintText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.topMargin = dp(14); hintText.setLayoutParams(hp);
        root.addView(hintText);

        // 开始/停止同传 按钮
        micBtn = new Button(this); micBtn.setText("🎤  开始同传"); micBtn.setTextColor(Color.WHITE); micBtn.setTextSize(17); micBtn.setTypeface(Typeface.DEFAULT_BOLD);
        micBtn.setBackground(bg(ACCENT, ACCENT, dp(36)));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(190), dp(72)); mp.gravity = Gravity.CENTER_HORIZONTAL; mp.topMargin = dp(14);
        micBtn.setLayoutParams(mp);
        micBtn.setOnClickListener(v -> toggleRun());
        root.addView(micBtn);

        // 灵敏度（VAD）
        LinearLayout sensRow = row();
        TextView sensLabel = new TextView(this); sensLabel.setText("灵敏度"); sensLabel.setTextColor(MUTED); sensLabel.setTextSize(12); sensRow.addView(sensLabel);
        // Progress spans 0..9, and the listener sends p+1, giving sensitivity 1..10.
        // setProgress(5) runs before the listener is attached, so that default is never forwarded
        // to the engine.
        SeekBar sb = new SeekBar(this); sb.setMax(9); sb.setProgress(5); sb.setLayoutParams(new LinearLayout.LayoutParams(dp(180), WRAP_CONTENT));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { if (audio != null) audio.setSensitivity(p + 1); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        sensRow.addView(sb);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); slp.topMargin = dp(14); slp.gravity = Gravity.CENTER_HORIZONTAL;
        sensRow.setLayoutParams(slp);
        root.addView(sensRow);

        sv.addView(root);
        setContentView(sv);
    }

    // ---- 权限 ----
    private void toggleRun() {
        // A second tap while running stops everything. Otherwise the mic permission is requested
        // with code 100, and startCore runs either here or from the permission result.
        if (running) { stop(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        } else startCore();
    }

    /**
     * Code 100 matches toggleRun's request; an empty grants array, as when the request is
     * interrupted, counts as a denial and shows the toast.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(requestCode, perms, grants);
        if (requestCode == 100) { if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startCore(); else Toast.makeText(this, "需要麦克风权限才能同传", Toast.LENGTH_LONG).show(); }
    }

    // ---- 连接稳定性（代次回调 + 探测自愈）----
    // 每个连接的回调绑定创建时的连接代次，过期连接的回调一律忽略。
    private RelayClient.Callback makeCallback(final int gen) {
        // Each callback keeps the connGen it was created for and returns early once stale.
        // onClosed and onError only clear connected and update the UI; reconnecting is left to the
        // probe thread.
        return new RelayClient.Callback() {
            private boolean stale() { return gen != connGen; }
            public void onOpen() {
                if (stale()) return;
                connected = true;
                // Checked again on the main thread, because connGen may change between posting and
                // running; the current pair is sent on every open, so a server-side session always
                // learns it.
                runOnUi(() -> { if (gen != connGen) return;
                    sendPair();
                    setStatus("● 在线 · 聆听中", OK); hintText.setText("在线同传 · 自动断句翻译"); });
            }
            public void onText(String json) { if (stale()) return; runOnUi(() -> { if (gen == connGen) handleMsg(json); }); }
            // Played immediately on the callback's own thread; stored for replay on the main
            // thread, in order with the posted tts_start that clears the list.
            public void onBytes(byte[] pcm) { if (stale()) return; runOnUi(() -> { if (gen == connGen) lastAudio.add(pcm); }); if (audio != null) audio.playPcm(pcm); }
            public void onClosed(String r) { if (stale()) return; connected = false;
                runOnUi(() -> { setStatus("● 已断开", MUTED); hintText.setText("连接已断开，正在重试…"); }); }
            public void onError(String r) { if (stale()) return; connected = false;
                runOnUi(() -> { setStatus("● 连接错误", WARM); hintText.setText("连接失败：" + r + " · 正在重试"); }); }
        };
    }

    // 立即拆当前连接（供启动和探测重连用）；不动 probeGen（探测线程靠 running+probeGen 自判）
    private void resetConnection() {
        // connGen is raised before close so any callback the old client fires while closing is
        // already stale; the replay buffer is cleared and mute is lifted for the next session.
        connGen++;
        connected = false;
        if (relay != null) { relay.close(); relay = null; }
        lastAudio.clear();
        if (audio != null) audio.setMuted(false);
    }

    // 启（用户点击）：建连 + 采集 + 探测
    private synchronized void startCore() {
        // synchronized plus the running check prevent a double start, and running is set before
        // the try so the catch's stop can undo it. The order is reset, bind the callback to the
        // fresh connGen, connect, start capture, update the UI, then probe.
        if (running) return; running = true;
        try {
            resetConnection();
            // Read after resetConnection so the new client's callbacks match the current
            // generation.
            int gen = connGen;
            relay = new RelayClient(makeCallback(gen), deviceId); relay.connect();
            audio.start();
            micBtn.setText("■  停止同传"); micBtn.setBackground(bg(WARM, WARM, dp(36)));
            setStatus("● 连接中…", MUTED); hintText.setText("正在连接云端服务…");
            startProbe();   // 探测：未连接时自动重连
        } catch (Exception e) { Toast.makeText(this, "启动失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); stop(); }
    }

    // 探测：每 8s 检查一次，已连接则不做事；未连接则拆旧连接并重连。
    // 单例探测线程（先杀旧），不堆叠；靠 probeGen 判自身代次，probing 为总开关。
    private synchronized void startProbe() {
        // Interrupts any previous probe and raises probeGen so only one loop is live. Every 8000
        // ms the loop exits on interrupt, cleared flags or an outdated generation, skips while
        // connected, and otherwise posts a teardown and reconnect. A client still opening after a
        // full interval counts as not connected and is replaced.
        if (probeThread != null) { probeThread.interrupt(); probeThread = null; }
        probeGen++;
        final int pgen = probeGen;
        probing = true;
        probeThread = new Thread(() -> {
            while (probing && running && probeGen == pgen) {   // probing=总开关
                try { Thread.sleep(8000); } catch (InterruptedException e) { return; }   // 8s 探测间隔
                if (!probing || !running || probeGen != pgen) return;   // 代次过期则退出，不堆叠
                if (connected) continue;                  // 已连接：不做事
                runOnUi(() -> {                           // 未连接：重连
                    // Every condition is re-checked on the main thread, since stop or a successful
                    // open may land between posting and running.
                    if (!probing || !running || probeGen != pgen || connected) return;
                    resetConnection();                    // 拆旧连接
                    int ngen = connGen;
                    // A failed reconnect is swallowed; connected stays false, so the next 8-second
                    // round tries again.
                    try { relay = new RelayClient(makeCallback(ngen), deviceId); relay.connect(); } catch (Exception ignore) {}
                });
            }
        }, "net-probe-" + pgen);
        probeThread.start();
    }

    // Leaving the screen stops like the button; a recreated screen keeps running.
    @Override protected void onDestroy() { super.onDestroy(); if (isFinishing() && running) stop(); }

    // 停（用户点击或退出界面）：只有用户点「停止同传」或退出界面才关闭探测
    private void stop() {
        // Raising probeGen makes a sleeping probe exit when it wakes even if the interrupt is
        // missed. stop is called from the button, startCore's catch and onDestroy, all on the
        // main thread.
        running = false; probing = false; probeGen++;
        if (probeThread != null) { probeThread.interrupt(); probeThread = null; }
        resetConnection();
        if (audio != null) audio.stop();
        micBtn.setText("🎤  开始同传"); micBtn.setBackground(bg(ACCENT, ACCENT, dp(36)));
        setStatus("● 未连接", MUTED); hintText.setText("需要联网 · 点击开始同传连接云端服务");
    }

    // ---- 语言对 ----
    private void selectPair(int i) {
        // Sent at once only on an open relay; otherwise onOpen sends the current pairIndex when
        // the connection comes up.
        pairIndex = i; pairBtn.setText(PAIR_LABEL[i]); dstLang.setText(DST_NAME[i]);
        if (relay != null && relay.isOpen()) sendPair();
    }
    private void sendPair() {
        // Built by concatenation from fixed codes that contain no quotes, so no JSON escaping
        // occurs.
        relaySend("{\"type\":\"pair\",\"src\":\"" + PAIR_CODE[pairIndex][0] + "\",\"dst\":\"" + PAIR_CODE[pairIndex][1] + "\"}");
    }
    /**
     * Does nothing when no client exists, such as after stop.
     */
    private void relaySend(String j) { RelayClient r = relay; if (r != null) r.sendJson(j); }

    // ---- 服务端消息 → UI ----
    private void handleMsg(String json) {
        // asr_partial replaces the source text. asr_final also clears the translation, replay
        // audio and replay button for a new sentence. translation appends streamed pieces.
        // tts_start clears lastAudio before new audio, and tts_end shows replay only if some
        // arrived. Unknown types and unparsable JSON are ignored.
        try {
            JSONObject o = new JSONObject(json);
            switch (o.optString("type")) {
                case "asr_partial": srcText.setText(o.optString("text")); break;
                case "asr_final":
                    srcText.setText(o.optString("text"));
                    dstText.setText(""); lastAudio.clear(); replayBtn.setVisibility(View.GONE);
                    break;
                case "translation":
                    String t = o.optString("text");
                    String cur = dstText.getText().toString();
                    // Compares with the exact placeholder set in buildUi, so both strings must
                    // change together; the first piece replaces the placeholder and later pieces
                    // append.
                    if ("译文会实时显示在这里".equals(cur)) dstText.setText("");
                    dstText.append(t);
                    break;
                // beginPlayback and endPlayback bracket each spoken reply, matching tts_start and
                // tts_end.
                case "tts_start": audio.beginPlayback(); setStatus("● 翻译中", WARM); hintText.setText("正在播放译文 · 播完即可继续说"); lastAudio.clear(); break;
                // Status returns to listening only while running, so a reply finishing after stop
                // leaves the stopped status alone.
                case "tts_end": audio.endPlayback(); if (!lastAudio.isEmpty()) replayBtn.setVisibility(View.VISIBLE); if (running) { setStatus("● 聆听中", OK); hintText.setText("继续说话 · 自动断句翻译"); } break;
                case "canceled": hintText.setText("已取消，请重新说"); break;
                case "service_paused": setStatus("● 服务暂停", WARM); hintText.setText("管理员已暂停服务，请稍后再试"); break;
                case "error": hintText.setText(o.optString("msg", "出错了")); break;
            }
        } catch (Exception ignore) {}
    }

    /**
     * Plays every stored chunk of the last reply in order; does nothing when none was kept.
     */
    private void replay() { if (audio != null && !lastAudio.isEmpty()) audio.playPcmChunks(lastAudio); }

    // ---- 工具 ----
    private void setStatus(String s, int color) { statusText.setText(s); statusText.setTextColor(color); }
    /**
     * Always posts, even from the main thread, so the runnable runs after the current message.
     */
    private void runOnUi(Runnable r) { main.post(r); }
    private LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(bg(PANEL, LINE, dp(12))); c.setPadding(dp(14), dp(14), dp(14), dp(14)); return c; }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    private void tag(LinearLayout r, String s, boolean accent) { TextView t = new TextView(this); t.setText(s); t.setTextColor(accent ? ACCENT : MUTED); t.setTextSize(11); t.setPadding(dp(2), dp(2), dp(8), dp(2)); r.addView(t); }
    private GradientDrawable bg(int fill, int stroke, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius); d.setStroke(1, stroke); return d; }
    /**
     * Scales by display density and truncates, e.g. dp(16) at density 2.75 gives 44 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
