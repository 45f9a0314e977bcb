/*
 * Captures 16 kHz mono PCM16 audio from the microphone in 20 ms frames on its own thread, runs an
 * energy-based voice activity detector over each frame, and reports each detected utterance to a
 * callback as a start event, per-frame PCM and an end event. The same engine owns a streaming
 * AudioTrack in the same format for playback. The capture and playback paths share the volatile
 * muted flag and guardUntilMs: the playback methods set them, and the capture thread reads them to
 * drop frames while the guard holds. playPcm does nothing until start has created the track, and
 * stop releases both the recorder and the track.
 */
package com.zenrono;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.List;

/**
 * Mic capture (energy VAD over speech) + PCM playback (tagged USAGE_MEDIA) +
 * playback gate: the mic path (listening/VAD) is ignored while we ourselves play
 * audio, and for a short tail afterwards, so the played audio doesn't leak back
 * into the mic.
 */
public class AudioEngine {

    private static final int SAMPLE_RATE = 16000;           // 16 kHz mono PCM16
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50; // 20 ms
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;  // PCM16 = 640 B
    private static final int SILENCE_END = 40;                 // 800 ms
    /**
     * Compared against frames counted after the onset, less the closing run of quiet frames, so
     * neither the three frames that triggered the start nor the trailing silence are included.
     */
    private static final int MIN_FRAMES = 12;                  // discard < 240 ms
    private static final int MAX_FRAMES = 900;                 // force-end at 18 s

    /**
     * All three methods run on the capture thread, so implementations must hand work off rather
     * than block it.
     */
    public interface UtterCallback {
        void onUtterStart();
        void onPcm(byte[] pcm); // one 20 ms frame
        void onUtterEnd(boolean discarded);
    }

    private final UtterCallback cb;

    private volatile boolean running = false;
    private volatile boolean muted = false;          // mute the mic path while playing
    /**
     * Measured on the System.nanoTime clock in milliseconds, so it is monotonic and unaffected by
     * wall-clock changes.
     */
    private volatile long guardUntilMs = 0;          // mic path ignored until this time
    private static final long PLAY_GUARD_MS = 400;   // guard extension after each written chunk
    private static final long TAIL_GUARD_MS = 1200;  // guard after playback ends (echo tail)

    public void setMuted(boolean v) { muted = v; }
    /** Open the play-guard BEFORE playback starts (so the mic path is ignored right away). */
    public void beginPlayback() { muted = true; guardUntilMs = System.nanoTime()/1_000_000L + TAIL_GUARD_MS; }
    /**
     * Only moves the deadline later, so a longer tail already set by beginPlayback or endPlayback
     * is never shortened by a chunk write.
     */
    private void notePlayback() {
        long until = System.nanoTime()/1_000_000L + PLAY_GUARD_MS;
        if (until > guardUntilMs) guardUntilMs = until;
    }
    /** Playback done: end mute; mic stays ignored for the tail guard to avoid picking up the echo. */
    public void endPlayback() { muted = false; long t = System.nanoTime()/1_000_000L + TAIL_GUARD_MS;
        if (t > guardUntilMs) guardUntilMs = t; }
    /**
     * Either condition alone is enough: muted covers the whole playback, and the deadline covers
     * the time after it ends.
     */
    private boolean inGuard() { return muted || System.nanoTime()/1_000_000L < guardUntilMs; }
    private AudioRecord record;
    private AudioTrack track;
    private Thread captureThread;

    // VAD state
    private int state = 0, speech = 0, silence = 0, frames = 0;
    /**
     * Feeds absThreshold, where the default 6 gives an RMS gate of 1400 - 780 = 620, and 10 lowers
     * it to 100.
     */
    private int sensitivity = 6;
    private int peakMax = 0;   // max abs amplitude in this utterance (noise filter)

    // higher sensitivity -> lower absolute RMS gate
    private int absThreshold() { return 1400 - sensitivity * 130; }

    /**
     * Serializes writes so chunks sent from different threads cannot interleave inside one chunk.
     */
    private final Object playLock = new Object();

    public AudioEngine(UtterCallback cb) { this.cb = cb; }

    public void setSensitivity(int s) { this.sensitivity = s; }

    public void start() {
        if (running) return;
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Uses at least four frames (2560 bytes). A non-positive minimum is an error code, so the
        // four-frame size is used in its place.
        int bufBytes = Math.max(min <= 0 ? (FRAME_BYTES * 4) : min, FRAME_BYTES * 4);

        record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes);
        // The check comes before running is set, so a failed start leaves the capture loop not
        // running.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release(); record = null;
            throw new IllegalStateException("麦克风初始化失败");
        }
        running = true;
        resetVad();
        record.startRecording();
        initTrack();
        // The loop reads its own recorder, which stop may release but never turns into null.
        final AudioRecord rec = record;
        captureThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            short[] buf = new short[FRAME_SAMPLES];
            while (running) {
                int n = rec.read(buf, 0, FRAME_SAMPLES, AudioRecord.READ_BLOCKING);
                // A short read is dropped, so the detector only ever sees full 320-sample frames.
                if (n == FRAME_SAMPLES) processFrame(buf);
            }
        }, "audio-capture");
        captureThread.start();
    }

    public void stop() {
        running = false;
        // Clears the guard so the next start begins with the mic path open.
        muted = false; guardUntilMs = 0;
        if (record != null) { try { record.stop(); } catch (Exception e) {} record.release(); record = null; }
        if (captureThread != null) {
            try { captureThread.join(500); } catch (InterruptedException e) {}
            captureThread = null;
        }
        if (track != null) { try { track.stop(); } catch (Exception e) {} track.release(); track = null; }
    }

    private void resetVad() { state = 0; speech = 0; silence = 0; frames = 0; peakMax = 0; }

    private void initTrack() {
        // Playback at 16 kHz mono PCM16, same format as capture.
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The track is built with twice this size.
        int buf = Math.max(min < 0 ? FRAME_BYTES * 4 : min, FRAME_BYTES * 4);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(buf * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play(); // start now so later writes play right away
    }

    /** Play one PCM chunk (blocking write). */
    public void playPcm(byte[] pcm) {
        // Returns silently before start or after stop, when no track exists.
        if (track == null || pcm == null) return;
        notePlayback();   // start/extend the mic guard
        synchronized (playLock) {
            try { track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING); } catch (Exception ignored) {}
        }
    }

    public void playPcmChunks(List<byte[]> chunks) {
        if (chunks == null || chunks.isEmpty()) return;
        // muted stays true across every chunk, and endPlayback then leaves a 1200 ms tail.
        beginPlayback();   // open the guard before the first chunk is played
        for (byte[] c : chunks) playPcm(c);
        endPlayback();     // Playback done
    }

    /** Energy VAD: 3 loud frames in a row start an utterance; tracks the peak amplitude. */
    private void processFrame(short[] s) {
        // Playback ongoing / recent: ignore the mic so speaker echo isn't taken as speech
        if (inGuard()) {
            // An utterance in progress is ended as canceled, so the callback sees a matching end.
            if (state != 0) { cb.onUtterEnd(true); resetVad(); }
            return;
        }
        double sum = 0; int peak = 0;
        for (short v : s) { sum += (double) v * v; int a = Math.abs(v); if (a > peak) peak = a; }
        double rms = Math.sqrt(sum / s.length);
        boolean loud = rms > absThreshold();

        byte[] pcm = shortToBytes(s);

        if (state == 0) {
            // For example, with the frames loud, loud, loud, the third frame starts the utterance
            // and only that frame's PCM is forwarded. Any quiet frame before the third resets the
            // count.
            if (loud) { speech++; if (speech >= 3) { state = 1; frames = 0; silence = 0; peakMax = peak; cb.onUtterStart(); cb.onPcm(pcm); } }
            else speech = 0;
            return;
        }
        // talking
        frames++;
        cb.onPcm(pcm);
        if (peak > peakMax) peakMax = peak;
        // A single loud frame zeroes the silence run, so the end needs 40 quiet frames in a row.
        if (loud) silence = 0; else silence++;
        // For example, 800 ms of consecutive quiet frames, or 900 frames (18 s) since the start,
        // ends the utterance.
        boolean ended = silence >= SILENCE_END || frames >= MAX_FRAMES;
        if (ended) {
            // drop utterances that are too short or too quiet
            boolean discard = frames - silence < MIN_FRAMES || peakMax < 900;
            cb.onUtterEnd(discard);
            resetVad();
        }
    }

    /**
     * Writes little-endian, low byte first, matching the ENCODING_PCM_16BIT layout that the track
     * expects.
     */
    private static byte[] shortToBytes(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[i * 2] = (byte) (s[i] & 0xff);
            b[i * 2 + 1] = (byte) ((s[i] >> 8) & 0xff);
        }
        return b;
    }
}
