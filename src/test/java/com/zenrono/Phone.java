/*
 * The phone's part, for running the app here: Robolectric hosts the app, started from the
 * manifest's launcher activity. Lines on standard input stand for touch and the permission
 * dialog, a WAV file (16 kHz mono 16-bit) is the microphone, fed in real time from each start of
 * capture with silence after it, and the bytes written to AudioTrack are the speaker. After each
 * command the visible screen is printed.
 *
 *   mvn -q test-compile exec:java@phone -Drelay.url=ws://localhost:8765/ -Dmic=speech.wav
 *   commands: tap TEXT | seek N | wait MS | allow | deny | shot FILE.png | quit
 */
package com.zenrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class Phone {

    public static void main(String[] args) {
        // Runs Session through JUnit so that the Robolectric runner sets up the Android
        // environment. The exit status is 0 only if Session passes, and each failure's trace is
        // printed.
        Result r = new JUnitCore().run(Session.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }


    /**
     * 20 ms frames of the WAV's PCM, then silence; each read sleeps for as long as it lasts, so the
     * microphone runs in real time.
     */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        /**
         * Samples already handed out, across all reads of this recorder.
         */
        private long samples = 0;
        Mic(byte[] pcm) { this.pcm = pcm; }
        @Override public int readInShortArray(short[] out, int off, int size, boolean blocking) {
            // Sleeps size / 16000 s per read: 320 samples take 20 ms.
            try { Thread.sleep(size * 1000L / 16000); } catch (InterruptedException e) { return 0; }
            for (int i = 0; i < size; i++, samples++) {
                int b = (int) (samples * 2);
                // Sample n is read from bytes 2n and 2n+1, low byte first. The low byte is masked
                // to unsigned and the high byte keeps its sign; for example 0x34, 0xF2 gives
                // 0xF234 = -3532. Past the end, or on a lone odd byte, the sample is 0.
                out[off + i] = b + 1 < pcm.length ? (short) ((pcm[b] & 0xff) | (pcm[b + 1] << 8)) : 0;
            }
            // Always returns the full size, except after an interrupt.
            return size;
        }
    }

    /** The samples of a WAV file's data chunk. */
    static byte[] wavData(String file) throws Exception {
        byte[] w = Files.readAllBytes(Paths.get(file));
        // Chunks begin at offset 12, after the RIFF header (the RIFF id, its size and WAVE).
        for (int i = 12; i + 8 <= w.length; ) {
            int len = (w[i + 4] & 0xff) | (w[i + 5] & 0xff) << 8 | (w[i + 6] & 0xff) << 16 | (w[i + 7] & 0xff) << 24;
            if (new String(w, i, 4, StandardCharsets.US_ASCII).equals("data"))
                return java.util.Arrays.copyOfRange(w, i + 8, Math.min(w.length, i + 8 + len));
            // Skips the 8-byte chunk header, the body, and the pad byte that follows a chunk of
            // odd length.
            i += 8 + len + (len & 1);
        }
        throw new IllegalArgumentException("no data chunk in " + file);
    }

    /**
     * A JUnit test class so that the Robolectric runner hosts the app. Native graphics lets shot
     * draw real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final AtomicLong played = new AtomicLong();
        private Activity activity;
        /**
         * The request already answered, so that allow or deny cannot answer it twice.
         */
        private ShadowActivity.PermissionsRequest answered;

        @Test public void run() throws Exception {
            String wav = System.getProperty("mic");
            // Without -Dmic the byte array is empty, so the mic gives only silence.
            byte[] pcm = wav == null ? new byte[0] : wavData(wav);
            // asked once per read: each AudioRecord (each start of capture) keeps its own Mic
            java.util.Map<Object, Mic> mics = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
            // A new recorder gets a new Mic, so each start of capture plays the WAV from its first
            // sample.
            ShadowAudioRecord.setSourceProvider(rec -> mics.computeIfAbsent(rec, r -> new Mic(pcm)));
            ShadowAudioTrack.addAudioDataListener((t, data, format) -> played.addAndGet(data.length));

            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class comes from the manifest's launcher entry, so no app class is named here.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, launch).setup().get();
            print("start");

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                // Splits only at the first space, so the text after tap may contain spaces.
                String[] cmd = line.split(" ", 2);
                String arg = cmd.length > 1 ? cmd[1] : "";
                switch (cmd[0]) {
                    case "tap": {
                        View v = find(activity.getWindow().getDecorView(), arg);
                        // Picks the first visible, clickable TextView in depth-first order whose
                        // text contains arg.
                        if (v == null) System.out.println("no visible control shows \"" + arg + "\""); else v.performClick();
                        break;
                    }
                    // Finds the first SeekBar whether or not it is shown. An argument that is not
                    // a number throws and ends the session as a failure.
                    case "seek": seekBar(activity.getWindow().getDecorView()).setProgress(Integer.parseInt(arg)); break;
                    case "wait": // real time and the looper's clock pass together, 10 ms a step
                        // Rounds up to whole 10 ms steps: "wait 25" runs 3 steps, 30 ms.
                        for (long ms = 0; ms < Long.parseLong(arg); ms += 10) {
                            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        }
                        break;
                    case "allow": case "deny": answer(cmd[0].equals("allow")); break;
                    case "shot": shot(arg); break;
                    // The screen is still printed after the help text.
                    default: System.out.println("commands: tap TEXT | seek N | wait MS | allow | deny | shot FILE.png | quit");
                }
                // Runs the work the command posted, so that the printed screen shows its effect.
                shadowOf(Looper.getMainLooper()).idle();
                print(line);
            }
            activity.finish();
        }

        private void answer(boolean allow) {
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            // An answered request stays the last one requested until the app asks again.
            if (req == null || req == answered) { System.out.println("no permission request is open"); return; }
            // Grants the permissions before delivering the result, so a permission check made
            // while the result is handled sees them.
            if (allow) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
            int[] res = new int[req.requestedPermissions.length];
            java.util.Arrays.fill(res, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            answered = req;
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
        }

        private void shot(String file) throws Exception {
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the root view's laid-out size.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screenshot written to " + file);
        }

        private void print(String after) {
            List<String> lines = new ArrayList<>();
            texts(activity.getWindow().getDecorView(), lines);
            System.out.println("=== after: " + after);
            for (String l : lines) System.out.println("  " + l);
            // The latest toast stays reported after it is gone; it is null if none was shown.
            System.out.println("  [speaker: " + played.get() + " B played] [toast: " + ShadowToast.getTextOfLatestToast() + "]");
        }

        static void texts(View v, List<String> out) {
            // isShown also checks the ancestors, so a hidden view drops its whole subtree.
            if (!v.isShown()) return;
            // Buttons are TextViews, so their labels are listed too, in depth-first order. Empty
            // texts are skipped.
            if (v instanceof SeekBar) out.add("<seek " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + ">");
            else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }

        static View find(View v, String text) {
            if (!v.isShown()) return null;
            // Matches by containment, so "重听" finds "▶ 重听本句".
            if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().contains(text)) return v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
            return null;
        }

        static SeekBar seekBar(View v) {
            if (v instanceof SeekBar) return (SeekBar) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
            return null;
        }
    }
}
