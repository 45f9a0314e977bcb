package com.zenrono;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VAD's rules, frame by frame; events are noted with the index of the frame that caused them. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private static final int LOUD = 3000, QUIET = 0;
    private final MicFrames mic = new MicFrames(false);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private int pcm = 0;
    private final AudioEngine engine = new AudioEngine(new AudioEngine.UtterCallback() {
        public void onUtterStart() { events.add("start@" + (mic.taken - 1)); }
        public void onPcm(byte[] b) { assertEquals(640, b.length); pcm++; }
        public void onUtterEnd(boolean discarded) { events.add((discarded ? "discard@" : "end@") + (mic.taken - 1)); }
    });

    @After public void stop() { engine.stop(); }

    private List<String> run() throws InterruptedException {
        engine.start();
        for (int i = 0; i < 500 && !mic.drained(); i++) Thread.sleep(10);
        Thread.sleep(50);
        return events;
    }

    @Test public void threeLoudFramesStartAndFortyQuietEnd() throws Exception {
        mic.add(2, LOUD).add(1, QUIET)            // 0-2: two loud frames then a break: no start
           .add(3, LOUD)                          // 3-5: the third loud frame starts
           .add(12, LOUD).add(39, QUIET)          // 6-56: 39 quiet frames do not end it
           .add(1, LOUD).add(40, QUIET);          // 57: a loud frame restarts the count; 97 ends
        assertEquals(List.of("start@5", "end@97"), run());
        assertEquals(1 + 92, pcm);
    }

    @Test public void tooShortOrTooQuietIsDiscarded() throws Exception {
        mic.add(3, LOUD).add(11, LOUD).add(40, QUIET)   // 11 frames of speech after the onset
           .add(3, 800).add(20, 800).add(40, QUIET);    // long, but its peak stays under 900
        assertEquals(List.of("start@2", "discard@53", "start@56", "discard@116"), run());
    }

    @Test public void sensitivityMovesTheThreshold() throws Exception {
        mic.add(10, 300).add(40, QUIET);   // default sensitivity 6: gate 620
        assertEquals(List.of(), run());
        engine.setSensitivity(10);         // gate 100
        mic.add(10, 300).add(40, QUIET);
        assertEquals(List.of("start@52", "discard@99"), run());
    }

    @Test public void playbackGuardsTheMic() throws Exception {
        engine.beginPlayback();
        mic.add(20, LOUD);                 // 0-19: while playing
        run();
        engine.endPlayback();
        mic.add(20, LOUD);                 // 20-39: in the 1200 ms tail
        run();
        assertEquals(List.of(), events);
        Thread.sleep(1300);                 // the guard runs on the real System.nanoTime clock
        mic.add(3, LOUD);
        run();
        assertEquals(List.of("start@42"), events);
    }
}
