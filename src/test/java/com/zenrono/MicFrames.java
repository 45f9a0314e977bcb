package com.zenrono;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone in tests: queued 20 ms square-wave frames (RMS = peak = amplitude), then silence or nothing. */
class MicFrames implements ShadowAudioRecord.AudioRecordSource {
    private final ConcurrentLinkedQueue<short[]> queue = new ConcurrentLinkedQueue<>();
    private final boolean silenceWhenEmpty;
    volatile int taken = 0;

    MicFrames(boolean silenceWhenEmpty) {
        this.silenceWhenEmpty = silenceWhenEmpty;
        ShadowAudioRecord.setSourceProvider(rec -> this);
    }

    /** Queues the frames at once, so the capture thread never reads silence in the middle of them. */
    MicFrames add(int count, int amplitude) {
        short[] f = new short[320];
        for (int j = 0; j < f.length; j++) f[j] = (short) (j % 2 == 0 ? amplitude : -amplitude);
        synchronized (queue) { for (int i = 0; i < count; i++) queue.add(f); }
        return this;
    }

    boolean drained() { return queue.isEmpty(); }

    @Override public int readInShortArray(short[] out, int off, int size, boolean blocking) {
        short[] f;
        synchronized (queue) { f = queue.poll(); }
        if (f == null) {
            try { Thread.sleep(2); } catch (InterruptedException e) { return 0; }
            if (!silenceWhenEmpty) return 0;
            f = new short[size];
        }
        taken++;
        System.arraycopy(f, 0, out, off, Math.min(size, f.length));
        return size;
    }
}
